/*
 * Plain mutable holder for a page's name, URL, icon URL and ads flag, with public fields and
 * paired getters and setters.
 */
package unnamed;

/**
 * A recommended page on the home screen.
 */
public class RecommendPage {
    public String name;
    public String url;
    public String iconUrl;
    public boolean ads;

    public String getName() {
        return name;
    }

    /**
     * Reads the same field as getName, so title and name are always the same value.
     */
    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isAds() {
        return ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }
}
