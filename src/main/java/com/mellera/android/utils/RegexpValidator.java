package com.mellera.android.utils;

import java.util.regex.Pattern;

/** Utility class to validate formats using regular expressions. */
public class RegexpValidator {
    /**
     * 1 to 10 ASCII digits; leading zeros are allowed.
     */
    private static final String PIN_REGEX = "[0-9]{1,10}";

    /**
     * Validates PIN value. Must be numeric value.
     *
     * @return True for valid format.
     */
    public static boolean isValidPIN(String pin) {
        // The whole string must match, so an empty string fails and a null pin throws.
        return Pattern.matches(PIN_REGEX, pin);
    }
}
