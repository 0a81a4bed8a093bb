/*
 * Keeps one mutable CacheItem per URI string in a HashMap. Writes go through item(), which adds an
 * entry on first use. Reads go through getItem(), which never adds one and gives a fresh empty
 * item for unknown URIs. write() and read() define a single binary layout that serves both as the
 * saved file and as the parcel body, which is that layout wrapped in a byte array. The listener is
 * not part of that layout, so a map rebuilt from a parcel or a file has none until setListener is
 * called.
 */
package com.selmelix.zombiesounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The cache database: the cached items by their URIs. It travels in intents to the saver and
 * back from the loader; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * Null means status changes go unreported; only setStatus, and so setProgressAndStatus, calls
     * it.
     */
    private CacheStore.CacheListener listener;

    /**
     * The item of the URI, made when the map doesn't hold it yet
     */
    private CacheItem item(String fromUri) {
        // Because every setter comes through here, setting any single field makes contains() true
        // for that URI, even when nothing has been downloaded.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before the status, so a listener that setStatus notifies already
        // reads the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public String getFilePath(String fromUri) {
        // Gives "" for an unknown URI, because getItem falls back to a new CacheItem whose path
        // starts empty.
        return getItem(fromUri).path;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public boolean isCached(String fromUri) {
        // Only the downloaded flag counts; neither the status nor whether the file still exists on
        // disk is checked.
        return getItem(fromUri).downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // The listener is called synchronously after the store, on every call, even when the
        // status is unchanged.
        item(fromUri).status = status;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        // For a path "/x/audio1.ogg" this gives "/x/audio1.ogg.tmp"; an unknown URI, with path "",
        // gives "" rather than ".tmp".
        return path.length() == 0 ? "" : path + ".tmp";
    }

    /**
     * A free path in the cache folder with the extension of the URI's file name
     */
    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot);
        // Paths already held by items count as taken even when no file exists yet, so two
        // downloads that are queued together never share a name.
        HashSet<String> taken = new HashSet<String>();
        for (CacheItem item : items.values()) {
            taken.add(item.path);
        }
        // Counts up from 1 with no upper bound and returns the first free name. For example, if
        // audio1.ogg is held by an item and audio2.ogg exists on disk, it returns audio3.ogg.
        for (int i = 1;; i++) {
            File file = new File(getCacheDirPath(), "audio" + i + extension);
            if (!file.exists() && !taken.contains(file.getPath())) {
                return file.getPath();
            }
        }
    }

    /**
     * The app's own folder on the external storage, written without a permission
     */
    @Override
    public String getCacheDirPath() {
        // Built anew on each call and not created here; a caller that writes files must make the
        // folder first, as the tests do with mkdirs.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selmelix.zombiesounds/cache").getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A known URI gets the live item, so writing its fields changes the map; an unknown one
        // gets an unstored new item, so writes to it are lost.
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the items as a plain stream: the form of the saved file and of the parcel
     */
    void write(DataOutputStream out) throws IOException {
        // The layout is an int count, then per item: URI, path and status name as modified UTF,
        // the downloaded boolean and the progress int. read() must take the fields in this same
        // order. writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535
        // bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /**
     * A count of zero or less gives an empty map. A stream that ends early throws EOFException. A
     * repeated URI reuses the same item through item(), so its later fields win.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            // The status is stored by name, so a file holding a name that is no longer a constant
            // fails here with IllegalArgumentException, which the loader reports as ERROR.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel may not throw checked exceptions, so a write failure, such as an
            // over-long string, becomes unchecked.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // createByteArray takes back exactly the array that writeToParcel wrote, so the
                // two must stay the only reads and writes of this parcel entry.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
