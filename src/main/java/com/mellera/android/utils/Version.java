/*
 * Parses a dotted version string into major, minor and patch numbers and keeps the original text.
 */
package com.mellera.android.utils;

import java.util.StringTokenizer;

/**
 * Simple Version class to enable app version checks.
 */
public class Version {
    private int[] version_ = new int[]{0,0,0};
    private String origVersion_;

    /**
     * Splits on '.' or ',' and reads at most three tokens. A non-numeric token still uses up its
     * slot, which stays 0. For example, "2.x.7" gives 2, 0, 7 and "1.4" gives 1, 4, 0.
     */
    public Version(String versionText) {
        origVersion_ = versionText;
        StringTokenizer st = new StringTokenizer(origVersion_.trim(), ".,");
        for (int i=0; st.hasMoreTokens() && i<3; i++) {
            try {
                version_[i] = Integer.parseInt(st.nextToken());
            }
            catch (NumberFormatException ex) {
            }
        }
    }

    public int getMajor() {
        return version_[0];
    }

    public int getMinor() {
        return version_[1];
    }

    public int getPatch() {
        return version_[2];
    }

    public String getVersion() {
        return origVersion_;
    }
}
