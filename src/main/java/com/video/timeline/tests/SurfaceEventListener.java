/*
 * Callbacks from the offscreen renderers: the input Surface, then each frame's position.
 */
package com.video.timeline.tests;

import android.view.Surface;

public interface SurfaceEventListener {
    void onSurfaceAvailable(Surface surface);

    void nextFrame(int position, int itemCount);
}
