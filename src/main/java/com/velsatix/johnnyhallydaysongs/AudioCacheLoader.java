/*
 * Reads a cache file from app-private storage as raw parcel bytes, rebuilds an AudioCacheMap
 * through its CREATOR, and reports the outcome in a broadcast that carries the same FILENAME
 * extra. A missing file gives CANCELLED, a read or decode failure gives ERROR, and success gives
 * LOADED with the map under the AUDIO_CACHE extra. The bytes read here are the format that
 * AudioCacheSaver writes.
 */
package com.velsatix.johnnyhallydaysongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
        // Checked before opening, so a file that doesn't exist yet is reported as CANCELLED, apart
        // from one that exists but can't be read or decoded.
        if (!getFileStreamPath(fileName).exists()) {
            broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.CANCELLED");
            sendBroadcast(broadcast);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(fileName)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            // Rewinds to the start so that CREATOR reads the records from the first byte.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(broadcast);
    }
}
