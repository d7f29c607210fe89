/*
 * Holds string constants for a banner and an interstitial ad unit.
 */
package unnamed;

public class AdUnitIds {
    public static final String bannerAdUnitId = "banner";
    public static final String interstitialAdUnitId = "interstitial";
}
