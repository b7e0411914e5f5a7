/*
 * Mutable bean mirroring the version response fields downloadLink and lastModified. The tests send
 * lastModified in epoch milliseconds, the same unit File.lastModified uses.
 */
package com.obnevel.chickenupdater.models;

public class RemoteFile {

    private String downloadLink;
    private long lastModified;

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
