package com.mellera.softphone.core;

/**
 * Far-end camera control actions, sent by LineHandler.sendFECC while a D-pad button, arrow key or
 * swipe is held.
 */
public enum FECCAction {
    FECC_ACTION_LEFT("LEFT"),
    FECC_ACTION_RIGHT("RIGHT"),
    FECC_ACTION_UP("UP"),
    FECC_ACTION_DOWN("DOWN"),
    FECC_ACTION_ZOOMIN("ZOOMIN"),
    FECC_ACTION_ZOOMOUT("ZOOMOUT"),
    FECC_ACTION_FOCUSIN("FOCUSIN"),
    FECC_ACTION_FOCUSOUT("FOCUSOUT");

    /**
     * Value of the "action" parameter of sendFECC: the name without the FECC_ACTION_ prefix.
     */
    private final String command_;

    private FECCAction(String command) {
        command_ = command;
    }

    /**
     * @return The sendFECC "action" value, e.g. "ZOOMIN" for FECC_ACTION_ZOOMIN.
     */
    public static String toString(FECCAction action) {
        return action.command_;
    }
}
