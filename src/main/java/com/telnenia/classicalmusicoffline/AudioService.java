/*
 * Runs a single MediaPlayer for the app. Each PLAY intent looks up its track index in the static
 * playlist that the playlist manager's callbacks last set, releases any current player and starts
 * a new one. It plays the cached file when the map registered under the activity's CACHE_FILENAME
 * marks the URL as downloaded, else it plays the URL. The service is started and never bound.
 */
package com.telnenia.classicalmusicoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track of the playlist that the PlaylistManager last loaded or expanded: from the cached
 * file when the activity's cache has it downloaded, else from its URL. A new PLAY replaces the
 * track playing.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.telnenia.classicalmusicoffline.AudioService.action.PLAY";
    static final String EXTRA_TRACK_INDEX = "com.telnenia.classicalmusicoffline.extra.TRACK_INDEX";

    /**
     * Static and volatile, so a playlist set from another thread is seen by the next PLAY.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // The default -1 fails the bounds check below, so a PLAY without an index does
            // nothing.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            Playlist current = playlist;
            if (current != null && index >= 0 && index < current.tracks.size()) {
                play(current.tracks.get(index));
            }
        }
        // After being killed, the service is not restarted just to receive a null intent.
        return START_NOT_STICKY;
    }

    private void play(AudioItem item) {
        // Releasing first keeps at most one player alive, so a new PLAY stops the track already
        // playing.
        release();
        String source = item.path;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioplayerActivity.CACHE_FILENAME);
        // If the cache map is not registered yet, the URL is played even when a file exists.
        if (cacheMap != null && cacheMap.isDownloaded(item.path)) {
            source = cacheMap.getFilePath(item.path);
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts only once the asynchronous prepare is complete.
                mediaPlayer.start();
            }
        });
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
