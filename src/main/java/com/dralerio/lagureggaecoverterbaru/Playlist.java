/*
 * Holds a playlist's tracks and playback position, and the two helpers that make and store it.
 * PlaylistExpander turns parallel resource arrays into AudioItems, reading M3U or PLS files from
 * assets or over HTTP in place of playlist entries, and build() copies its fields into a new
 * Playlist. PlaylistLoader writes a Playlist as JSON with a timestamp and reads it back through
 * open() and then read(). Inside Playlist, currentIndex points into items, while in SHUFFLE mode
 * order maps play positions to item indices, and advance and previous step through that mapping.
 * Access to the lists and the index is synchronized on the playlist.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode. Playlists are built by a
 * {@link PlaylistExpander} and stored by a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * MANUAL is a user's step and always wraps at the end; COMPLETED is a finished track and
     * follows the repeat mode.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    public String id;
    public String title;
    public String description;
    public String sourceUri;
    public String imageUri;
    public String category;
    public String language;
    /** The asset folder that bundled tracks are relative to; empty for the asset root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistLoader neither writes nor reads this field, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Tracks in their stored order; only build and read add to it, and nothing shown removes from
     * it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * In SHUFFLE mode, play position p plays items[order[p]]; the order is rebuilt whenever its
     * size no longer matches items.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex ignores values out of range.
     */
    private int currentIndex = -1;

    /**
     * True when the track types name a playlist file, which only the playlist manager can expand.
     */
    public static boolean exists(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(trackFilesResId);
        String[] types = resources.getStringArray(trackTypesResId);
        // Stops at the shorter of the two arrays and returns at the first entry whose type maps to
        // PLAYLIST.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is cached between comparisons: {@link #matches(Object)} reads the lists as they are.
     */
    public static void prepareComparison() {
    }

    public boolean matches(Object other) {
        // Needs the same id and the same tracks in the same order; the current index and the modes
        // are not compared.
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameItems((Playlist) other);
    }

    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    public synchronized boolean hasSameItems(Playlist other) {
        // Sizes must match first; then each position is compared, so the same tracks in another
        // order do not match.
        if (other == null || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isItemAt(int index) {
        return getItem(index) != null;
    }

    public synchronized AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    public String getPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    /**
     * Returns the first match by isSameTrack, so a duplicate track yields its lower index; -1 when
     * absent.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOf(String path) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals also lets a null path match the first item whose path is null.
            if (TextUtils.equals(items.get(i).path, path)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // Values out of range, -1 included, are ignored and leave the current track as it was.
        if (hasIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * A new random order that starts with the current track, so every track plays once before the order ends.
     */
    public synchronized void shuffle() {
        // Example: with 4 items and current index 2, indices 0, 1 and 3 are shuffled and 2 is put
        // in front, e.g. [2, 3, 0, 1].
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no current track nothing is put in front, and order still holds every index once.
        if (hasIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track as the shuffle and repeat modes say. A finished track repeats under ONE_TRACK;
     * past the last track the list wraps under ALL_TRACKS or on a manual step, and otherwise ends.
     *
     * @return false when the playlist has ended and the index did not move
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a valid current track repeats; returning true with the index unchanged tells the
        // caller to play it again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
            return true;
        }
        // Example: sequential, 3 items, current 2, COMPLETED with repeat OFF gives position 3, so
        // wrap is false and the method returns false; a MANUAL step wraps to 0.
        boolean wrap = reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF;
        // With no current track the position is -1, so advancing starts at position 0.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (!wrap) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderedIndex(position);
        return true;
    }

    public synchronized void previous() {
        if (!items.isEmpty()) {
            // Stepping back from the first position, or from no current track, wraps to the last
            // position whatever the repeat mode.
            int position = orderPosition() - 1;
            currentIndex = orderedIndex(position < 0 ? items.size() - 1 : position);
        }
    }

    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Covers a list whose order was never built or was built for another size; shuffle puts
        // the current track at position 0.
        if (order.size() != items.size()) {
            shuffle();
        }
        // currentIndex is in order whenever it is valid, since shuffle puts it in front; -1 is not
        // found and yields -1.
        return order.indexOf(currentIndex);
    }

    private int orderedIndex(int position) {
        // In sequential mode the play position is the item index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Builds playlists: from the app's resource arrays, whose entries of type "playlist" (an M3U or PLS file,
     * bundled or remote) are replaced by the tracks they list.
     */
    public static class PlaylistExpander {
        private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Matches keys such as "File1=..." or "title12=..." in any case; group 2 is the entry
         * number that pairs a file with its title.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        /** The app's assets, kept from the last expander made with a Context, for bundled playlist files. */
        private static AssetManager assets;

        public String id;
        public String title;
        public String description;
        public String sourceUri;
        public String imageUri;
        public String category;
        public String language;
        public String folder = "";
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile so cancel() from another thread stops the loops in expand and readPlaylistFile
         * at their next check.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            // The application context's assets are stored, so the static field holds no Activity.
            assets = context.getApplicationContext().getAssets();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays by index and returns this expander, ready for build().
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each entry, and the tracks of each playlist entry in its place. A playlist that
         * can't be read fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander expands once; any later call returns it unchanged.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // The loop ends early once cancel() or a failed playlist file changes the state.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                // Missing titles or descriptions become ""; trackTypes needs an entry for every
                // file.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Source source = AudioItem.Source.fromType(trackTypes[i]);
                if (source != AudioItem.Source.PLAYLIST) {
                    tracks.add(new AudioItem(title, files[i], description, source));
                    continue;
                }
                try {
                    // The playlist entry's own title is not used; each listed track gets the
                    // entry's description.
                    readPlaylistFile(files[i], description);
                } catch (IOException e) {
                    e.printStackTrace();
                    // FAILED ends the loop, and build() then returns null, so tracks already added
                    // are lost with it.
                    state = State.FAILED;
                }
            }
            // Only a loop that ran to the end without cancel or failure becomes DONE; a cancel
            // stays CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Reads an M3U (an #EXTINF title before each entry) or PLS (numbered FileN and TitleN keys) file.
         */
        private void readPlaylistFile(String file, String description) throws IOException {
            InputStream in;
            if (AudioItem.isUrl(file)) {
                // Remote playlists get 15-second connect and read timeouts; bundled ones are
                // opened from assets, under folder when it is set.
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                if (assets == null) {
                    throw new IOException("No assets to read " + file);
                }
                in = assets.open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            }
            // The format is chosen by extension alone: a name ending in ".pls" in any case is PLS,
            // anything else is read as M3U.
            boolean pls = file.toLowerCase(java.util.Locale.US).endsWith(".pls");
            // The TreeMap sorts PLS entries by number, so tracks are added as File1, File2, and so
            // on, whatever their order in the file.
            TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            String title = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null && state == State.RUNNING; ) {
                    line = line.trim();
                    Matcher m = PLS_ENTRY.matcher(line);
                    // PLS lines such as "[playlist]" or "NumberOfEntries=2" match no branch, since
                    // the M3U branch requires a non-PLS file.
                    if (pls && m.matches()) {
                        int n = Integer.parseInt(m.group(2));
                        if (!plsEntries.containsKey(n)) {
                            plsEntries.put(n, new String[2]);
                        }
                        // Group 1 picks slot 0 for File and 1 for Title; a repeated key overwrites
                        // the earlier value.
                        plsEntries.get(n)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
                    } else if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:123,Artist - Song" gives "Artist - Song"; with no
                        // comma indexOf gives -1, so the whole trimmed line becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // The title is used by one entry only and then cleared, so an entry with
                        // no #EXTINF before it takes its file name.
                        addTrack(file, line, title, description);
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            for (String[] entry : plsEntries.values()) {
                // Entries that have a Title but no File are skipped.
                if (entry[0] != null) {
                    addTrack(file, entry[0], entry[1], description);
                }
            }
        }

        /**
         * Adds a playlist file's entry: a URL, an absolute file path, or a path relative to the playlist file.
         */
        private void addTrack(String file, String entry, String title, String description) throws IOException {
            // Relative entries in a bundled playlist stay assets.
            AudioItem.Source source = AudioItem.Source.ASSET;
            String path = entry;
            if (AudioItem.isUrl(entry)) {
                source = AudioItem.Source.REMOTE;
            } else if (entry.startsWith("/")) {
                source = AudioItem.Source.FILE;
            } else if (AudioItem.isUrl(file)) {
                source = AudioItem.Source.REMOTE;
                path = new URL(new URL(file), entry).toString();
            } else {
                // Example: "lists/x.m3u" with entry "a.mp3" gives "lists/a.mp3"; a name with no
                // '/' gives lastIndexOf -1 and so no prefix.
                path = file.substring(0, file.lastIndexOf('/') + 1) + entry;
            }
            // With no title, the last path segment is used, e.g. "a.mp3".
            tracks.add(new AudioItem(title != null ? title : new File(path).getName(), path, description, source));
        }

        /**
         * @return the playlist, or null when the expansion failed or was cancelled
         */
        public Playlist build() {
            // A PENDING expander still builds, with an empty track list.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.sourceUri = sourceUri;
            playlist.imageUri = imageUri;
            playlist.category = category;
            playlist.language = language;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex stays -1, so a shuffle here orders every track at random.
            playlist.items.addAll(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Overrides any state, DONE included, so a later build() returns null.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was written as its header.
     */
    public static class PlaylistLoader {
        public enum State {PENDING, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * public and volatile: setting another state from a different thread stops the loops in
         * open and read at their next check.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, as stored by write and loaded by open.
         */
        public long timestamp;

        /**
         * Used only by write; null for the no-argument loader.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp header.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String fileName) throws IOException {
            // open must come before read, which parses the JSON kept here.
            state = State.READING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null && state == State.READING; ) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            // When the state changed during reading, the text is not parsed and json and timestamp
            // keep their earlier values.
            if (state != State.READING) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a timestamp throws here and fails as an IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // put with a null value leaves the key out in write, so the null fallback restores
                // those fields as null.
                result.id = p.optString("id", null);
                result.title = p.optString("title", null);
                result.description = p.optString("description", null);
                result.sourceUri = p.optString("sourceUri", null);
                result.imageUri = p.optString("imageUri", null);
                result.category = p.optString("category", null);
                result.language = p.optString("language", null);
                result.folder = p.optString("folder", "");
                // An unknown mode name throws IllegalArgumentException, caught below as a failure.
                result.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                JSONArray array = p.getJSONArray("items");
                for (int i = 0; i < array.length() && state == State.READING; i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Each item needs all seven keys; a missing one throws JSONException and fails
                    // the whole read.
                    AudioItem item = new AudioItem(o.getString("title"), o.getString("path"),
                            o.getString("description"), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    result.items.add(item);
                }
                // Set after the items are added so the stored index passes the range check; -1 or
                // an index past the end is ignored.
                result.setCurrentIndex(p.getInt("currentIndex"));
                // The shuffle order is not stored; a new one is made with the current track in
                // front.
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    result.shuffle();
                }
                if (state == State.READING) {
                    state = State.DONE;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to a temporary file and renames it, so a reader never sees half a file.
         */
        public void write(Context context, String fileName) throws IOException {
            // Needs the loader made with a playlist.
            state = State.WRITING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("sourceUri", playlist.sourceUri).put("imageUri", playlist.imageUri)
                        .put("category", playlist.category).put("language", playlist.language)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("path", item.path)
                            .put("description", item.description).put("source", item.source.name()));
                }
                p.put("items", array);
                // The header is the time of writing, read back by open.
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", p).toString();
                File file = context.getFileStreamPath(fileName);
                File temp = new File(file.getPath() + ".tmp");
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                // A failed rename leaves the earlier file in place and ends in FAILED.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = State.DONE;
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // JSONException is wrapped; an IOException is rethrown as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }
    }
}
