package com.mellera.softphone.core;

/**
 * Callbacks for when a VideoActivity becomes available and when fullscreen is requested.
 */
public interface VideoActivityListener {
    
    abstract void onVideoActivityAvailable(VideoActivity videoActivity);
    
    abstract void onFullscreenRequest(boolean requestfullscreen);

}
