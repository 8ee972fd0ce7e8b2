package com.telnerix.lagureggaeskaoffline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with the current index, the play order and the repeat and shuffle
 * modes. Indexes are list positions; the play order only decides where previous and advance go.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the tracks come from the screen's track resources. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Track type whose entry is an M3U or PLS playlist (URL or file path) to expand into tracks. */
    private static final String PLAYLIST_TRACK_TYPE = "playlist";

    /** The list's identity; also the asset folder of its bundled tracks. */
    public String id;
    public String audioFolder;
    public String ownerClassName;
    public String title, subtitle, description, author, link, imageUrl, version, creationDate, genre, copyright;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order under SHUFFLE: order[position] is an index into items. */
    private int[] order;
    /**
     * -1 means no current track; any other value is a valid index into items.
     */
    private int currentIndex = -1;

    private static final Random random = new Random();

    Playlist(List<AudioItem> items) {
        // A copy, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<>(items);
        // Starts as the identity order, so a list that is never shuffled plays in index order even
        // under SHUFFLE.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int getCount() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private boolean shuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Linear search of order under SHUFFLE. In SEQUENTIAL mode position and index are the same.
     */
    private int positionOf(int index) {
        if (shuffled()) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        return shuffled() ? order[position] : position;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track it wraps to
     * the last under ALL_TRACKS and stays on the first otherwise; with no current track it goes to
     * the first.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            // Example with 5 tracks at position 0: ALL_TRACKS goes to position 4, any other mode
            // stays at position 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK.
     * After the last track the list wraps to the first, except that a completed last track under
     * OFF ends the list (current index -1); a manual advance always wraps.
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        boolean completed = reason == AdvanceReason.COMPLETED;
        // Under ONE_TRACK a finished track stays current. With no current track the code goes on
        // and starts at the first track.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        // Example with 5 tracks at position 4: a manual advance goes to position 0, while a
        // completed track under OFF ends the list.
        if (position >= count) {
            if (completed && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** Makes a new random play order that starts with the current track, if there is one. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is kept out of the shuffle so that it can go first; order stays a
            // permutation of all indexes.
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int p = 0;
        if (currentIndex != -1) {
            // Putting the current track first keeps it playing while the rest is reshuffled.
            order[p++] = currentIndex;
        }
        for (int index : rest) {
            order[p++] = index;
        }
    }

    /** Whether the other list plays the same tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        // The order arrays are compared whatever the shuffle mode.
        for (int p = 0; p < order.length; p++) {
            if (!items.get(order[p]).isSameAs(other.items.get(other.order[p]))) {
                return false;
            }
        }
        return true;
    }

    /** The same logical list (the same id and owner), whatever its tracks; false for null. */
    public boolean isSameAs(Playlist other) {
        // Two lists without an owner match each other; a list with a null id matches only itself.
        return other == this || (other != null && id != null && id.equals(other.id)
                && (ownerClassName == null ? other.ownerClassName == null : ownerClassName.equals(other.ownerClassName)));
    }

    /** Starts a merge. A list's tracks never change after it is built, so there is nothing to reset. */
    public static void beginMerge() {
    }

    /** The exact same list: the same instance, or the same id with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        // Tracks are compared in list order, not in play order.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the screen's track resources hold a track that must be expanded (a playlist entry),
     * which needs the playlist manager; only entries with a file are counted.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesId, int trackFilesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        // Only positions that have both a type and a file are checked; a type without a file is
        // ignored.
        int count = Math.min(types.length, resources.getStringArray(trackFilesId).length);
        for (int i = 0; i < count; i++) {
            // Types match trimmed and ignoring case, as in addTracks.
            if (PLAYLIST_TRACK_TYPE.equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int i) {
        // Missing or short arrays give null, so the arrays may differ in length; files alone sets
        // the count.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a Playlist from the four index-aligned track arrays (files, titles, descriptions,
     * track types). Playlist entries are fetched and replaced by their tracks; cancel() may be
     * called from another thread and makes build() return null.
     */
    public static class PlaylistExpander {
        public String id;
        public String ownerClassName;
        public String title, subtitle, description, author, link, imageUrl, version, creationDate, genre, copyright;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /** A PLS line: FileN=, TitleN= or LengthN=. */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel() and the state getters may be called from another thread than
         * the one that adds tracks.
         */
        private volatile boolean started, running, cancelled, failed;

        /** A list of the given screen, titled after it. */
        public PlaylistExpander(Context context) {
            // Titled after the activity, or after the app label when the context is not an
            // activity.
            title = String.valueOf(context instanceof Activity
                    ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                              int descriptionsId, int trackTypesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // started stays true until build(); running is true only while this call adds tracks.
            started = true;
            running = true;
            try {
                // A cancel stops the loop between tracks. The tracks added so far stay, but
                // build() then returns null.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String type = at(trackTypes, i);
                    if (type != null && PLAYLIST_TRACK_TYPE.equalsIgnoreCase(type.trim())) {
                        addPlaylistEntries(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                AudioItem.Type.fromTrackType(type == null ? null : type.trim(), files[i])));
                    }
                }
            } catch (IOException e) {
                // One playlist entry that cannot be read fails the whole expansion. Later tracks
                // are not added and build() returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads an M3U or PLS playlist. Relative entries are taken from the playlist's location; an
         * entry with a negative length is a live stream. Entries without a title get the title of
         * the playlist track.
         */
        private void addPlaylistEntries(String location, String defaultTitle, String description)
                throws IOException {
            // Anything with a scheme is opened as a URL; anything else is opened as a local file
            // path.
            boolean remote = location.contains("://");
            InputStream in = remote ? new URL(location).openStream() : new FileInputStream(location);
            // entry number -> {uri, title, length}
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line, extTitle = null, extLength = null;
                boolean plsFile = false; // after "[playlist]" other key=value lines are no entries
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    // Once "[playlist]" is seen, plain lines stop counting as entries for the rest
                    // of the file.
                    plsFile |= line.equalsIgnoreCase("[playlist]");
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives the length "-1" and the title "Radio". Without
                        // a comma all of the text is the length and the title is null.
                        extLength = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        extTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (pls.matches()) {
                        // Lines with the same number fill one entry: slot 0 holds the file, 1 the
                        // title, 2 the length. A repeated key overwrites.
                        int n = Integer.parseInt(pls.group(2));
                        if (!entries.containsKey(n)) {
                            entries.put(n, new String[3]);
                        }
                        String key = pls.group(1).toLowerCase();
                        entries.get(n)[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = pls.group(3).trim();
                    } else if (!plsFile && !line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")) {
                        // M3U lines are numbered after the entries already held, so they keep file
                        // order. A pending #EXTINF applies to this line only.
                        entries.put(entries.size() + 1, new String[] {line, extTitle, extLength});
                        extTitle = null;
                        extLength = null;
                    }
                }
            } finally {
                in.close();
            }
            for (String[] entry : entries.values()) {
                // A PLS entry that has only a title or a length has no file and is skipped.
                if (entry[0] == null) {
                    continue;
                }
                String uri = entry[0];
                if (!uri.contains("://") && !uri.startsWith("/")) {
                    // Relative entries resolve against the playlist: by URL rules for a remote
                    // list, against the parent folder for a file. "b.mp3" in /x/list.m3u gives
                    // /x/b.mp3.
                    uri = remote ? new URL(new URL(location), uri).toString()
                            : new File(new File(location).getParentFile(), uri).getPath();
                }
                // A length that starts with "-", such as -1, marks a live stream.
                boolean live = entry[2] != null && entry[2].startsWith("-");
                // An empty or missing title falls back to the playlist track's title; every entry
                // gets that track's description.
                items.add(new AudioItem(uri, entry[1] != null && !entry[1].isEmpty() ? entry[1] : defaultTitle,
                        description, live ? AudioItem.Type.STREAM : AudioItem.Type.fromTrackType(null, uri)));
            }
        }

        /** The playlist; null when the expansion was cancelled or a playlist entry could not be read. */
        public Playlist build() {
            // running is true while building. started is cleared when the build ends, whatever the
            // result.
            running = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.audioFolder = id;
                playlist.ownerClassName = ownerClassName;
                playlist.title = title;
                playlist.subtitle = subtitle;
                playlist.description = description;
                playlist.author = author;
                playlist.link = link;
                playlist.imageUrl = imageUrl;
                playlist.version = version;
                playlist.creationDate = creationDate;
                playlist.genre = genre;
                playlist.copyright = copyright;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // No track is current yet, so all tracks are shuffled.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                running = false;
                started = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks are being or have been added and the playlist is not built yet. */
        public boolean isStarted() {
            return started;
        }

        /** Tracks are being added or the playlist is being built right now. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist with its save time as JSON in a private file, and loads it back: load reads
     * the file and its timestamp, readPlaylist makes the Playlist. The state may be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set on another thread is seen by a running load or save.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        /** Moves to the next state unless the loader was cancelled meanwhile. */
        private boolean moveTo(FileState next) {
            // Once CANCELLED, moveTo keeps it so, and a running load or save stops at its next
            // step.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and without an error.
            if (!moveTo(FileState.READING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked after each chunk; on a cancel the bytes read so far are
                    // dropped.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails as a bad file.
                timestamp = json.getLong("timestamp");
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
                // JSON errors leave as IOException, so callers deal with a single exception type;
                // the state is FAILED first.
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load; null when nothing was loaded or the loader was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Uses what load() parsed; when nothing was parsed it returns null.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), text(o, "title"), text(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = text(json, "id");
                p.audioFolder = text(json, "audioFolder");
                p.ownerClassName = text(json, "ownerClassName");
                p.title = text(json, "title");
                p.subtitle = text(json, "subtitle");
                p.description = text(json, "description");
                p.author = text(json, "author");
                p.link = text(json, "link");
                p.imageUrl = text(json, "imageUrl");
                p.version = text(json, "version");
                p.creationDate = text(json, "creationDate");
                p.genre = text(json, "genre");
                p.copyright = text(json, "copyright");
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // Copies only the positions that both arrays have; other positions keep the
                // identity order.
                for (int i = 0; i < order.length() && i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
                // An index outside the loaded list becomes -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("bad playlist file: " + e.getMessage(), e);
            }
        }

        private static String text(JSONObject o, String name) {
            // A JSON null or a missing key gives null; any other value is turned into text.
            return o.isNull(name) ? null : o.optString(name);
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(FileState.WRITING)) {
                // Unlike load(), a cancelled save throws, so the caller does not take the file as
                // written.
                throw new InterruptedIOException("cancelled");
            }
            try {
                Playlist p = playlist;
                // The time is taken before the write and is kept even when the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", p.id);
                o.put("audioFolder", p.audioFolder);
                o.put("ownerClassName", p.ownerClassName);
                o.put("title", p.title);
                o.put("subtitle", p.subtitle);
                o.put("description", p.description);
                o.put("author", p.author);
                o.put("link", p.link);
                o.put("imageUrl", p.imageUrl);
                o.put("version", p.version);
                o.put("creationDate", p.creationDate);
                o.put("genre", p.genre);
                o.put("copyright", p.copyright);
                o.put("expandMode", p.expandMode.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray order = new JSONArray();
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.items.size(); i++) {
                    // order is written as it stands, in SEQUENTIAL mode too, and readPlaylist
                    // restores it.
                    order.put(p.order[i]);
                    AudioItem item = p.items.get(i);
                    items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("order", order);
                o.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name, and only this app can
                // read it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
                throw new IOException(e.getMessage(), e);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }
    }
}
