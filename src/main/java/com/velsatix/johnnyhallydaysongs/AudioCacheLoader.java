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
        Intent intent2 = new Intent();
        intent2.addCategory("android.intent.category.DEFAULT");
        intent2.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
        if (!getFileStreamPath(fileName).exists()) {
            intent2.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.CANCELLED");
            sendBroadcast(intent2);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(fileName)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            intent2.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            intent2.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            intent2.setAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(intent2);
    }
}
