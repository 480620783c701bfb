package com.video.timeline.tests;

import android.opengl.GLES20;

/**
 * GL error checks for the offscreen readers.
 */
public class GlUtil {

    /**
     * Throws when the last GL call named by op left an error.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
