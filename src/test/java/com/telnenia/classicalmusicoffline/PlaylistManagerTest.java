/*
 * Drives the playlist manager services through Host and checks each outcome from two sides: the
 * local broadcasts the services send and the status read back with readStatus. Each test starts
 * intents with startService and then calls host.run, which delivers them in the order they were
 * started. Several starts queued before one run are therefore handled in sequence. The two
 * numbered managers are checked to expand, save, load and cancel the same way as
 * AudioplayerPlaylistManager, and the expander is also tested directly.
 */
package com.telnenia.classicalmusicoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Built fresh in setUp, which also clears the statics the managers keep between tests.
     */
    private Host host;
    /**
     * Every broadcast received from any manager in the current test, in arrival order; the helpers
     * and assertions read its last entry or index into it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Host must be built before the receiver is registered, because it resets the
        // LocalBroadcastManager singleton; a receiver registered earlier would sit on the
        // discarded instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // One filter covers the five outcome actions of all three managers, each formed as the
        // manager's action prefix plus broadcast. plus the name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast." + name);
            filter.addAction(Audioplayer_1609474857_00b5dc5584_PlaylistManager.getActionPrefix() + "broadcast." + name);
            filter.addAction(Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String outcome() {
        // Keeps what follows the last dot of the last broadcast's action, so a prefix plus
        // broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED. With no broadcast received, get(-1)
        // throws.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private PlaylistStatus status() {
        return AudioplayerPlaylistManager.readStatus(host.app);
    }

    /**
     * Builds an EXPAND intent that names the string array resources for files, titles,
     * descriptions and track types; extraPrefix differs per manager. With a filename the intent
     * also asks for the result to be saved to that file; with null the playlist is only expanded.
     */
    private static Intent expandIntent(Context context, Class<?> manager, String actionPrefix, String extraPrefix, String filename) {
        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, context, manager);
        intent.putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types);
        if (filename != null) {
            intent.putExtra(extraPrefix + "FILENAME", filename);
            intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    private Intent expand(String filename) {
        return expandIntent(host.app, AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                "com.telnenia.classicalmusicoffline.PlaylistManager.extra.", filename);
    }

    /**
     * Writes a playlist with id saved and one track straight through PlaylistLoader, so the load
     * tests get a valid file without going through a service.
     */
    private void savePlaylistFile(String filename) throws Exception {
        Playlist playlist = new Playlist("saved", "Music");
        playlist.tracks.add(new AudioItem("Title", "Description", "http://x/a.ogg", "1"));
        new Playlist.PlaylistLoader(playlist).save(host.app, filename);
    }

    @Test
    public void expandsAndSavesThenLoadsTheSavedPlaylist() throws Exception {
        // Expanding needs a current playlist to fill; with none the service reports ERROR, as the
        // next test shows.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("id", "Music"));
        host.app.startService(expand("p.json"));
        host.run();
        // The first broadcast is EXPANDED and the last is SAVED, because one request both expands
        // and saves.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(broadcasts.get(0).getAction().lastIndexOf('.') + 1));
        assertEquals("PLAYLIST_SAVED", outcome());
        assertEquals(PlaylistStatus.SAVED, status());
        int count = host.app.getResources().getStringArray(R.array.track_files).length;
        // One track is expected per entry in track_files.
        assertEquals(count, AudioplayerPlaylistManager.getCurrentPlaylist().tracks.size());

        // Cleared so the assertions below can pass only if the load really read p.json.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        host.app.startService(AudioplayerPlaylistManager.buildLoadIntent(host.app, "p.json"));
        host.run();
        assertEquals("PLAYLIST_LOADED", outcome());
        // A file that was just written counts as FRESH when it is loaded.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("id", loaded.id);
        assertEquals(host.app.getResources().getStringArray(R.array.track_files)[0], loaded.tracks.get(0).path);
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void expandsWithoutSavingAndFailsWithNoCurrentPlaylist() throws Exception {
        // With no current playlist the expand fails, giving the outcome ERROR and the status
        // ERROR_EXPANDING.
        host.app.startService(expand(null));
        host.run();
        assertEquals("ERROR", outcome());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("id", "Music"));
        host.app.startService(expand(null));
        host.run();
        assertEquals("PLAYLIST_EXPANDED", outcome());
        assertEquals(PlaylistStatus.EXPANDED, status());
        // With a null filename nothing is saved, so the app's files directory stays empty.
        assertEquals(0, host.app.fileList().length);
    }

    @Test
    public void loadTellsStaleNotFoundDamagedAndNoFilenameApart() throws Exception {
        savePlaylistFile("old.json");
        // Ages the file by two days so that a hand-built ACTION_LOAD intent reports it as STALE.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            // Truncated JSON, so that the load ends in ERROR_LOADING rather than NOT_FOUND.
            out.write("{\"id\":".getBytes());
        }
        String[] files = {"old.json", "none.json", "bad.json"};
        PlaylistStatus[] expected = {PlaylistStatus.STALE, PlaylistStatus.NOT_FOUND, PlaylistStatus.ERROR_LOADING};
        // Loads one file per run. Each load sends exactly one broadcast, which is why
        // broadcasts.get(i) holds the status for files[i]; for example, none.json at index 1 is
        // expected to report NOT_FOUND.
        for (int i = 0; i < files.length; i++) {
            Intent load = new Intent(AudioplayerPlaylistManager.ACTION_LOAD, null, host.app, AudioplayerPlaylistManager.class);
            host.app.startService(load.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, files[i]));
            host.run();
            assertEquals("PLAYLIST_NOT_LOADED", outcome());
            assertEquals(expected[i].name(), broadcasts.get(i).getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
        }
        // None of the three failed loads sets a current playlist.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
        // With no age limit the old file loads
        host.app.startService(AudioplayerPlaylistManager.buildLoadIntent(host.app, "old.json"));
        // Both starts are queued before one run, so they are delivered in order: old.json loads
        // first, then the empty name fails. The failure leaves the loaded playlist in place, which
        // is why the id is saved while the last outcome is ERROR.
        host.app.startService(AudioplayerPlaylistManager.buildLoadIntent(host.app, ""));
        host.run();
        assertEquals("saved", AudioplayerPlaylistManager.getCurrentPlaylist().id);
        assertEquals("ERROR", outcome());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void savesTheCurrentPlaylistAndRefusesToSaveNone() throws Exception {
        // The same intent is started twice; only the current playlist set in between changes the
        // outcome.
        Intent save = new Intent(AudioplayerPlaylistManager.ACTION_SAVE, null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "p.json");
        host.app.startService(save);
        host.run();
        assertEquals("ERROR", outcome());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("id", "Music"));
        host.app.startService(save);
        host.run();
        assertEquals("PLAYLIST_SAVED", outcome());
        assertTrue(host.app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void cancelStopsTheExpandThatFollows() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("id", "Music"));
        // CANCEL is started before EXPAND and both are queued before run, so the service sees the
        // cancel first. The expand then ends as CANCELLED_EXPANDING without writing p.json.
        host.app.startService(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL, null, host.app, AudioplayerPlaylistManager.class));
        host.app.startService(expand("p.json"));
        host.run();
        assertEquals("ERROR", outcome());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(host.app.getFileStreamPath("p.json").exists());

        // Repeats the check on a numbered manager, whose playlist is set through setLoadedPlaylist
        // and whose extras use their own prefix.
        Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.setLoadedPlaylist(new Playlist("id", "Music"));
        String prefix = Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.getActionPrefix();
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.class));
        host.app.startService(expandIntent(host.app, Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.class, prefix,
                "com.example.classicalmusicoffline.PlaylistManager.extra.", null));
        // Cleared so that only the broadcasts from this second cancel and expand are counted;
        // exactly one is expected.
        broadcasts.clear();
        host.run();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelledExpanderStopsAddingTracks() {
        // Exercises the expander directly: a new one is pending, and after cancel, expanding
        // one-row arrays adds no track and leaves it cancelled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Music");
        assertTrue(expander.isPending());
        expander.cancel();
        String[] row = {"a"};
        assertEquals(0, expander.expand(row, row, row, row).build().tracks.size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void theNumberedManagersExpandSaveAndLoadTheSameWay() throws Exception {
        Audioplayer_1609474857_00b5dc5584_PlaylistManager.setCurrentPlaylist(new Playlist("first", "Music"));
        // Both managers get an expand-and-save request in the same run. outcome reads only the
        // last broadcast, so it is the load assertions below that show both files were written.
        host.app.startService(expandIntent(host.app, Audioplayer_1609474857_00b5dc5584_PlaylistManager.class,
                Audioplayer_1609474857_00b5dc5584_PlaylistManager.getActionPrefix(),
                Audioplayer_1609474857_00b5dc5584_PlaylistManager.BROADCAST_INTENT_EXTRA_PREFIX, "first.json"));
        Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.setLoadedPlaylist(new Playlist("second", "Music"));
        host.app.startService(expandIntent(host.app, Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.class,
                Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.getActionPrefix(),
                "com.example.classicalmusicoffline.PlaylistManager.extra.", "second.json"));
        host.run();
        assertEquals("PLAYLIST_SAVED", outcome());

        // Both are cleared so the loads below are the only way the playlists come back; each
        // manager keeps its own current playlist and its own status.
        Audioplayer_1609474857_00b5dc5584_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.setLoadedPlaylist(null);
        host.app.startService(Audioplayer_1609474857_00b5dc5584_PlaylistManager.createLoadIntent(host.app, "first.json"));
        host.app.startService(Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.createLoadIntent(host.app, "second.json"));
        host.run();
        int count = host.app.getResources().getStringArray(R.array.track_files).length;
        assertEquals(count, Audioplayer_1609474857_00b5dc5584_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals("second", Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.getLoadedPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609474857_00b5dc5584_PlaylistManager.readStatus(host.app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.readStatus(host.app));
    }
}
