/*
 * Loads, expands and saves playlists on the service's single worker thread, one queued intent at a
 * time, and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus in two places: the volatile status field, and a private SharedPreferences file
 * that activities and receivers read through readStatus and the isLoading, isSaving and
 * isExpanding helpers. The static currentPlaylist is the shared state. A successful load or
 * expansion replaces it, expansion reads it as its input, and a save writes it out. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader and expander
 * the worker is using; onHandleIntent checks those flags after each step.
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

public class Audioplayer_1609474857_00b5dc5584_PlaylistManager
        extends IntentService {

    /**
     * PREFIX begins both the broadcast actions and the command actions, and getActionPrefix
     * returns it so callers can match them.
     */
    private static final String PREFIX =
            "com.telnenia.classicalmusicoffline.Audioplayer_1609474857_00b5dc5584.PlaylistManager.";

    /**
     * Each command ends in one of these broadcasts, sent through LocalBroadcastManager, so only
     * receivers registered in this app's process get them.
     */
    public static final String BROADCAST_INTENT_ACTION_PREFIX =
            PREFIX + "broadcast.";
    /**
     * This is the same string as EXTRA_PREFIX below, so BROADCAST_INTENT_EXTRA_FILENAME and
     * EXTRA_FILENAME are equal keys.
     */
    public static final String BROADCAST_INTENT_EXTRA_PREFIX =
            "com.telnenia.classicalmusicoffline.PlaylistManager.extra.";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_LOADED =
            BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_SAVED =
            BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_INTENT_ACTION_ERROR =
            BROADCAST_INTENT_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_INTENT_EXTRA_FILENAME =
            BROADCAST_INTENT_EXTRA_PREFIX + "FILENAME";
    public static final String BROADCAST_INTENT_EXTRA_PLAYLIST_ID =
            BROADCAST_INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, such as "NOT_FOUND", on NOT_LOADED and ERROR broadcasts.
     */
    public static final String BROADCAST_INTENT_EXTRA_STATUS =
            BROADCAST_INTENT_EXTRA_PREFIX + "STATUS";

    /**
     * Command actions are dispatched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String EXTRA_PREFIX = "com.telnenia.classicalmusicoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 turns off the staleness check; when the extra is absent, onHandleIntent uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The last status is stored here under the key STATUS, so it outlives the service instance and
     * can be read without binding.
     */
    private static final String PLAYLIST_MANAGER_SETTINGS_PREFS_FILE =
            "com.telnenia.classicalmusicoffline.Audioplayer_1609474857_00b5dc5584.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. It is set by a successful load or expansion and by setCurrentPlaylist, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset in this class, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1609474857_00b5dc5584_PlaylistManager() {
        super("Audioplayer_1609474857_00b5dc5584_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Load the specified playlist into memory, whatever its age
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609474857_00b5dc5584_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a load started from this
        // intent never ends STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when load() finishes neither cancelled nor failed and the file
     * passes the age check. Otherwise it returns null, with status STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Load a playlist from specified file and return it
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time of attempt to load playlist
                final long attemptToLoadTime = System.currentTimeMillis();

                // The loader is stored in the field rather than a local, so a cancel arriving
                // through onStartCommand can mark it while load() runs.
                loader.load(this, filename);

                // If load() ends cancelled without throwing, no status is set here, and the caller
                // reports the cancel; if it ends failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check whether it's too old
                    long age = attemptToLoadTime - loader.lastModified;
                    // Example: an attempt at 1,000,000 ms on a file modified at 900,000 ms gives
                    // an age of 100,000 ms, which is fresh under a one-day limit of 86,400,000. A
                    // negative age, meaning a modification time in the future, also counts as
                    // stale.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only after the age check, so a stale file is never
                    // parsed.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent makes it current
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The following static convenience methods can be called
     * from activities or receivers
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key was never written. Otherwise valueOf turns the stored name
        // back into the enum; that value may come from an earlier run.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // Read the status of the playlist manager
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                retval = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that expand and save act on. The next successful load or expansion
     * overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Set a specified playlist to serve as current playlist
        Audioplayer_1609474857_00b5dc5584_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
        // error broadcast carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to the specified file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return skips the error path below, so that path is reached only through the
                // catch.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The rest of the methods can be called only from methods
     * that run on a worker thread
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and the NOT_LOADED broadcast, and the stored copy feeds
        // readStatus. Callers set the status before broadcasting so receivers that query it see
        // the new state.
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String statusProperty,
                            final PlaylistStatus statusValue) {
        // Save the status of the playlist manager
        SharedPreferences settings =
                getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusProperty, statusValue.name());
                // commit() writes synchronously, blocking the worker thread, so the status is
                // stored before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,
                                String playlistId) {
        // The STATUS extra is taken from the current status field, so callers must call setStatus
        // first.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both isLoading and isSaving return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast in this class goes through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running load and expansion, but let a save finish
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a paused or active loader is marked; a loader that has already finished keeps
            // its state.
            if (loader.isPaused() || loader.isActive()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on one worker thread, so loads,
        // expansions and saves never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the specified playlist
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks to see whether load was cancelled
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast outcome of attempt to load playlist
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                Audioplayer_1609474857_00b5dc5584_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist and set the result as the new
                // current playlist
                final Playlist playlistToExpand = currentPlaylist;
                Playlist playlist = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;

                    // Each id selects a string-array resource whose contents are passed to
                    // expand().
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename blocks the save.
                    boolean saveAfterExpanding =
                            filename != null && !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier in this instance stops the expansion here, before
                    // any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field so onStartCommand or
                                // onDestroy can call cancel() while expand() runs. Tracks, artist,
                                // album and genre are copied from the source playlist before
                                // expanding.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.tracks = playlistToExpand.tracks;
                                    expander.artist = playlistToExpand.artist;
                                    expander.album = playlistToExpand.album;
                                    expander.genre = playlistToExpand.genre;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is dropped and currentPlaylist is kept.
                    if (expander != null && expander.isCancelled()) {
                        // The expansion was cancelled while it was running
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers and a following save see it.
                            Audioplayer_1609474857_00b5dc5584_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on from EXPANDED through SAVING to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever currentPlaylist holds when the intent is reached, such as
                // the result of an expansion queued ahead of it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // A cancel request takes effect at once instead of waiting
        // in the work queue
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag and the marks on the loader and expander reach whichever job the worker
                // thread is running now.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service, so onDestroy runs.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
