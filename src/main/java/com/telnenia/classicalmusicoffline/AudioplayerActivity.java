/*
 * Shows the playlist's tracks with each one's cache status, and turns taps into calls on the bound
 * AudioCacheApi or PLAY intents for AudioService. onCreate registers local receivers for playlist
 * and cache-status broadcasts, starts and binds the cache service, and asks the playlist manager
 * to load the saved playlist. If no playlist is saved, one is built from resource arrays, expanded
 * and saved. Track details come from an asynchronous TrackRequest; handleTrackResult moves its
 * result onto the UI thread, where dialog 2 or an error is shown. onPause asks the cache service
 * to save the cache if it changed.
 */
package com.telnenia.classicalmusicoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the playlist's tracks with their cache status. Tap a track to play it when it is
 * downloaded, to cancel its download when queued or downloading, else to download and play it.
 * Long-press a track for its details.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Also the name AudioService uses to find the cache map, so both must stay the same.
     */
    static final String CACHE_FILENAME = "audio.cache";
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "classical";

    // The detail dialog (2): prepareTrackDetail clears these, applyTrackDetail builds its text
    String detailTitle = "";
    String detailArtist = "";
    String detailAlbum = "";
    String detailGenre = "";
    String detailNote = "";
    String detailDescription = "";
    boolean showingTrackDetail;
    String errorMessage;
    private String detailText = "";

    /**
     * A copy of the playlist's tracks in the same order, because a row position is passed to
     * AudioService as an index into its own playlist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private AudioCacheApi cacheApi;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast is unchecked, so the service must hand back a ServiceBinder whose service
            // implements AudioCacheApi.
            cacheApi = ((ServiceBinder<AudioCacheApi>) service).getService();
            // Chooses the cache file before any other call that reads statuses.
            cacheApi.setCurrentCache(CACHE_FILENAME);
            // Rows are blank until now, because onBindViewHolder shows no status while cacheApi is
            // null.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here until the next connection, taps are ignored and statuses are shown blank.
            cacheApi = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: a new one is built from the resource arrays and saved after
                // expanding. The EXPANDED broadcast that follows takes the else branch and fills
                // the list.
                AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, Environment.DIRECTORY_MUSIC));
                Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
                        AudioplayerActivity.this, AudioplayerPlaylistManager.class);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // Reached for LOADED and EXPANDED alike, so the list always shows the current
                // playlist, replaced in full.
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any single status change redraws every row.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Adds the default category so that broadcasts carrying CATEGORY_DEFAULT, as
        // FileDownloader.resultOf builds them, still match.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Sent after both receivers are registered, so the playlist result cannot arrive unheard.
        startService(AudioplayerPlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class);
        // Runs on every pause; the flag lets the service skip the write when nothing changed.
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        startService(save);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations and the binding made in onCreate. The service keeps running
        // because it was also started.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void prepareTrackDetail() {
        detailTitle = "";
        detailArtist = "";
        detailAlbum = "";
        detailGenre = "";
        detailNote = "";
        detailDescription = "";
        detailText = "";
    }

    /**
     * Dialog 2's text: the non-empty details, a line each.
     */
    void applyTrackDetail() {
        StringBuilder text = new StringBuilder();
        // The title is not part of the text, since dialog 2 uses it as its title. With only the
        // artist A and the genre G set, the text is A, then a line break, then G.
        for (String detail : new String[] {detailArtist, detailAlbum, detailGenre, detailNote, detailDescription}) {
            if (detail != null && detail.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(detail);
            }
        }
        detailText = text.toString();
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it with the current details.
     */
    void refreshTrackDetail() {
        // onCreateDialog runs only the first time a dialog id is shown. Without this, dialog 2
        // would keep its first text.
        removeDialog(2);
    }

    /**
     * Each branch goes through runOnUiThread, so this can be called from any thread. A null result
     * shows the unable-to-get-info task, a result without trackInfo shows the dialog from the item
     * alone, and otherwise TrackInfoCallback receives the info.
     */
    void handleTrackResult(final AudioItem item, final TrackResult result) {
        if (result == null) {
            runOnUiThread(new UnableToGetTrackInfoTask(this));
        } else if (result.trackInfo == null) {
            runOnUiThread(new ShowTrackDialogTask(this, item));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(AudioplayerActivity.this, item).onTrackInfo(result.trackInfo);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Title and text are read only when the dialog is created, which is why
            // refreshTrackDetail removes it first.
            return new AlertDialog.Builder(this).setTitle(detailTitle).setMessage(detailText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private Intent playIntent(int position) {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        // An index, not a URL: AudioService looks it up in its static playlist, which must have
        // the same order as tracks.
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        return play;
    }

    private void onTrackClick(int position) {
        String uri = tracks.get(position).path;
        CacheItem.CacheItemStatus status = cacheApi.getCacheItem(uri).status;
        // Checked before the status, so a downloaded track plays whatever status it has.
        if (cacheApi.isDownloaded(uri)) {
            startService(playIntent(position));
        } else if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            cacheApi.cancelDownload(uri);
        } else {
            // The request code is the position, because PendingIntents that differ only in extras
            // are treated as the same one. With a single code, every track would share one intent,
            // and FLAG_UPDATE_CURRENT would leave the last track's index in it.
            cacheApi.download(uri, false, true,
                    PendingIntent.getService(this, position, playIntent(position), PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void onTrackLongClick(int position) {
        AudioItem item = tracks.get(position);
        // Details are read from the cached file when there is one, else from the URL.
        String source = cacheApi.isDownloaded(item.path) ? cacheApi.getFilePath(item.path) : item.path;
        // Dialog 3, the indeterminate progress dialog, is up while the request runs.
        showDialog(3);
        new TrackRequest(source, new TrackLoadCallback(this, item)).execute();
    }

    private class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before the cache service connects do nothing.
                    if (cacheApi != null) {
                        onTrackClick(getAdapterPosition());
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (cacheApi != null) {
                        onTrackLongClick(getAdapterPosition());
                    }
                    // Returning true consumes the long press, so no tap follows it.
                    return true;
                }
            });
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The raw enum name, for example DOWNLOADING, is shown. An untracked uri shows READY,
            // the status of an empty item.
            holder.status.setText(cacheApi != null ? cacheApi.getCacheItem(item.path).status.name() : "");
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
