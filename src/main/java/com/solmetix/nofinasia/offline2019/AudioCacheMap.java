/*
 * Keeps one mutable cache entry per URI in a concurrent map. Setters go through entry(), which
 * creates the entry on first use, and getters fall back to CacheItem.empty(), so a lookup never
 * yields null. save writes every entry as a JSON object in an app-private file, and load rebuilds
 * a fresh map from it. Both turn JSON and enum-name errors into IOException, so callers handle a
 * single failure type.
 */
package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: cache entries by URI. Every state change is reported to statusObserver.
 * The map is changed on the main thread and saved on a worker thread, hence the concurrent map.
 * It is stored as a JSON object in an app-private file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Shared instance that starts with no entries and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile so a thread reading them sees the latest assignment.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheStatusNotifier.StatusObserver statusObserver;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Entries of other join this map, replacing those under the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects, and later
        // changes through either map show in the other.
        items.putAll(other.items);
    }

    public boolean isDownloaded(String uri) {
        // An unknown or null URI is judged by the state of CacheItem.empty(), so no null check is
        // needed here.
        return getItem(uri).state != CacheItem.CacheState.NONE;
    }

    public boolean isInCache(String uri) {
        // The null test comes first because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        return uri != null && items.containsKey(uri);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;
        // Copying into a local keeps a concurrent reset to null between the check and the call
        // from causing a NullPointerException.
        CacheStatusNotifier.StatusObserver observer = statusObserver;
        if (observer != null)
            observer.onStatusChanged(uri, state);
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setRetained(String uri, boolean retained) {
        entry(uri).retained = retained;
    }

    public String getPath(String uri) {
        return getItem(uri).fileName;
    }

    public void setPath(String uri, String path) {
        entry(uri).fileName = path;
    }

    /** A path in the cache directory that no file has yet. */
    public String createPath(String uri) {
        // Negative hash codes become eight hex digits with no minus sign. For a URL ending in
        // song.mp3 whose hash is 255, the name is "ff_song.mp3".
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        // If "ff_song.mp3" exists, "1_ff_song.mp3" is tried, then "2_ff_song.mp3", and so on.
        // Nothing is created here, so the path is only taken once a file is written there.
        for (int i = 1; file.exists(); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    /** Android sets java.io.tmpdir to the app's cache directory, so no Context is needed here. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public CacheItem getItem(String uri) {
        // ConcurrentHashMap.get(null) would throw, hence the guard.
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public void setProgress(String uri, int value) {
        entry(uri).progress = value;
    }

    private CacheItem entry(String uri) {
        CacheItem item = new CacheItem();
        // putIfAbsent is atomic, so threads racing on one URI share a single entry and the spare
        // new item is dropped.
        CacheItem existing = items.putIfAbsent(uri, item);
        return existing != null ? existing : item;
    }

    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // ConcurrentHashMap iteration never throws ConcurrentModificationException, though
            // main-thread changes made during the save may or may not be included.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("retained", item.retained)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's previous content rather than appending.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The loaded map has no listener or observer, so filling it fires no callbacks.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // An empty file gives "", which JSONObject rejects, so it surfaces as an IOException.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject fields = json.getJSONObject(uri);
                CacheItem item = map.entry(uri);
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // caught below.
                item.state = CacheItem.CacheState.valueOf(fields.getString("state"));
                item.retained = fields.getBoolean("retained");
                item.fileName = fields.getString("fileName");
                item.progress = fields.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
