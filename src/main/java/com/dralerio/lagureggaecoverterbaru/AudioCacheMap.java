/*
 * Each entry holds a file path, a cached flag, a download status and a progress value. Setters
 * create missing entries on demand. setCached and mergeFrom then evict cached entries beyond
 * capacity, delete their files and notify deleteListener. setStatus notifies statusListener only
 * on a real change. write and read give the binary form that AudioCacheSaver stores and
 * AudioCacheLoader reads back.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.net.Uri;
import android.os.Environment;

import com.dralerio.lagureggaecoverterbaru.CacheItem.DownloadStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by URL, in least-recently-used order. When more than capacity entries are
 * cached, the oldest cached ones are dropped and their files deleted. Methods are synchronized
 * so a background save can run while the service updates entries; listeners are called outside
 * the lock.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Has capacity zero, so any entry marked cached here is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are plain public fields; evict and setStatus copy them to a local first so
     * the null check and the call see the same value.
     */
    public FileDeleteListener deleteListener;
    public StatusListener statusListener;
    private final int capacity;
    /**
     * Access order (true) makes get and put move an entry to the end, so iteration starts at the
     * least recently used entry; containsKey does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Adds a blank entry for an unknown key, so every setter also inserts the key; callers hold
     * the lock.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A fresh copy of the four fields, so getItem's callers cannot change the stored entry.
     */
    private static CacheItem copy(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.pinned = item.pinned;
        copy.status = item.status;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }

    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /** Where FileDownloader writes the file until the download completes. */
    public String getPartialPath(final String key) {
        final String path = getPath(key);
        // For example, /dir/song.mp3 gives /dir/song.mp3.part, and an entry without a path gives
        // an empty string.
        return path.length() > 0 ? path + ".part" : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dralerio.lagureggaecoverterbaru/cache/audio").getPath();
    }

    /**
     * A file in the cache directory named after the URL's last path segment, with a number added
     * before the extension when another entry or file already uses that name.
     */
    public synchronized String createPath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        final int dot = name.lastIndexOf('.');
        final String extension = dot > 0 ? name.substring(dot) : "";
        final String base = dot > 0 ? name.substring(0, dot) : name.length() > 0 ? name : "audio";
        final CacheItem own = items.get(key);
        final String ownPath = own != null ? own.filePath : "";
        String path = new File(getDirectory(), base + extension).getPath();
        // Tries base_1, base_2 and so on until isTaken is false, so song_1_.mp3 is followed by
        // song_1__1.mp3.
        for (int n = 1; isTaken(key, path, ownPath); n++) {
            path = new File(getDirectory(), base + "_" + n + extension).getPath();
        }
        return path;
    }

    /**
     * A path is taken when another key's entry already uses it, or when a file exists there that
     * is not this key's own file, so asking again for the same key can return its current path.
     */
    private boolean isTaken(final String key, final String path, final String ownPath) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return !path.equals(ownPath) && new File(path).exists();
    }

    public synchronized void setPath(final String key, final String path) {
        item(key).filePath = path;
    }

    public void setCached(final String key, final boolean cached) {
        synchronized (this) {
            item(key).pinned = cached;
        }
        // Marking an entry cached can push the count over capacity; unmarking it never evicts
        // anything.
        evict();
    }

    public void setStatus(final String key, final DownloadStatus status) {
        final DownloadStatus old;
        synchronized (this) {
            final CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        final StatusListener listener = statusListener;
        // Only a real change notifies the listener, and the call runs after the lock is released.
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized DownloadStatus getStatus(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : DownloadStatus.NONE;
    }

    public synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(final String key, final int progress, final DownloadStatus status) {
        // Progress is stored before the status, so a listener told of the new status already sees
        // the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the entries of other, which win over this map's; an entry of other without a file
     * keeps this map's file and cached flag.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> theirs;
        synchronized (other) {
            // Takes a snapshot under other's lock and applies it under this lock, so the two locks
            // are never held together and two maps merging into each other cannot deadlock.
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final CacheItem item = copy(entry.getValue());
                final CacheItem mine = items.get(entry.getKey());
                // Example: if theirs has an empty path and ours is /x.mp3 and cached, the merged
                // entry keeps /x.mp3 and the cached flag but takes their status and progress.
                if (mine != null && item.filePath.length() == 0) {
                    item.filePath = mine.filePath;
                    item.pinned = mine.pinned;
                }
                // A put on an existing key counts as an access, so merged entries move to the most
                // recent end in the order of other.
                items.put(entry.getKey(), item);
            }
        }
        evict();
    }

    private void evict() {
        final List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            // Only cached entries count against capacity, however many uncached entries there are.
            int cached = 0;
            for (final CacheItem item : items.values()) {
                if (item.pinned) {
                    cached++;
                }
            }
            final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // With capacity 2 and cached entries A, B, C from least recent, only A is removed;
            // uncached entries passed on the way stay.
            while (cached > capacity && it.hasNext()) {
                final Map.Entry<String, CacheItem> entry = it.next();
                if (entry.getValue().pinned) {
                    it.remove();
                    cached--;
                    evicted.add(new String[] {entry.getKey(), entry.getValue().filePath});
                }
            }
        }
        for (final String[] entry : evicted) {
            // delete returns false when the file could not be removed or was absent, and the
            // listener receives that result.
            final boolean deleted = new File(entry[1]).delete();
            final FileDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(entry[0], entry[1], deleted);
            }
        }
    }

    /** Writes the entries, least recently used first. */
    public synchronized void write(final DataOutputStream out) throws IOException {
        // The layout is a count, then per entry the key, path, cached flag, status name and
        // progress; read consumes the same order.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Adds the entries written by write. */
    public synchronized void read(final DataInputStream in) throws IOException {
        // Entries are added in file order, so the least recently used stays oldest; a key already
        // present is overwritten and moved to the end. read does not evict, so the capacity
        // applies only at the next setCached or mergeFrom.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = item(in.readUTF());
            item.filePath = in.readUTF();
            item.pinned = in.readBoolean();
            item.status = DownloadStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }
}
