/*
 * Receives a Surface once it can be rendered to, and each texture's read-back pixels.
 */
package com.video.timeline;

import android.view.Surface;

import java.nio.ByteBuffer;

public interface RetroSurfaceListener {
    void onSurfaceAvailable(Surface surface);

    void onTextureRetrieved(ByteBuffer pixelBuf);
}
