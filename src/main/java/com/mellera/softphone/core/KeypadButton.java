package com.mellera.softphone.core;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

/**
 * Implementation keypad button.
 */
/* package */class KeypadButton extends Button
        implements View.OnClickListener {

    /**
     * Button symbol.
     * Generally digits.
     */
    private String digit_;

    /**
     * Line handler instance.
     */
    private LineHandler lineHandler_;

    /**
     * Default constructor.
     * @param context Application context.
     * @param digit Digit presented by button.
     * @param lineHandler Line handler instance.
     */
    public KeypadButton(Context context, String digit, LineHandler lineHandler) {
        super(context);

        digit_ = digit;

        // The same string is used for the label and for the DTMF sent, so they always match.
        setText(digit_);
        setTypeface(Typeface.DEFAULT_BOLD);

        // A 50 dp square converted to pixels and truncated. At density 2.0 it is 100 px; at 1.5 it
        // is 75 px.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, context.getResources().getDisplayMetrics());

        setWidth(pixels);
        setHeight(pixels);

        setOnClickListener(this);

        setBackgroundResource(getResId("incall_button_bg_selector"));

        // Opaque white, in ARGB.
        setTextColor(0xFFFFFFFF);

        lineHandler_ = lineHandler;
    }

    /**
     * Get id of resource by name.
     * @param name Resource name.
     * @return Resource id.
     */
    private int getResId(String name) {

        // getIdentifier returns 0 when no drawable has this name.
        return getContext().getResources().getIdentifier(name, "drawable",
                getContext().getPackageName());
    }

    /**
     * Callback method for click event.
     * @param view Reference to clicked view.
     */
    @Override
    public void onClick(View view) {

        // Each click sends the button's symbol once; holding the button does not repeat it.
        lineHandler_.sendDTMF(digit_);
    }
}
