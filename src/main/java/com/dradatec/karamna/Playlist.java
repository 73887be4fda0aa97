/*
 * Holds an ordered track list for playback, and the two ways such a list is made and kept.
 * PlaylistExpander collects header fields and tracks, fetching remote M3U and PLS playlists and
 * RSS feeds over HTTP and putting their entries in their place; build then copies everything into
 * a Playlist. A Playlist moves its current index through either list order or a shuffled order
 * array, as the repeat mode allows. PlaylistLoader turns a Playlist into JSON and back, writing it
 * in the app's files directory through a temporary file. Expander and loader each keep a volatile
 * state: failure or cancellation makes build return null, and the loader's finish does not
 * overwrite CANCELLED.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a play order (sequential or shuffled), a current track and a
 * repeat mode. Built by a PlaylistExpander, saved and read as JSON by a PlaylistLoader.
 */
public class Playlist {
    /**
     * SHUFFLE makes playPosition and moveTo go through the order array; SEQUENTIAL uses list
     * indexes directly as play positions.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the current track only on a COMPLETED advance, and a MANUAL advance still
     * moves on; ALL_TRACKS wraps both ends in advance and previous.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; COMPLETED is the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /** Expandability of each track types array, by resource id. */
    private static final SparseBooleanArray expandableCache = new SparseBooleanArray();

    /**
     * The header. The managers carry it over when they expand a playlist: PlaylistExpander has the
     * same fields, build() copies each named in HEADER_FIELDS, and PlaylistLoader saves them.
     */
    public String id = "";
    public String title = "";
    public String description = "";
    public String version = "";
    public String author = "";
    public String date = "";
    public String imageUrl = "";
    public String link = "";
    /** Asset folder of the asset tracks; empty for the assets' root. */
    public String folder = "";
    public String ownerClassName = "";
    public String album = "", artist = "", genre = "", albumArtist = "", category = "", copyright = "", copyrightLink = "", discId = "",
            extension = "", footnote = "", footnoteLink = "", publisher = "", trackType = "", language = "", sortOrder = "", prefix = "",
            suffix = "", totalDuration = "", shoutcasts = "", sourceName = "", sourceType = "", sourceTag = "", options = "", fileTypes = "", tracks = "", format = "";
    public int maxTrackNumber;
    /**
     * Every name must be a public field of both Playlist and PlaylistExpander, because build,
     * toJson and fromJson reach them by reflection and turn a missing one into
     * IllegalStateException. The three modes, currentIndex and playbackState are not listed: the
     * modes and index are handled separately, and playbackState is neither copied nor saved.
     */
    static final String[] HEADER_FIELDS = { "id", "title", "description", "version", "author", "date", "imageUrl", "link", "album", "artist", "genre", "folder", "ownerClassName", "albumArtist", "category", "copyright", "copyrightLink", "discId", "extension", "footnote", "footnoteLink", "publisher", "trackType", "language", "sortOrder", "prefix", "suffix", "totalDuration", "shoutcasts", "sourceName", "sourceType", "sourceTag", "options", "fileTypes", "tracks", "format", "maxTrackNumber" };
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The service's state for this playlist, shown in its rows. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Copied from the constructor's list; no method here adds or removes tracks, so its size stays
     * equal to order.length.
     */
    private final List<AudioItem> items;
    /** Shuffled play order: order[n] is the index of the n-th track to play. */
    private final int[] order;
    /** Index of the current track, or -1. */
    private int current = -1;

    /**
     * Starts with the identity order {0, 1, 2, ...}, which shuffle replaces, and with no current
     * track.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Forgets every cached answer so isExpandable reads the arrays again; locks the same object as
     * isExpandable.
     */
    public static void clearCache() {
        synchronized (expandableCache) {
            expandableCache.clear();
        }
    }

    /**
     * True when a track of the types array is a remote playlist or a feed, which must be fetched
     * to know its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // The cache is static and shared by all callers and threads, so lookup and fill happen
        // under one lock; it is keyed by typesResId alone.
        synchronized (expandableCache) {
            int index = expandableCache.indexOfKey(typesResId);
            if (index >= 0) {
                return expandableCache.valueAt(index);
            }
            String[] types = context.getResources().getStringArray(typesResId);
            String[] files = context.getResources().getStringArray(filesResId);
            boolean expandable = false;
            // Stops at the first expandable type; where the types array is longer than the files
            // array, null is passed as the file. With three types where only the second is
            // expandable, the loop runs twice and the answer is true.
            for (int i = 0; i < types.length && !expandable; i++) {
                expandable = AudioItem.TrackType.fromName(types[i], i < files.length ? files[i] : null).isExpandable();
            }
            // False answers are cached too, so arrays without an expandable track are not read
            // again.
            expandableCache.put(typesResId, expandable);
            return expandable;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // Null both for an index outside the list and for a track whose uri is null.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return current;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1, the no-track value, from matching.
        return index >= 0 && index == current;
    }

    /** An index outside the list clears the current track. */
    public void setCurrentIndex(int index) {
        // With 3 tracks, 2 stays 2, while 3 or -5 become -1.
        current = isValidIndex(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        // First track whose uri equals the given one; tracks with a null uri are skipped, and a
        // null argument gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order, used while the shuffle mode is SHUFFLE. */
    public void shuffle() {
        // Builds 0..size-1 and shuffles it with Collections' default random source. The current
        // track keeps its list index; only its play position changes.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** Position of the current track in the play order, or -1. */
    private int playPosition() {
        // In SEQUENTIAL mode the play position is the list index, so -1 passes straight through
        // when no track is current.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return current;
        }
        // Linear search for the current track in order; -1 when none is current.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                return i;
            }
        }
        return -1;
    }

    private void moveTo(int playPosition) {
        // Precondition: 0 <= playPosition < order.length. Under SHUFFLE with order {2, 0, 1},
        // position 1 makes track 0 current.
        current = shuffleMode == ShuffleMode.SHUFFLE ? order[playPosition] : playPosition;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; the end
     * wraps to the start under ALL_TRACKS. Returns false, without moving, at the end otherwise
     * or when the list is empty.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to, and moveTo(0) would index past the array.
        if (order.length == 0) {
            return false;
        }
        int position = playPosition();
        // No current track yet: start at the first play position, which under SHUFFLE is track
        // order[0].
        if (position < 0) {
            moveTo(0);
            return true;
        }
        // Returns true without moving, so the same track plays again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With 3 tracks in SEQUENTIAL mode, current 1 moves to 2; at current 2 the test 3 < 3
        // fails.
        if (position + 1 < order.length) {
            moveTo(position + 1);
            return true;
        }
        // Past the last position the list wraps under ALL_TRACKS; otherwise the current track
        // stays and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order; the start wraps to the end under ALL_TRACKS. */
    public boolean previous() {
        if (order.length == 0) {
            return false;
        }
        int position = playPosition();
        // position is -1 when no track is current, so that case also goes below.
        if (position > 0) {
            moveTo(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(order.length - 1);
            return true;
        }
        // At the first position, or with no current track, and without ALL_TRACKS, this selects
        // the first track of the play order and returns false, so the caller learns there was no
        // earlier track.
        moveTo(0);
        return false;
    }

    /** Same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both the default empty string count as the same; a null own
        // id never matches.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // The order arrays are compared whatever the shuffle mode; tracks are then compared
        // pairwise with isSameAs.
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        // Besides identity, both the id test and the tracks-and-order test must pass.
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other));
    }

    /**
     * Builds a playlist from its header fields and tracks. Tracks of a remote playlist (M3U, PLS)
     * or podcast feed are fetched over HTTP and replace it; if one cannot be fetched, build gives
     * null.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first expand, RUNNING while tracks are added, FINISHED after build;
         * FAILED and CANCELLED stop further expansion and make build return null.
         */
        enum ExpanderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String id = "";
        public String title = "";
        public String description = "";
        public String version = "";
        public String author = "";
        public String date = "";
        public String imageUrl = "";
        public String link = "";
        public String folder = "";
        public String ownerClassName = "";
        public String album = "", artist = "", genre = "", albumArtist = "", category = "", copyright = "", copyrightLink = "", discId = "",
                extension = "", footnote = "", footnoteLink = "", publisher = "", trackType = "", language = "", sortOrder = "", prefix = "",
                suffix = "", totalDuration = "", shoutcasts = "", sourceName = "", sourceType = "", sourceTag = "", options = "", fileTypes = "", tracks = "", format = "";
        public int maxTrackNumber;
        /** The built playlist's current track, -1 for none. */
        public int currentIndex = -1;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;

        /**
         * Tracks collected so far in file order; a remote playlist or feed contributes its entries
         * in place of itself.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the expand loop before its next
         * file.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks named by the four resource arrays. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Reads the arrays in the order files, titles, descriptions, types, then blocks on
            // network I/O just as expand does when any track is expandable.
            return expand(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
        }

        /** Adds a track for each file, fetching the entries of remote playlists and feeds. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING; an expander already FINISHED, FAILED or CANCELLED
            // adds nothing, because the loop requires RUNNING.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The state is checked before each file, so a cancel or a failure skips the remaining
            // files; tracks added before that stay in items.
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                // Shorter titles, descriptions or types arrays are padded with empty text or a
                // null type name.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null, files[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], title, description, type));
                    continue;
                }
                try {
                    // fetch throws on any answer other than 200, which ends in FAILED below.
                    byte[] content = fetch(files[i]);
                    // A feed may also overwrite header fields. PLS and M3U text is decoded as
                    // UTF-8, any other expandable type is read as M3U, and M3U gets the file
                    // address to resolve relative entries.
                    if (type == AudioItem.TrackType.PODCAST) {
                        parseFeed(content);
                    } else if (type == AudioItem.TrackType.PLS) {
                        parsePls(new String(content, StandardCharsets.UTF_8), title, description);
                    } else {
                        parseM3u(new String(content, StandardCharsets.UTF_8), files[i], title, description);
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // Only a RUNNING expander becomes FAILED, so a cancel made in the meantime
                    // stays CANCELLED.
                    if (state == ExpanderState.RUNNING) {
                        state = ExpanderState.FAILED;
                    }
                }
            }
            return this;
        }

        /** The playlist, or null when an expansion failed or was cancelled. */
        public Playlist build() {
            // Gives null rather than a partial list when any expansion failed or was cancelled.
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            // An expander that never expanded stays PENDING, so later expand calls still work;
            // otherwise build closes the expansion.
            if (state != ExpanderState.PENDING) {
                state = ExpanderState.FINISHED;
            }
            Playlist playlist = new Playlist(items);
            try {
                // Copies each header field by name from this expander to the new playlist; a name
                // missing from either class becomes an IllegalStateException.
                for (String name : HEADER_FIELDS) {
                    Playlist.class.getField(name).set(playlist, PlaylistExpander.class.getField(name).get(this));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // An index outside the built list becomes -1 through setCurrentIndex.
            playlist.setCurrentIndex(currentIndex);
            playlist.repeatMode = repeatMode;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            // The random order is drawn after the current index is set; the current track keeps
            // its list index.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Takes effect before the next file of a running expand and makes build return null.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        private static byte[] fetch(String address) throws IOException {
            // Each fetch opens its own connection, with 15-second connect and read timeouts.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 becomes an IOException carrying the code and the
                // address.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                return readAll(connection.getInputStream());
            } finally {
                // Runs whether reading succeeded or threw; readAll has already closed the stream.
                connection.disconnect();
            }
        }

        /** Each line that is not a #-comment is a track; #EXTINF gives the title of the next one. */
        void parseM3u(String text, String base, String title, String description) throws IOException {
            // Title from the last #EXTINF line, used only by the next address line.
            String entryTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // #EXTINF:123,Artist - Song gives Artist - Song; without a comma, the next
                    // entry falls back to the playlist title.
                    int comma = line.indexOf(',');
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Blank lines and other # directives are skipped. A relative line is resolved
                    // against the playlist's address, so b.mp3 under a base ending in /list/a.m3u
                    // gives .../list/b.mp3. A malformed address throws MalformedURLException, an
                    // IOException, which fails the expansion.
                    String uri = new URL(new URL(base), line).toString();
                    items.add(new AudioItem(uri, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description, AudioItem.TrackType.STREAM));
                    entryTitle = null;
                }
            }
        }

        /** FileN= gives the address of entry N and TitleN= its title. */
        void parsePls(String text, String title, String description) {
            List<String[]> entries = new ArrayList<String[]>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                // Keys are trimmed and compared in lower case; a line without '=', or one starting
                // with it, gets the empty key and is skipped.
                String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase() : "";
                boolean isFile = key.startsWith("file");
                if (isFile || key.startsWith("title")) {
                    int n;
                    try {
                        // File1 reads as n = 1 after dropping four letters, and Title12 as 12
                        // after dropping five. NumberOfEntries matches neither prefix, and a bare
                        // File or a non-numeric suffix is skipped.
                        n = Integer.parseInt(key.substring(isFile ? 4 : 5));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // entries grows to hold entry n, so File3 before File1 leaves empty slots; an
                    // n of zero or below stores nothing.
                    while (entries.size() < n) {
                        entries.add(new String[2]);
                    }
                    if (n > 0) {
                        entries.get(n - 1)[isFile ? 0 : 1] = line.substring(equals + 1).trim();
                    }
                }
            }
            // Entries keep their number order; slots without a File line are dropped, and a
            // missing TitleN falls back to the playlist title.
            for (String[] entry : entries) {
                if (entry[0] != null) {
                    items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description, AudioItem.TrackType.STREAM));
                }
            }
        }

        /** An RSS feed: the channel gives the header, each item with an enclosure an episode. */
        void parseFeed(byte[] content) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser take the encoding from the XML declaration.
            parser.setInput(new ByteArrayInputStream(content), null);
            // episode is non-null only between an item's start and end tags; inImage marks an
            // image block outside items.
            AudioItem episode = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        // A new item starts blank; its uri stays null unless an enclosure sets it.
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.URL);
                    } else if ("image".equals(name) && episode == null) {
                        // An image inside an item is not treated as the channel image.
                        inImage = true;
                    } else if ("enclosure".equals(name) && episode != null) {
                        // The enclosure's url attribute becomes the episode address; a later
                        // enclosure in the same item replaces it.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name) || "description".equals(name) || "link".equals(name)
                            || "pubDate".equals(name) || "url".equals(name) || "author".equals(name) || "duration".equals(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop never sees that end tag. The text is consumed even when it
                        // is not stored, as with an item's link or author.
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            if ("title".equals(name)) {
                                episode.title = text;
                            } else if ("description".equals(name)) {
                                episode.description = text;
                            } else if ("pubDate".equals(name)) {
                                episode.date = text;
                            } else if ("duration".equals(name)) {
                                episode.duration = parseDuration(text);
                            }
                        } else if (inImage) {
                            // Inside the channel image only url is kept, so the image's own title
                            // does not replace the feed title.
                            if ("url".equals(name)) {
                                imageUrl = text;
                            }
                        } else if ("title".equals(name)) {
                            // Outside items and the image, these set the expander's own header
                            // fields, overwriting values given before expand.
                            title = text;
                        } else if ("description".equals(name)) {
                            description = text;
                        } else if ("link".equals(name)) {
                            link = text;
                        } else if ("author".equals(name)) {
                            author = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Items without an enclosure url are dropped.
                        if (episode != null && episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }
    }

    /** An itunes:duration in seconds: "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable. */
    static int parseDuration(String text) {
        // Each colon part multiplies the running total by 60 before adding itself, so 1:02:03
        // gives (1 * 60 + 2) * 60 + 3 = 3723. Any unreadable part, including empty text, gives 0.
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream in every case, so callers hand it over and do not close it themselves.
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB blocks until read reports -1.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so other code may set it; finish keeps a CANCELLED set that way.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was last written. */
        public long lastModifiedMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; bad JSON ends in FAILED. */
        public void load(Context context, String fileName) throws IOException {
            // Checked before begin, so a missing file leaves the state unchanged.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            begin();
            // Taken before the content is read, so it stamps the version whose text follows.
            lastModifiedMillis = file.lastModified();
            String text = new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
            try {
                // Bad or incomplete JSON ends in FAILED without being rethrown, and the previous
                // playlist is kept.
                playlist = fromJson(new JSONObject(text));
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist last read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes to a temporary file first, so a failed save leaves the old file whole. */
        public void save(Context context, String fileName) throws IOException {
            // Precondition: a playlist was given to the constructor or loaded.
            begin();
            File file = context.getFileStreamPath(fileName);
            // The .tmp file sits beside the target and is renamed over it only after a complete
            // write.
            File temp = new File(file.getPath() + ".tmp");
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
                try {
                    writer.write(toJson(playlist).toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                // JSON errors end in FAILED and are rethrown as IOException, leaving the old file
                // untouched.
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // renameTo reports failure by returning false rather than by throwing.
            if (!temp.renameTo(file)) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write " + file);
            }
            finish(LoaderState.FINISHED);
        }

        private void begin() {
            // Only PENDING becomes RUNNING; a reused loader keeps its last end state until finish
            // sets a new one.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish(LoaderState end) {
            // A result never overwrites CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            try {
                for (String name : HEADER_FIELDS) {
                    // Header fields are stored under their field names, so the saved keys follow
                    // HEADER_FIELDS; the shuffled order is not saved.
                    json.put(name, Playlist.class.getField(name).get(playlist));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            json.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("source", playlist.source.name()).put("currentIndex", playlist.getCurrentIndex());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Each track keeps its uri, text fields, duration and the type's enum name, which
                // fromJson reads back with valueOf.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year).put("date", item.date)
                        .put("duration", item.duration).put("type", item.type.name()));
            }
            json.put("tracks", tracks);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, each track's uri and type, and the three mode names are required; a missing
            // one throws JSONException, which load turns into FAILED. Other values fall back to
            // empty text, 0 or null.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                item.date = track.optString("date", null);
                item.duration = track.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            try {
                for (String name : HEADER_FIELDS) {
                    java.lang.reflect.Field field = Playlist.class.getField(name);
                    // int fields take optInt (0 when missing) and all others optString (empty when
                    // missing), so only String and int header fields can be listed.
                    field.set(playlist, field.getType() == int.class ? (Object) json.optInt(name) : json.optString(name));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // The saved play order is not restored: a SHUFFLE playlist gets a new random order on
            // each load.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Set after shuffle; a missing or out-of-range index leaves no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
