/*
 * Playlist is a plain holder whose public fields are set directly, and each of its two nested
 * helpers builds one. PlaylistLoader reads a playlist file into a new Playlist, or writes its own
 * Playlist to one. Its state moves from PENDING through LOADING or SAVING to DONE or FAILED, and a
 * load that sees CANCELLED set by another thread returns, leaving its playlist as it was.
 * PlaylistExpander builds a Playlist from parallel arrays and checks a volatile cancel flag. Both
 * keep the result in a field that is read afterwards through getPlaylist.
 */
package com.dormeria.djtiktok2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A playlist file in the app's private files holds one
 * playlist as a JSON object, with the time it was saved and its tracks in order.
 */
public class Playlist {
    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String category;
    public String album;
    public String artwork;
    /**
     * Only the reference is final. load and expand add tracks to it in file or array order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A key that is absent or holds JSON null reads as null. This matters because org.json's put
     * with a null value leaves the key out, so save drops null fields and load must tolerate their
     * absence.
     */
    private static String optString(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Loads a playlist from, or saves one to, a playlist file. Another thread may set state to
     * CANCELLED, and a running load then stops.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the running load at
         * its next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // when the loaded or saved file was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Moves to the next state unless the loader was cancelled.
         */
        private boolean moveTo(LoaderState next) {
            // Once CANCELLED, no later step overwrites it, so a cancel during load or save also
            // blocks the move to DONE or FAILED.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts returns without opening the file.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            // try-with-resources closes the file on every path, including the early returns on
            // cancel.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    // Checked once per line. A cancelled load returns with no exception and its
                    // playlist unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist(optString(json, "id"), optString(json, "title"));
                loaded.subtitle = optString(json, "subtitle");
                loaded.description = optString(json, "description");
                loaded.author = optString(json, "author");
                loaded.category = optString(json, "category");
                loaded.album = optString(json, "album");
                loaded.artwork = optString(json, "artwork");
                // getJSONArray throws when "tracks" is missing, so such a file ends as FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(optString(track, "file"), optString(track, "title"),
                            optString(track, "description"), optString(track, "trackType")));
                }
                // timestamp and playlist are assigned only after every track is read, so a failed
                // or cancelled load keeps the earlier values.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                // FAILED is set before rethrowing, so a thread polling hasFailed sees the failure.
                // Parse errors become IOException so that callers catch one type.
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Returns null until a load finishes, unless a playlist was given to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING)) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken when writing starts and stored in the file, so a later load restores this
                // same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("album", playlist.album).put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // Written as UTF-8 to match the reader in load.
                out.write(json.put("tracks", tracks).toString().getBytes("UTF-8"));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * True only in LOADING or SAVING. PENDING, DONE, FAILED and CANCELLED all count as not
         * running.
         */
        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from parallel arrays of track files,
     * titles, descriptions and types. A cancel from another thread stops it with no playlist.
     */
    public static class PlaylistExpander {
        public String subtitle;
        public String description;
        public String author;
        public String category;
        public String album;
        public String artwork;
        private final String id;
        private final String title;
        /**
         * volatile so that cancel, called from another thread, is seen by the loop in expand.
         */
        private volatile boolean pending = true, running, cancelled;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are read at the same index, so titles, descriptions and trackTypes need
         * at least files.length entries. expand returns this so that a caller can chain
         * getPlaylist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            pending = false;
            running = true;
            Playlist expanded = new Playlist(id, title);
            // The metadata is copied from the public fields when expand runs, so they must be set
            // before the call.
            expanded.subtitle = subtitle;
            expanded.description = description;
            expanded.author = author;
            expanded.category = category;
            expanded.album = album;
            expanded.artwork = artwork;
            // The flag is checked before each track. With three files and a cancel after the first
            // is added, the loop stops and playlist stays null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                expanded.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!cancelled) {
                playlist = expanded;
            }
            // Cleared whether or not the expand was cancelled. isCancelled tells the two endings
            // apart.
            running = false;
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
