package com.bririvia.rajamziane;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URI, at most size of them: past that, the least recently used item is
 * dropped and its file deleted. AudioCacheService uses a map on the main thread while the saver
 * and updater use it on their worker threads, so the items are only touched under the map's lock.
 */
public class AudioCacheMap {
    interface CacheDeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCache.AudioCacheStatusListener statusListener;
    CacheDeleteListener deleteListener;
    private final int size;
    // In access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder the downloads go to. On Android, java.io.tmpdir is the app's cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; where both hold a URI, the other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem source = entry.getValue();
                CacheItem item = item(entry.getKey());
                item.filePath = source.filePath;
                item.available = source.available;
                item.status = source.status;
                item.progress = source.progress;
            }
        }
    }

    synchronized void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    void setStatus(String uri, CacheItem.CacheItemStatus status) {
        setProgressAndStatus(uri, -1, status);
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * A negative progress leaves the progress as it was.
     */
    synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        CacheItem item = item(uri);
        if (progress >= 0) {
            item.progress = progress;
        }
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    /**
     * Available, and its download is not queued or running.
     */
    synchronized boolean isReady(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.available && item.status != CacheItem.CacheItemStatus.QUEUED
                && item.status != CacheItem.CacheItemStatus.DOWNLOADING;
    }

    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null || item.filePath == null ? "" : item.filePath;
    }

    String getFileName(String uri) {
        String path = getFilePath(uri);
        return path.isEmpty() ? "" : new File(path).getName();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? null : item.status;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A path in the download folder, named after the URI, that no other item and no file uses:
     * "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
     */
    synchronized String getUnusedPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (int i = 1; isUsed(path, uri); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isUsed(String path, String uri) {
        if (new File(path).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    // The item for the URI, made when it is new. Past the size, the least recently used item
    // is dropped, its file deleted and the delete listener told (uri, path, deleted).
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > size) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                String path = entry.getValue().filePath;
                if (!path.isEmpty() && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
        return item;
    }

    /**
     * Writes the items, least recently used first, as JSON.
     */
    void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.filePath)
                            .put("available", item.available)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that save() wrote. Throws FileNotFoundException when the file is absent.
     */
    static AudioCacheMap load(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = json.getString("path");
                item.available = json.getBoolean("available");
                item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                map.items.put(json.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
