/*
 * A plain mutable download record for one URI, whose package-private fields AudioCacheMap reads
 * and writes directly; it defaults to empty strings, NONE, 0 and false.
 */
package com.velsatix.johnnyhallydaysongs;

public class CacheItem {
    String uri = "";
    String path = "";
    Status status = Status.NONE;
    int progress;
    boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }
}
