/*
 * Callbacks implementers receive when a Surface appears, a frame arrives by id, or drawing
 * advances.
 */
package com.video.timeline;

import android.view.Surface;

public interface SurfaceEventListener {

    void onSurfaceAvailable(Surface surface);
    void drawAndMoveToNext(int from, int to);
    void onFrameAvailable(String id);
}
