/*
 * Operations a timeline view exposes: starting and releasing surface rendering, its Context, a
 * player factory and the media URI.
 */
package com.video.timeline;

import android.content.Context;

public interface TimelineViewFace {
    void startSurfaceRenderer();

    void releaseSurface();

    Context context();

    void attachVideoFactory(ExoPlayerFactory factory);

    void setMediaUri(String uri);
}
