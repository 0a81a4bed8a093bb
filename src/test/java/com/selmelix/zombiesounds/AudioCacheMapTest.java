/*
 * Robolectric tests of AudioCacheMap on its own, without a service. They cover a round trip
 * through a Parcel, the difference between contains and isCached, and that generatePath keeps the
 * extension while skipping names held by items or present on disk.
 */
package com.selmelix.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void itemSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://host/a.ogg", "/cache/a.ogg");
        map.setDownloaded("http://host/a.ogg", true);
        map.setProgressAndStatus("http://host/a.ogg", 40, CacheItem.CacheStatus.DOWNLOADING);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding is needed before reading back; without it, createByteArray would start after
        // the written data.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("http://host/a.ogg");
        parcel.recycle();

        assertEquals("/cache/a.ogg", item.path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertTrue(item.downloaded);
        assertEquals(40, item.progress);
    }

    @Test
    public void containsIsNotCached() {
        AudioCacheMap map = new AudioCacheMap();
        // Setting only a status creates the item, so it is contained but not cached until the
        // downloaded flag is set.
        map.setStatus("http://host/a.ogg", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.contains("http://host/a.ogg"));
        assertFalse(map.isCached("http://host/a.ogg"));
        map.setDownloaded("http://host/a.ogg", true);
        assertTrue(map.isCached("http://host/a.ogg"));
        assertFalse(map.contains("http://host/b.ogg"));
    }

    @Test
    public void generatedPathsAreFreeAndKeepTheExtension() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.generatePath("http://one/scream.ogg");
        // Storing the first path makes generatePath treat it as taken even though no file exists.
        map.setPath("http://one/scream.ogg", first);
        // The query is dropped from the name, so this still ends in .ogg.
        String second = map.generatePath("http://two/scream.ogg?x=1");
        new File(map.getCacheDirPath()).mkdirs();
        // The second path is not stored in the map, so only the file now on disk makes the third
        // call skip it; mkdirs comes first because createNewFile needs the folder.
        new File(second).createNewFile();
        String third = map.generatePath("http://three/scream.ogg");

        for (String path : new String[] {first, second, third}) {
            assertEquals(map.getCacheDirPath(), new File(path).getParent());
            assertTrue(path.endsWith(".ogg"));
        }
        assertNotEquals(first, second);
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }
}
