// Stand-in for the MoPub ad SDK: a banner view that "loads" as an empty view, no network.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    /** Stops the banner: no listener is called after this. */
    public void destroy() {
        bannerAdListener = null;
    }

    /** Reports the (empty) banner as loaded right away. */
    public void loadAd() {
        if (bannerAdListener != null) {
            bannerAdListener.onBannerLoaded(this);
        }
    }
}
