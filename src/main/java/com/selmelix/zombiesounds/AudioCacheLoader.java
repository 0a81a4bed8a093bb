/*
 * Runs on an IntentService worker thread: reads the app-private file named in the FILENAME extra
 * with AudioCacheMap.read and replies with a default-category broadcast. The reply carries the
 * same file name, so a receiver can match it to its request. On LOADED it also carries the map as
 * a parcelable extra.
 */
package com.selmelix.zombiesounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache database back from the private file that AudioCacheSaver wrote
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
        Intent done = new Intent();
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
        // openFileInput throws FileNotFoundException for a file that was never written; it is
        // caught before the wider IOException, so a first run reports CANCELLED rather than ERROR.
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            done.putExtra("com.selmelix.zombiesounds.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            done.setAction("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // nothing saved yet
            done.setAction("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.CANCELLED");
        } catch (IOException | IllegalArgumentException e) {
            // not a cache file
            done.setAction("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(done);
    }
}
