/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are handled at once in onStartCommand on the main thread by setting a flag
 * and cancelling the current loader or expander. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context. A successful load or expand replaces the
 * static loadedPlaylist, which later save and expand requests read, so those two need a prior
 * load, expand or setLoadedPlaylist call in the same process. Results go out as local broadcasts
 * carrying the filename, playlist id or status name, and AudioService is told directly of each
 * loaded or expanded playlist.
 */
package com.telnenia.classicalmusicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a background thread,
 * reporting the outcome through local broadcasts and a status kept in shared preferences.
 */
public class Audioplayer_1609473027_a22e9cb7c5_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.example.classicalmusicoffline.Audioplayer_1609473027_a22e9cb7c5.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.example.classicalmusicoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.classicalmusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.classicalmusicoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.example.classicalmusicoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.classicalmusicoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.classicalmusicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.classicalmusicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.classicalmusicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.example.classicalmusicoffline.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX =
            "com.example.classicalmusicoffline.Audioplayer_1609473027_a22e9cb7c5.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Status is persisted in its own private preferences file under a single key, so readStatus
     * can answer without a running service instance.
     */
    private static final String STATUS_PREF_FILE =
            "com.example.classicalmusicoffline.Audioplayer_1609473027_a22e9cb7c5.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static, so the playlist carries from one request to the next and across service instances
     * within the process; the LOAD and EXPAND branches set it, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only a cancel request sets it, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; a new instance starts at UNKNOWN even when the
     * preferences hold an older value, and broadcastError reads this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander of the current request, volatile so onStartCommand and onDestroy on
     * the main thread see the same objects the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audioplayer_1609473027_a22e9cb7c5_PlaylistManager() {
        super("Audioplayer_1609473027_a22e9cb7c5_PlaylistManager");
    }

    /**
     * Helper method to create a load request intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service with ACTION_LOAD and no data URI; starting it
        // queues a load.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1609473027_a22e9cb7c5_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * Attempts to load the Playlist from file and return the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // newStatus collects any outcome other than success so it is written once after the try;
        // success sets FRESH directly.
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        // The new loader replaces the field before load starts, so a cancel arriving during the
        // load marks this loader.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load, so age is measured from the start of the request.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // On cancel newStatus stays null and the caller reports the cancel; a failure is
                // ERROR_LOADING. Either way null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    long age = now - playlistLoader.lastModified;

                    // Example with a one-day limit of 86,400,000 ms: a file modified two days
                    // earlier gives age 172,800,000, above the limit, so the status is STALE and
                    // null is returned; a lastModified later than now gives a negative age, also
                    // STALE. A limit of 0 or less skips the check.
                    if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                        newStatus = PlaylistStatus.STALE;

                    } else {
                        // Only a fresh or unchecked file is read; FRESH is stored and AudioService
                        // is told before the caller checks whether a cancel overrides the result.
                        playlist = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this catch must come first; a
                // missing file maps to NOT_FOUND and prints no stack trace.
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();

                newStatus = PlaylistStatus.ERROR_LOADING;

            }

            // Written only when an outcome was recorded; on cancel the status stays LOADING until
            // the caller sets CANCELLED_LOADING.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from saved shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Missing preferences or a missing key give UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);

        if ((pref != null) && pref.contains(STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not the exact name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));

        }

        return status;
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the currently loaded Playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Seeds the static playlist that SAVE and EXPAND requests then use.
        loadedPlaylist = playlist;
    }

    /**
     * Attempts to save the Playlist to file and take appropriate action
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or empty filename fails before touching storage; a SAVE request made
        // with no loaded playlist ends here with ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Wrapping the playlist in a new loader replaces the field, so a cancel during the
            // save targets this loader, while onDestroy leaves it alone as long as the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED is stored before the broadcast, so a receiver calling isSaving already
                    // sees the save as finished.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the preferences stay in step;
     * broadcastError copies the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status in shared preferences
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always sent, while filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts here and in isSaving; an expand request can also save its result when
        // asked to.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; the system calls onCreate before
        // onStartCommand, so onHandleIntent always finds it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so its file write can finish; a loader in an active
        // or paused state is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isActive() || playlistLoader.isPaused())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so observers see the request as
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                // createLoadIntent always supplies 0, which turns the age check off; the one-day
                // default applies only to intents built without that extra.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes precedence over any result: the service flag, the
                    // loader's state, or a cancelled expander kept from an earlier expand each
                    // turn the outcome into CANCELLED_LOADING, even after loadPlaylist stored
                    // FRESH.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver calling getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation carries the stored status, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, in the status extra so receivers can
                        // tell the cases apart.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on whatever loadedPlaylist holds at this moment; with none, the request
                // ends with ERROR_EXPANDING and an error broadcast without filename or id.
                final Playlist originalPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    // Kept so error broadcasts after the attempt can name the original playlist.
                    final String plId = originalPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // We can only save if we have a filename
                    boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the request before any
                    // resources are read, reporting the original playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The expander starts from the original id and folder, and is then
                            // given the original's tracks, artist, album and genre before expand
                            // and build run.
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.folder);

                            if (playlistExpander != null) {
                                // The four string arrays are read from app resources by the ids in
                                // the intent and passed to expand in the order files, titles,
                                // descriptions, track types.
                                files = resources.getStringArray(filesResId);

                                titles = resources.getStringArray(titlesResId);

                                descriptions = resources.getStringArray(descriptionsResId);

                                trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.tracks = originalPlaylist.tracks;
                                playlistExpander.artist = originalPlaylist.artist;
                                playlistExpander.album = originalPlaylist.album;
                                playlistExpander.genre = originalPlaylist.genre;

                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions,
                                        trackTypes)
                                        .build();

                            }
                        }
                    }

                    // A cancel during expand outranks a built result: the status becomes
                    // CANCELLED_EXPANDING and the expanded playlist is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, plId);

                    } else if (expandedPlaylist != null) {
                        // Order here: EXPANDED is stored, AudioService is told, loadedPlaylist is
                        // replaced, the broadcast goes out, and only then does an optional save
                        // run, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static loadedPlaylist, not a playlist carried in the intent; the
                // filename extra names the target file.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, action already dealt with by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, ahead of the worker queue, so a
        // cancel can reach a request the worker is still processing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();

                }

                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // still working; the cancel intent is still passed to super below and is a no-op
                // if onHandleIntent gets it.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent and returns the restart mode chosen by
        // IntentService.
        return super.onStartCommand(intent, flags, startId);
    }
}
