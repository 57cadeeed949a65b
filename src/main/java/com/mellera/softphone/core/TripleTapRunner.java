/*
 * Run after a delay, it decides whether the taps recorded on the VideoActivity form a triple tap
 * or a single tap, and resets the parent's tap index when either action runs.
 */
package com.mellera.softphone.core;

public class TripleTapRunner implements Runnable {
    private long tapIndexWhenPosted_;
    private VideoActivity parent_;
    
    TripleTapRunner(VideoActivity parent) {
        parent_ = parent;
    }
    
    public void run() {
        if (parent_.tapDownTimeRecordsIndex_ >= 2) {
            parent_.tapDownTimeRecordsIndex_ = 0;
            parent_.manageTripleTap();
        } else if (parent_.tapDownTimeRecordsIndex_ == tapIndexWhenPosted_) {
            parent_.tapDownTimeRecordsIndex_ = 0;
            parent_.manageSingleTap();
        } 
        
    }
    
    public void setTapDownIndexWhenRunnerPosted(long tapDownIndex) {
        tapIndexWhenPosted_ = tapDownIndex;
    }
}
