/*
 * Abstracts the per-URI download record of the audio cache. Callers can set and read a record's
 * fields, derive file paths for it and hear about status changes without knowing how records are
 * stored; AudioCacheMap implements it.
 */
package com.velsatix.johnnyhallydaysongs;

public interface AudioCacheStore {
    CacheItem getCacheItem(String uri);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setProgress(String uri, int progress);

    void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    CacheItem.Status getStatus(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    String createPath(String uri);

    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
