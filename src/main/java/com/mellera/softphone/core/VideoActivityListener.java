/*
 * Callbacks announcing an available VideoActivity and fullscreen requests.
 */
package com.mellera.softphone.core;

public interface VideoActivityListener {
    
    void onVideoActivityAvailable(VideoActivity videoActivity);
    
    void onFullscreenRequest(boolean requestFullscreen);

}
