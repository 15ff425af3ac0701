/*
 * Holds at most one MediaPlayer at a time: prepare releases the old one and loads a new one, and
 * the other calls act on it only while prepared is true. The paused flag ties pause to resume,
 * while start works from any prepared state.
 */
package com.learn.touch.tools;

import android.media.MediaPlayer;

import com.learn.lib.util.AndroidUtils;

/**
 * Plays one audio file with pause and resume. The listener hears of the end of playback; a
 * PlaybackListener also hears when the file is prepared and of errors. Used by the album's voice
 * bar and by the canvas playback.
 */
public class AudioPlayer {

    public interface PlaybackListener extends MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    }

    private final MediaPlayer.OnCompletionListener listener;

    private MediaPlayer player;

    /**
     * True only between a successful prepare and release; every other method checks it before
     * touching player, which may be null.
     */
    private boolean prepared;

    /** Whether the last pause() paused a playing file. */
    private boolean paused;

    public AudioPlayer(MediaPlayer.OnCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the file without starting it. Returns false when it cannot be played.
     */
    public boolean prepare(String path) {
        // Releasing first means a new file never plays over an old one.
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(listener);
        // The prepared and error callbacks are only wired when the listener implements
        // PlaybackListener; a plain completion listener hears of completion only.
        if (listener instanceof PlaybackListener) {
            player.setOnPreparedListener((PlaybackListener) listener);
            player.setOnErrorListener((PlaybackListener) listener);
        }
        try {
            player.setDataSource(path);
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            AndroidUtils.debugPrint("AudioPlayer prepare failed: " + path + " " + e);
            // Frees the half-built player; prepared was never set, so the method returns false.
            release();
        }
        return prepared;
    }

    /**
     * Loads and starts the file. A file that cannot be played counts as played to its end, so the
     * listener still hears of completion.
     */
    public void play(String path) {
        if (prepare(path)) {
            player.start();
        } else if (listener != null) {
            // The listener gets a null MediaPlayer here, so it must not rely on its argument.
            listener.onCompletion(null);
        }
    }

    public void pause() {
        // Set only when playback was actually running, e.g. pausing after the file has finished
        // leaves paused false, and a later resume does nothing.
        paused = prepared && player.isPlaying();
        if (paused) {
            player.pause();
        }
    }

    /** Restarts the file only when the last pause() paused it. */
    public void resume() {
        if (prepared && paused) {
            start();
        }
    }

    /** Starts the prepared file, or goes on where it was paused. */
    public void start() {
        // Clearing paused means a resume after this explicit start does nothing.
        paused = false;
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        // When not prepared, position and duration read as 0 instead of touching a released
        // player.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public void release() {
        // Cleared before the player is released, so the prepared checks stop using it at once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
