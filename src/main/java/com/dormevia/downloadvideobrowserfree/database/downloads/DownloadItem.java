/*
 * Plain mutable record. Several accessors are aliases over one field: name, path, size and
 * sizeText each have more than one getter or setter. getDownloadType is derived from url on each
 * call and is not stored. equals and hashCode look only at name, so a HashSet, or a list's
 * contains and remove, treats two items with the same name as one, whatever their URLs.
 */
package com.dormevia.downloadvideobrowserfree.database.downloads;

import com.liulishuo.okdownload.DownloadTask;

import unnamed.M3u8Downloader;

/**
 * One download, as the service runs it and as DownloadRepository stores it. The task and the
 * m3u8 downloader live only in memory. Two items are the same download when their names are
 * equal.
 */
public class DownloadItem {
    public int id;
    public String name;
    public String extension;
    public String path;
    public String url;
    public String source;
    public int type;
    /**
     * Starts as an empty string, not null.
     */
    public String size = "";
    /**
     * Stays null until setSizeText is called.
     */
    public String sizeText;
    public long totalSize;
    /**
     * Written through setProgress; there is no setOffset.
     */
    public long offset;
    public int status;
    public int timeout;
    public long startTime;
    public boolean paused;
    public boolean failed;
    public boolean selected;
    public DownloadTask task;
    public M3u8Downloader m3u8Downloader;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return name;
    }

    public void setFileName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFilePath() {
        return path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The progress row shows a frame of the file being downloaded.
     */
    public String getThumbnail() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The page the download came from.
     */
    public String getSource() {
        return source;
    }

    /**
     * Despite its name this writes source, the page address, and leaves url untouched; setUrl sets
     * the file's address.
     */
    public void setFileUrl(String source) {
        this.source = source;
    }

    public int getType() {
        return type;
    }

    /**
     * Writes type, which getType returns.
     */
    public void setFileType(int type) {
        this.type = type;
    }

    /**
     * 1 for an m3u8 stream, 0 for a plain file.
     */
    public int getDownloadType() {
        return url != null && url.contains("m3u8") ? 1 : 0;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setFileSize(String size) {
        this.size = size;
    }

    public String getTotalSizeText() {
        return sizeText;
    }

    public String getTotalLength() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getOffset() {
        return offset;
    }

    public void setProgress(long offset) {
        this.offset = offset;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public DownloadTask getTask() {
        return task;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public M3u8Downloader getM3u8Downloader() {
        return m3u8Downloader;
    }

    public void setM3u8Downloader(M3u8Downloader m3u8Downloader) {
        this.m3u8Downloader = m3u8Downloader;
    }

    @Override
    public boolean equals(Object o) {
        // An item whose name is null equals nothing, itself included.
        return o instanceof DownloadItem && name != null && name.equals(((DownloadItem) o).name);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal names give equal hashes, and a null name gives 0.
        return name == null ? 0 : name.hashCode();
    }
}
