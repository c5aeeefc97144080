package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.content.res.Resources;

import com.solmetix.nofinasia.offline2019.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and the player's state.
 * PlaylistBuilder makes one from a screen's Audio5832xx_track_* string-arrays, expanding remote
 * M3U and PLS files on a playlist manager's worker thread; PlaylistLoader saves it as JSON in an
 * app-private file and loads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String folder;
    public String category;
    public String author;
    public String description;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Item indexes in shuffled order; made by shuffle(), at the latest when a shuffled walk needs it. */
    private int[] order;

    /** True when an entry of the arrays is a remote playlist file, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayResId);
        int entries = resources.getStringArray(filesArrayResId).length;
        for (int i = 0; i < entries; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    public static boolean validate() {
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return other == this;
    }

    /** True when both hold the same tracks in the same order; this playlist then takes other's shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        if (other.order != null)
            order = other.order.clone();
        return true;
    }

    public void shuffle() {
        Random random = new Random();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public boolean moveToPrevious() {
        return step(-1);
    }

    public boolean next(AdvanceReason reason) {
        return step(1);
    }

    /**
     * Moves the current index one place along the plain or shuffled order; with none current it goes
     * to the order's first track. ONE_TRACK keeps the current track, ALL_TRACKS wraps round at the
     * ends, and OFF stops there: the index stays and the result is false.
     */
    private boolean step(int direction) {
        int[] walk = walkOrder();
        if (walk.length == 0)
            return false;
        int position = 0;
        if (currentIndex >= 0) {
            if (repeatMode == RepeatMode.ONE_TRACK)
                return true;
            position = direction;
            for (int p = 0; p < walk.length; p++) {
                if (walk[p] == currentIndex)
                    position += p;
            }
            if (position < 0 || position >= walk.length) {
                if (repeatMode == RepeatMode.OFF)
                    return false;
                position = (position + walk.length) % walk.length;
            }
        }
        currentIndex = walk[position];
        return true;
    }

    private int[] walkOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size())
                shuffle();
            return order;
        }
        int[] plain = new int[items.size()];
        for (int i = 0; i < plain.length; i++)
            plain[i] = i;
        return plain;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Makes a Playlist from the four string-arrays of a screen. The activity builds a fixed playlist
     * with addTracks(Context, ...); a playlist manager builds the expanded one on its worker thread
     * with addTracks(String[]...), which fetches each remote M3U or PLS file over HTTP and puts its
     * entries in its place.
     */
    public static class PlaylistBuilder {

        private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*(-?[\\d.]*)[^,]*,?(.*)", Pattern.CASE_INSENSITIVE);
        private static final Pattern PLS_LINE = Pattern.compile("(file|title|length)(\\d+)\\s*=(.*)", Pattern.CASE_INSENSITIVE);
        private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

        public String name;
        public SourceType sourceType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;
        public String category, author, description, artwork;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running, done, cancelled, failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            id = null;
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return add(files, titles, descriptions, types, true);
        }

        private PlaylistBuilder add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.parse(types[i]);
                    if (expand && type == TrackType.PLAYLIST)
                        expand(files[i], titles[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /**
         * Adds the entries of the M3U or PLS file at url. An entry of unknown or negative length
         * (#EXTINF:-1, LengthN=-1) is a live stream, any other a downloadable file; an entry without
         * a title of its own takes the playlist entry's title.
         */
        private void expand(String url, String title, String description) throws IOException {
            String text = fetch(url);
            List<String[]> entries = new ArrayList<>();
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                Map<Integer, String[]> numbered = new TreeMap<>();
                for (String line : text.split("\r?\n")) {
                    Matcher m = PLS_LINE.matcher(line.trim());
                    if (m.matches()) {
                        String[] entry = numbered.get(Integer.valueOf(m.group(2)));
                        if (entry == null)
                            numbered.put(Integer.valueOf(m.group(2)), entry = new String[3]);
                        entry[PLS_KEYS.indexOf(m.group(1).toLowerCase(Locale.US))] = m.group(3).trim();
                    }
                }
                entries.addAll(numbered.values());
            } else {
                String[] entry = new String[3];
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    Matcher m = EXTINF.matcher(line);
                    if (m.matches()) {
                        entry[1] = m.group(2).trim();
                        entry[2] = m.group(1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        entry[0] = line;
                        entries.add(entry);
                        entry = new String[3];
                    }
                }
            }
            for (String[] entry : entries) {
                if (entry[0] == null)
                    continue;
                boolean stream = entry[2] == null || entry[2].isEmpty() || entry[2].startsWith("-");
                items.add(new AudioItem(new URL(new URL(url), entry[0]).toString(),
                        entry[1] == null || entry[1].isEmpty() ? title : entry[1], description,
                        stream ? TrackType.STREAM : TrackType.URL));
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            connection = c;
            try {
                // Checked again once connected: a cancel() during connect() cannot break it off.
                if (cancelled)
                    throw new IOException("cancelled");
                c.connect();
                if (cancelled)
                    throw new IOException("cancelled");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    return read(in);
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Null when cancelled or when a remote playlist could not be fetched. The playlist's id is
         * the id given to the constructor, else name; its asset folder is the id's directory part
         * ("Audio583194/playlist_..." gives "Audio583194").
         */
        public Playlist build() {
            if (cancelled || failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.folder = playlist.id == null ? "" : playlist.id.substring(0, Math.max(0, playlist.id.lastIndexOf('/')));
            playlist.category = category;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !done && !running && !cancelled;
        }

        /** May be called from another thread; a fetch under way is broken off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON to an app-private file and loads it back. state may be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded or saved file was written, in epoch milliseconds. */
        public volatile long timestamp;

        private Playlist playlist;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Throws FileNotFoundException when there is no such file; content that cannot be parsed sets hasFailed(). */
        public void load(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING))
                return;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    text = read(in);
                }
                if (!isCancelled())
                    parse(new JSONObject(text));
            } catch (JSONException | RuntimeException e) {
                failed = true;
            } finally {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.DONE);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A save, once started, is not cancelled. */
        public void save(Context context, String filename) throws IOException {
            STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.SAVING);
            try {
                long now = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONArray(Arrays.asList(item.toArray())));
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("category", playlist.category).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.DONE);
            }
        }

        private void parse(JSONObject json) throws JSONException {
            Playlist pl = new Playlist();
            pl.id = json.getString("id");
            pl.name = json.optString("name", null);
            pl.folder = json.optString("folder", null);
            pl.category = json.optString("category", null);
            pl.author = json.optString("author", null);
            pl.description = json.optString("description", null);
            pl.artwork = json.optString("artwork", null);
            pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONArray fields = items.getJSONArray(i);
                String[] values = new String[fields.length()];
                for (int f = 0; f < values.length; f++)
                    values[f] = fields.isNull(f) ? null : fields.getString(f);
                pl.items.add(AudioItem.fromArray(values));
            }
            pl.setCurrentIndex(json.getInt("currentIndex"));
            timestamp = json.getLong("timestamp");
            playlist = pl;
        }
    }
}
