// Stand-in for the MoPub ad SDK: error codes reported by ad listeners. No network is used.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_FAILURE,
    UNSPECIFIED
}
