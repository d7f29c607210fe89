// Stand-in for the PFLockScreen PIN lock screen library: settings for the lock screen fragment.
package com.beautycoder.pflockscreen;

import android.content.Context;

/**
 * Holds a title (empty by default) and a mode (MODE_AUTH by default) set through Builder;
 * useFingerprint is stored but nothing here reads it.
 */
public class PFFLockScreenConfiguration {

    public static final int MODE_CREATE = 0;
    public static final int MODE_AUTH = 1;

    private final String title;
    private final boolean useFingerprint;
    private final int mode;

    private PFFLockScreenConfiguration(Builder builder) {
        this.title = builder.title;
        this.useFingerprint = builder.useFingerprint;
        this.mode = builder.mode;
    }

    public String getTitle() {
        return title;
    }

    public int getMode() {
        return mode;
    }

    public static class Builder {

        private final Context context;
        private String title = "";
        private boolean useFingerprint;
        private int mode = MODE_AUTH;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Accepted for compatibility; there is no fingerprint support in this stand-in. */
        public Builder setUseFingerprint(boolean useFingerprint) {
            this.useFingerprint = useFingerprint;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public PFFLockScreenConfiguration build() {
            return new PFFLockScreenConfiguration(this);
        }
    }
}
