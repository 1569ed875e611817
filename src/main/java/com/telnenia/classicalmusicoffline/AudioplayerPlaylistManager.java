/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome as a local broadcast. LOAD reads a named playlist file through a
 * PlaylistLoader and rejects it if it is older than the allowed age. EXPAND builds a larger
 * playlist from the static currentPlaylist plus four string-array resources, then saves it if
 * asked. SAVE writes currentPlaylist. That static field is the state the actions share: a
 * successful load or expand replaces it, and expand and save read it, so they need a prior load or
 * setCurrentPlaylist. Each status change is also persisted to SharedPreferences, where other
 * components query it through readStatus. CANCEL arrives through onStartCommand on the main thread
 * and flags the loader and expander that the worker thread checks.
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

public class AudioplayerPlaylistManager
		extends IntentService {

	/**
	 * Loader for the LOAD or SAVE in progress; volatile because onStartCommand and onDestroy
	 * change its state from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander created by the latest EXPAND, cancelled from the main thread in the same way.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist most recently loaded or expanded
	private static Playlist currentPlaylist;

	public AudioplayerPlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audioplayer_1609474236_f92ca881da_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once here because every broadcast path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
	 * CANCEL takes effect while an earlier intent is still running on the worker thread. The
	 * CANCEL intent is still passed on to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader is cancelled only when status is not SAVING, so a save that is writing is allowed
	 * to continue.
	 */
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isActive() || loader.isPaused())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; zero or a negative value turns off the age
				// check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				// A null or empty filename ends with ERROR_LOADING before any loader is created.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// We can stop if the remote side told us in the meantime to
				// stop loading
				if (cancelled || 
						(loader != null && loader.isCancelled())
						|| ((this.expander != null) && this.expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist that gets this far leaves status as STALE, NOT_FOUND or
				// ERROR_LOADING, because a cancelled loader is caught by the check above.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so a setCurrentPlaylist call during the expansion
				// does not change which playlist is expanded.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String plId = originalPlaylist.id;
					// Missing resource IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an invalid ID, so callers must supply all
					// four.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// We can only save if we have a filename
					final boolean saveNecessary = ((filename != null) && (!"".equals(filename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

					// We can stop if the remote side told us in the meantime to
					// stop expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the original's id and folder and gets its
							// tracks, artist, album and genre before expand receives the four
							// arrays.
							this.expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.folder);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeCodes = resources
										.getStringArray(trackTypesResId);

								this.expander.tracks = originalPlaylist.tracks;
								this.expander.artist = originalPlaylist.artist;
								this.expander.album = originalPlaylist.album;
								this.expander.genre = originalPlaylist.genre;
								playlist = this.expander.expand(files, titles,
										descriptions, trackTypeCodes).build();
							}

						}
					}

					// Or we can stop immediately after expanding, if the expander
					// has been cancelled
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast goes
						// out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so listeners see that
						// first and then PLAYLIST_SAVED or ERROR, while status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveNecessary) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null or the filename is empty, savePlaylist ends with
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation will be actioned in the onStartCommand
				// method,
				// which is called before us.
			}
		}
	}

	/**
	 * Status is SAVING while loader.save runs, which keeps onDestroy from cancelling the loader.
	 * Only IOException is caught; both it and invalid input fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			// We have a known playlist and filename
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If it was going well, we would have returned
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null on every failure and leaves the reason in status. Example: with the default
	 * one-day limit, a file last modified 25 hours before now gives age 90,000,000 ms, which is
	 * over 86,400,000, so it becomes STALE and is never read. A timestamp after now gives a
	 * negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before load, so the time spent loading does not count toward the
			// file's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} else {
				final long age = (now - loader.lastModified);
				if ((maxAgeMillisecs > 0)
						&& ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			// This playlist was never saved
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (final IOException e) {
			// Unable to read this playlist file, returning no data;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	/**
	 * Sets the field and the stored copy together; commit writes synchronously, so readStatus sees
	 * the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences config = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (config != null) {
			SharedPreferences.Editor ed = config.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Static, so the playlist is shared across service instances and outlives a single start of
	 * the service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return CLASS_ACTION_PREFIX;
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences config = wrapper.getSharedPreferences(CLASS_NAME,
				MODE_PRIVATE);
		if ((config != null) && (config.contains(STATUS))) {
			status = Enum.valueOf(PlaylistStatus.class,
					config.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the stored status, so it works from any component without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Names the SharedPreferences file and, with a dot added, prefixes every action and broadcast
	 * name.
	 */
	private static final String CLASS_NAME = "com.telnenia.classicalmusicoffline.Audioplayer_1609474236_f92ca881da.PlaylistManager";
	private static final String CLASS_ACTION_PREFIX = CLASS_NAME + ".";
	// Extras use a shorter prefix than actions and preferences
	private static final String EXTRA_CLASS_NAME = "com.telnenia.classicalmusicoffline.PlaylistManager";
	/**
	 * Serves as the preferences key and as the suffix of EXTRA_STATUS.
	 */
	private static final String STATUS = "STATUS";

	static final String ACTION_LOAD = CLASS_ACTION_PREFIX + "action.LOAD";

	static final String ACTION_SAVE = CLASS_ACTION_PREFIX + "action.SAVE";

	static final String ACTION_EXPAND = CLASS_ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_CANCEL = CLASS_ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = EXTRA_CLASS_NAME + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_CLASS_NAME
			+ ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_CLASS_NAME
			+ ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_CLASS_NAME
			+ ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_CLASS_NAME
			+ ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_CLASS_NAME
			+ ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_CLASS_NAME
			+ ".extra.MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS = EXTRA_CLASS_NAME + ".extra." + STATUS;
	static final String EXTRA_PLAYLIST_ID = EXTRA_CLASS_NAME
			+ ".extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = CLASS_ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = CLASS_ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = CLASS_ACTION_PREFIX
			+ "broadcast.ERROR";

	// Builds the LOAD intent; a max age of 0 turns off the staleness check
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(
				AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

}
