/*
 * Holds a playlist's metadata and tracks, and moves it to and from a JSON file in app private
 * storage. PlaylistLoader reads a file into text with load and turns that text into a Playlist
 * with read; given a playlist, save writes it. PlaylistExpander instead builds a playlist from
 * parallel resource arrays. Both use one state enum, held in a volatile field so another thread
 * can cancel work in progress. load and expand only move ACTIVE to FINISHED, so a cancel set
 * meanwhile sticks.
 */
package com.telnenia.classicalmusicoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept in an app private file as JSON.
 */
public class Playlist {
    public final String id;
    public final String folder;
    /**
     * Metadata starts as empty strings rather than null.
     */
    public String artist = "";
    public String album = "";
    public String genre = "";
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /**
     * Reads a playlist file (load, then read) or writes one (save). Setting state to CANCELLED
     * from another thread stops a load at its next read.
     */
    static class PlaylistLoader {
        /**
         * PAUSED means not yet started; load and expand move to ACTIVE only from PAUSED, so a
         * state set earlier, such as CANCELLED, is kept.
         */
        enum State {PAUSED, ACTIVE, FINISHED, FAILED, CANCELLED}

        /**
         * Public and volatile so another thread can set CANCELLED and the reading loop sees it on
         * its next chunk.
         */
        public volatile State state = State.PAUSED;
        /**
         * The loaded file's modification time, in milliseconds.
         */
        long lastModified;
        /**
         * Only the one-argument constructor sets this, so save needs a loader built with a
         * playlist.
         */
        private Playlist playlist;
        /**
         * File contents kept between load and read; read parses whatever the last completed load
         * stored.
         */
        private String text;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file as UTF-8 into text and records its modification time; any
         * IOException sets FAILED and is rethrown.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts stays CANCELLED, and the loop returns after
            // its first chunk.
            if (state == State.PAUSED) {
                state = State.ACTIVE;
            }
            try {
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                // Taken after the file is opened, so a missing file has already thrown before this
                // runs.
                lastModified = context.getFileStreamPath(filename).lastModified();
                StringBuilder builder = new StringBuilder();
                try {
                    char[] buffer = new char[4096];
                    int count;
                    // The loop ends when read returns -1 at the end of the stream.
                    while ((count = reader.read(buffer)) > 0) {
                        if (state == State.CANCELLED) {
                            // Returns with text unchanged and state CANCELLED; the finally block
                            // still closes the reader.
                            return;
                        }
                        builder.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                text = builder.toString();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Only an ACTIVE load finishes; a CANCELLED set after the last chunk stays, even
            // though text was filled.
            if (state == State.ACTIVE) {
                state = State.FINISHED;
            }
        }

        /**
         * The playlist that load read; a damaged file throws.
         */
        Playlist read(Context context) throws IOException {
            // Every key is read with a getter that throws when it is missing, so one absent field
            // fails the whole read; the JSONException is rewrapped so callers handle only
            // IOException.
            try {
                JSONObject json = new JSONObject(text);
                Playlist playlist = new Playlist(json.getString("id"), json.getString("folder"));
                playlist.artist = json.getString("artist");
                playlist.album = json.getString("album");
                playlist.genre = json.getString("genre");
                JSONArray tracks = json.getJSONArray("tracks");
                // Tracks keep the order they have in the file.
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The argument order is title, description, path, type, matching the keys save
                    // writes; the type comes from the item's typeCode.
                    playlist.tracks.add(new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("path"), track.getString("type")));
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            // save sets ACTIVE from any state, a prior CANCELLED included, and runs to the end
            // without checking for a cancel.
            state = State.ACTIVE;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("path", item.path).put("type", item.typeCode));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("artist", playlist.artist).put("album", playlist.album).put("genre", playlist.genre)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name rather than appending.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The whole JSON text goes out in one write as UTF-8, the encoding load reads
                    // with.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        boolean isActive() {
            return state == State.ACTIVE;
        }

        boolean isPaused() {
            return state == State.PAUSED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Appends tracks from resource arrays to the tracks it was given, and builds the playlist.
     */
    static class PlaylistExpander {
        final String id;
        final String folder;
        /**
         * Starts empty and expand appends to it, so repeated calls accumulate rows.
         */
        List<AudioItem> tracks = new ArrayList<>();
        String artist = "";
        String album = "";
        String genre = "";
        /**
         * Private; changed only by expand and cancel, and it reuses the loader's states.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PAUSED;

        PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * One track a row: file is its path, then its title, description and type code.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypeCodes) {
            // A cancel before expand leaves CANCELLED, so the loop below adds nothing.
            if (state == PlaylistLoader.State.PAUSED) {
                state = PlaylistLoader.State.ACTIVE;
            }
            // Rows are read by index from all four arrays, so each must be at least as long as
            // files or an ArrayIndexOutOfBoundsException is thrown. Checking state on every row
            // lets a cancel from another thread stop midway and keep the rows added so far; with
            // three files and a cancel after the first, tracks ends with one new item.
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypeCodes[i]));
            }
            // After a cancel the state stays CANCELLED, so isCancelled tells a partial list from a
            // full one.
            if (state == PlaylistLoader.State.ACTIVE) {
                state = PlaylistLoader.State.FINISHED;
            }
            // Returns itself so a call to build can be chained.
            return this;
        }

        /**
         * Does not check state, so a cancelled expander still builds from the rows it got. The
         * playlist receives this same list, not a copy, so a later expand also changes that
         * playlist's tracks.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, folder);
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.tracks = tracks;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.ACTIVE;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PAUSED;
        }
    }
}
