/*
 * Keeps one download record per URI for the audio cache, in insertion order, and converts the
 * whole map to and from a Parcel. Setters create a record on first use through item(). Getters
 * fall back to a fresh default CacheItem, so looking up an unknown URI never adds an entry. Only a
 * status that really changes notifies the single registered listener. The layout that
 * writeToParcel produces must match, field for field, the order in which CREATOR reads it back.
 */
package com.velsatix.johnnyhallydaysongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Reads a count, then for each record the uri, path, status name, progress and a 0/1 flag. A
     * status name missing from the enum makes valueOf throw IllegalArgumentException, which
     * AudioCacheLoader catches as a RuntimeException. A duplicate uri keeps the later record.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                item.uri = in.readString();
                item.path = in.readString();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                map.items.put(item.uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
    /**
     * Keyed by URI; LinkedHashMap keeps insertion order, so a save and load round trip keeps the
     * records in order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private AudioCacheStore.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create helper used by every setter, so writing any field registers the URI, and
     * hasItem then reports it.
     */
    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            this.items.put(uri, item);
        }
        return item;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        CacheItem item = this.items.get(uri);
        // An unknown URI gets a new default item that isn't stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velsatix.johnnyhallydaysongs/cache").getPath();
    }

    @Override
    public final void setListener(AudioCacheStore.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public final void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the same status twice fires no event: for example, DOWNLOADED followed by
        // DOWNLOADED notifies once.
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public final boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return getCacheItem(uri).downloaded;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return getCacheItem(uri).status;
    }

    @Override
    public final String getPath(String uri) {
        return getCacheItem(uri).path;
    }

    @Override
    public final String getTempPath(String uri) {
        return getPath(uri) + ".tmp";
    }

    @Override
    public final String createPath(String uri) {
        // A name-based (MD5, version 3) UUID of the URI's UTF-8 bytes, so the same URI always maps
        // to the same file name inside the cache directory.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in exactly the order CREATOR reads. Status is stored by enum name, so renaming a
        // constant makes files saved earlier fail to load.
        dest.writeInt(this.items.size());
        for (CacheItem item : this.items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
