package unnamed;

/**
 * Remote config keys and the interstitial pacing shared by every screen.
 */
public class Constants {
    public static final String keyBannerAds = "show_banner_ads";
    public static final String keyInterstitialAds = "show_interstitial_ads";
    public static final String keyRecommendPages = "recommend_pages";

    /**
     * When the last interstitial was dismissed; another one is due only after the interval.
     */
    public static long lastInterstitialTime = 0;
    public static long interstitialInterval = 60 * 1000;
}
