package com.dev.app.majd.alkasim;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by uri. The screens' sync tasks read it off the main
 * thread while the service changes it on the main thread, so the items are held in a concurrent
 * map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setStatus call.
     */
    public CacheListener statusListener;
    public DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            CacheItem previous = items.putIfAbsent(uri, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (uri == null) {
            return;
        }
        obtainItem(uri).state = status;
        CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (uri != null) {
            obtainItem(uri).downloaded = downloaded;
        }
    }

    public void setProgress(String uri, int progress) {
        if (uri != null) {
            obtainItem(uri).progress = progress;
        }
    }

    public void setPath(String uri, String path) {
        if (uri != null) {
            obtainItem(uri).fileName = path != null ? path : "";
        }
    }

    /**
     * For a uri in the map, the path of its file. Any other key is taken as a file path, as the
     * screens hand over an item's stored fileName: an absolute path comes back unchanged, a
     * relative one is resolved in the cache directory. Never null.
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        return new File(getDirectory(), key).getPath();
    }

    public String getDirectory() {
        return NetworkState.getCacheDirectory().getPath();
    }

    /**
     * A file name of its own for each uri: the uri's hash, then the name guessed from the uri.
     */
    public String makePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The other map's items replace those of this map with the same uri.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Writes every item to the app's private file of that name.
     */
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map written by save, or returns null if the file does not exist. A download that
     * was running when the file was written comes back QUEUED, so the screens' sync pass starts it
     * again.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        if (!context.getFileStreamPath(filename).exists()) {
            return null;
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; --count) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
