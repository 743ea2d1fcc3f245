/*
 * PlaylistLoader reads or writes a playlist as one UTF-8 JSON object in an app-private file.
 * PlaylistBuilder assembles a playlist from string arrays. Both report progress through a volatile
 * LoadState that another thread may set to CANCELLED. A cancel stops their item loops early.
 * PlaylistLoader's end() keeps a cancel that arrives while running.
 */
package com.bririvia.rajamziane;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist shown by one audio player screen. The PlaylistManagers read and write it with
 * PlaylistLoader and build it from resources with PlaylistBuilder.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String artist;
    public String genre;
    /**
     * Starts empty, so both the loader and the builder can append items straight away.
     */
    public List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from an app file (open, then getPlaylist) or writes one (save). The
     * managers set state to CANCELLED from the main thread while the worker thread reads.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because the main thread writes CANCELLED while the worker thread reads it in
         * its loops.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved, in wall-clock milliseconds.
        public long timestamp;
        /**
         * Null until open finishes, unless the constructor was given a playlist to save.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent, and IOException when it can't be
         * read or parsed. A cancelled loader reads nothing.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancel that comes before the start leaves the state CANCELLED and the playlist
            // untouched.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // A missing file raises FileNotFoundException, an IOException, so it also passes
            // through the catch and marks the loader FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                // Only id, items and timestamp are required, because getString, getJSONArray and
                // getLong throw when a key is missing. Every other field and each item field falls
                // back to null.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.artist = json.optString("artist", null);
                read.genre = json.optString("genre", null);
                JSONArray items = json.getJSONArray("items");
                // A cancel stops the loop early, yet the partial playlist is still stored below
                // and end() leaves the state CANCELLED. isCancelled, not getPlaylist, tells
                // whether the items are complete.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                end(LoadState.FINISHED);
            } catch (IOException | JSONException e) {
                end(LoadState.FAILED);
                // A parse error is wrapped as an IOException with its cause, so callers handle a
                // single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The context is not used; the result is null before a finished open.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor; playlist.id below fails on a loader built
         * without one.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // In org.json, putting a null value removes the key, so null fields are left out
                // of the file and open reads them back as null.
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("items", items);
                // The whole object is written in one go, so the file is either fully written or
                // the method throws.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end(LoadState.FINISHED);
            } catch (IOException | JSONException e) {
                end(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        // A cancel that came in while running is kept.
        private void end(LoadState endState) {
            if (!isCancelled()) {
                state = endState;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with one AudioItem per entry of the track arrays; the playlist-level
     * fields are set before build(). cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        public String description;
        public String artwork;
        public String artist;
        public String genre;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Walks files.length entries, so each of the other arrays must be at least as long. With
         * three files and two titles, index 2 throws. Repeated calls append further tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the playlist-level fields only here, so they may be set at any point before
         * build. Each call returns the same Playlist instance.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.artist = artist;
            playlist.genre = genre;
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
