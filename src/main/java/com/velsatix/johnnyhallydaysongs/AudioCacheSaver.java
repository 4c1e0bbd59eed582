/*
 * Writes an AudioCacheMap, taken from the AUDIO_CACHE extra, to an app-private file as raw parcel
 * bytes, replacing the earlier contents. It then broadcasts SAVED or ERROR along with the file
 * name. AudioCacheLoader unmarshalls these bytes, so both sides depend on AudioCacheMap's parcel
 * layout.
 */
package com.velsatix.johnnyhallydaysongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.velsatix.johnnyhallydaysongs.extra.AUDIO_CACHE");
        // Starts as success and changes only when writing throws IOException; the value becomes
        // the last segment of the broadcast action, for example
        // ...AudioCacheSaver.broadcast.ERROR.
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
