/*
 * Runs on an IntentService worker thread: takes a file name and an AudioCacheMap from the intent
 * and writes the map with AudioCacheMap.write to that app-private file. It then broadcasts SAVED,
 * CANCELLED or ERROR, carrying the same file name.
 */
package com.selmelix.zombiesounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache database to a private file of the app
 * 
 * @see AudioCacheLoader
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
        // The map arrives rebuilt through AudioCacheMap.CREATOR, so it has no listener.
        AudioCacheMap cache = intent.getParcelableExtra("com.selmelix.zombiesounds.extra.AUDIO_CACHE");
        String result = "SAVED";
        // Without a map nothing is opened, so an earlier file under that name stays as it was.
        if (cache == null) {
            result = "CANCELLED";
        } else {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.selmelix.zombiesounds.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
