/*
 * Wraps a single event receiver or a single response receiver, passes each callback on to it and
 * remembers whether it ever reported the callback as handled. The owner can poll isHandled to know
 * when to unregister. Each constructor sets only one receiver, so the callback for the other kind
 * always returns false.
 */
package com.mellera.android.utils;

import com.mellera.miroid.CoreEventReceiver;
import com.mellera.miroid.CoreResponseReceiver;

import org.json.JSONObject;

/**
 * OneShotListenerHandler is a wrapper class to take care of immediate
 * calls, which are executed and needs to be unregistered from response
 * and event handlers after the response and the last event will be handled.
 */
public class OneShotListenerHandler implements CoreResponseReceiver, CoreEventReceiver {
    private CoreEventReceiver eventReceiver_ = null;
    /**
     * Latches: these flags go from false to true once and are never reset.
     */
    private boolean eventHandled_ = false;
    private CoreResponseReceiver responseReceiver_ = null;
    private boolean responseHandled_ = false;

    public OneShotListenerHandler(CoreEventReceiver uiCoreEventReceiver) {
        eventReceiver_ = uiCoreEventReceiver;
        responseReceiver_ = null;
    }

    public OneShotListenerHandler(CoreResponseReceiver uiCoreResponseReceiver) {
        eventReceiver_ = null;
        responseReceiver_ = uiCoreResponseReceiver;
    }

    @Override
    public boolean onEvent(String eventType, JSONObject data, String rawJson) {
        boolean handled = false;

        if (eventReceiver_!=null) {
            handled = eventReceiver_.onEvent(eventType, data, rawJson);

            // A later unhandled callback does not clear the flag.
            if (!eventHandled_ && handled) {
                eventHandled_ = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onResponse(String commandName, int seqno, JSONObject data, String rawJson) {
        boolean handled = false;

        if (responseReceiver_!=null) {
            handled = responseReceiver_.onResponse(commandName, seqno, data, rawJson);

            if (!responseHandled_ && handled) {
                responseHandled_ = true;
            }
        }

        return handled;
    }

    /**
     * If the constructor was given null, no receiver is set and this returns false.
     */
    public boolean isHandled() {
        boolean isHandled = false;

        // When both receivers are set, both flags must have latched.
        if (eventReceiver_!=null && responseReceiver_!=null) {
            if (eventHandled_ && responseHandled_) {
                isHandled = true;
            }
        }
        else if (eventReceiver_!=null) {
            isHandled = eventHandled_;
        }
        else if (responseReceiver_!=null) {
            isHandled = responseHandled_;
        }

        return isHandled;
    }
}
