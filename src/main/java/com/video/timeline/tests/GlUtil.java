package com.video.timeline.tests;

import com.otaliastudios.opengl.core.Egloo;

/**
 * GL error checks for the offscreen readers.
 */
public class GlUtil {

    /**
     * Throws a RuntimeException naming op and the error code when the last GL call left an error.
     */
    public static void checkGlError(String op) {
        Egloo.checkGlError(op);
    }
}
