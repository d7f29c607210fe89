package com.dormevia.downloadvideobrowserfree.database;

/**
 * A video link that a page loaded: its URL and its size in bytes as the server reported it (0
 * when unknown).
 */
public class ItemDirectLink {
    public String url;
    public long size;

    public ItemDirectLink(String url, long size) {
        this.url = url;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }
}
