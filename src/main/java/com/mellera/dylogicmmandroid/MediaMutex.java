package com.mellera.dylogicmmandroid;

/**
 * Only its class object is used: the media objects (camera capturer, audio recorder and player,
 * video layout and remote view) synchronize on MediaMutex.class to serialize creating, releasing
 * and rendering media. Where a CapturerVideo_Camera monitor is also needed, it is taken first.
 */
public final class MediaMutex {

	private MediaMutex() {
	}
}
