package com.mellera.softphone.core;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Implementation of Dpad view
 */
/* package */class DpadButton extends ImageButton {

    /**
     * FECC action.
     */
    private FECCAction action_;

    /**
     * Instance of line handler.
     */
    private LineHandler lineHandler_;

    /**
     * Default constructor.
     * @param context Application context.
     * @param imageName Image name.
     * @param action FECC action.
     * @param lineHandler Reference to line handler.
     */
    public DpadButton(Context context, String imageName, FECCAction action,
            LineHandler lineHandler) {
        super(context);

        action_ = action;

        setBackgroundResource(getResId("incall_button_bg_selector"));

        setImageResource(getResId(imageName));

        lineHandler_ = lineHandler;
    }


    /**
     * Get resource id of image.
     * @param name Resource name of image.
     * @return Resource id.
     */
    private int getResId(String name) {

        // getIdentifier returns 0 when no drawable has this name.
        return getContext().getResources().getIdentifier(name, "drawable",
                getContext().getPackageName());
    }

    /**
     * Callback method for touch event.
     * @param event Instance of touch event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both DOWN and MOVE send the action as active, so it is sent again on every move while
        // the button is held. UP or CANCEL sends it as inactive. Other actions send nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {

            lineHandler_.sendFECC(action_, true);

        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {

            lineHandler_.sendFECC(action_, false);
        }

        // Calling the superclass keeps the pressed-state background and click handling working.
        return super.onTouchEvent(event);
    }
}
