package com.video.timeline;

/**
 * Supplies the video player that a timeline view attaches to play its media.
 */
public interface ExoPlayerFactory {
}
