/*
 * Robolectric tests of AudioplayerActivity's track list: the shipped playlist built from
 * resources, a saved playlist loaded from file, tap to download and play, tap to cancel, and long
 * press to show tags. Host answers the cache service binding and a TestServer supplies the audio.
 * Each test starts the activity and lets host.run finish its queued work. It then lays out the
 * RecyclerView by hand to read the text of its rows.
 */
package com.telnenia.classicalmusicoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Host host;
    private TestServer server;
    private AudioplayerActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // serveCacheBinding makes the host answer the activity's binding to the cache service.
        host = new Host().serveCacheBinding();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume; host.run then finishes the
        // playlist work it began.
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        list = activity.findViewById(R.id.track_list);
        host.run();
    }

    /** A saved playlist of two tracks on the test server: the first fast, the second slow. */
    private void startWithSavedPlaylist() throws Exception {
        Playlist playlist = new Playlist("saved", "Music");
        playlist.tracks.add(new AudioItem("Fast", "First track", server.url("/fast.ogg"), "1"));
        playlist.tracks.add(new AudioItem("Slow", "Second track", server.url("/slow/slow.ogg"), "1"));
        // Written with PlaylistLoader.save under the activity's playlist file name, so start loads
        // these two tracks instead of the shipped ones.
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
        start();
    }

    private View row(int position) {
        // Robolectric does no layout by itself, so the list is measured and laid out at 480x800
        // before its children can be read; child index matches position because the list starts at
        // the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheShippedTracksAfterExpanding() throws Exception {
        start();
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        // One row per entry of the track_titles array, and finishing the expansion stores SAVED as
        // the playlist status.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], text(row(0), R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    public void showsASavedPlaylistAfterLoading() throws Exception {
        startWithSavedPlaylist();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Slow", text(row(1), R.id.track_title));
        assertEquals("Second track", text(row(1), R.id.track_description));
        // A track that has not been downloaded shows READY.
        assertEquals("READY", text(row(1), R.id.track_status));
    }

    @Test
    public void tapDownloadsAndPlaysThenPlaysTheDownloadedFile() throws Exception {
        startWithSavedPlaylist();
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioplayerActivity.CACHE_FILENAME);
        // The player is fed the temporary path the cache map gives this URL; registering media
        // info there lets ShadowMediaPlayer prepare and start it.
        String path = cache.getTempPath(server.url("/fast.ogg"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // First tap: the track downloads, then the autoplay starts AudioService on the new file.
        row(0).performClick();
        host.run();
        assertEquals("DOWNLOADED", text(row(0), R.id.track_status));
        AudioService service = host.service(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());

        // A second tap on a downloaded row sends ACTION_PLAY as the first started intent, with no
        // new download.
        row(0).performClick();
        List<Intent> started = host.run();
        assertEquals(AudioService.ACTION_PLAY, started.get(0).getAction());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void tapOnADownloadingTrackCancelsIt() throws Exception {
        startWithSavedPlaylist();
        row(1).performClick();
        // Only the main looper is idled, so the download is queued but not run, and the row shows
        // QUEUED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QUEUED", text(row(1), R.id.track_status));
        // A second tap on a queued row cancels it; the slow response is released only afterwards,
        // so the cancel comes first.
        row(1).performClick();
        host.deliver(new ArrayList<>());
        server.release.countDown();
        host.run();
        assertEquals("CANCELLED", text(row(1), R.id.track_status));
    }

    /**
     * Dialog 3 shows while the tags are read and is removed once host.run delivers the result; the
     * test then returns the latest dialog.
     */
    private Dialog longPress(int position) throws Exception {
        row(position).performLongClick();
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.run();
        assertNull(shadowOf(activity).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressShowsTheTrackTags() throws Exception {
        startWithSavedPlaylist();
        String uri = server.url("/fast.ogg");
        // HAS_AUDIO must be set or TrackRequest reports code -3; the album is left unset here.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Satie");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_GENRE, "Classical");
        AlertDialog dialog = (AlertDialog) longPress(0);
        assertEquals("Fast", shadowOf(dialog).getTitle().toString());
        // Artist, genre and description appear on separate lines, and the missing album adds no
        // line.
        assertEquals("Satie\nClassical\nFirst track", shadowOf(dialog).getMessage().toString());

        // Without tags only the title and description show
        ShadowMediaMetadataRetriever.addMetadata(server.url("/slow/slow.ogg"), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        dialog = (AlertDialog) longPress(1);
        assertEquals("Slow", shadowOf(dialog).getTitle().toString());
        assertEquals("Second track", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void longPressOnATrackWithNoAudioShowsAToast() throws Exception {
        startWithSavedPlaylist();
        // No metadata is registered for this URL, so HAS_AUDIO is null and TrackRequest reports no
        // audio; the result is a toast instead of a tag dialog.
        longPress(0);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
