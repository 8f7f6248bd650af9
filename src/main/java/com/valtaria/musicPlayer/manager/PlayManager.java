/*
 * Wraps a single MediaPlayer in a process-wide singleton that tracks its own state code, and each
 * control method checks that code before touching the player. dispatch loads a track and prepares
 * it asynchronously. The player listeners move the state on prepare, completion and error, while
 * startPlay, pause, resume and stop act only from the states they list. Each state change is
 * posted to the main-thread handler together with the song current at that moment. While started,
 * a tick that reposts itself reports position and duration. release drops the player, and the next
 * dispatch builds a new one.
 */
package com.valtaria.musicPlayer.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.valtaria.musicPlayer.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The one player the screens share. States reach the registered callbacks on the main thread,
 * always posted, so a screen that registers right after dispatch still sees 3 (prepared):
 * -1 error, 1 initialised, 2 waiting, 3 prepared, 4 started, 5 paused, 6 stopped, 7 completed,
 * 8 released. While playing, the progress callbacks get the position every 500 ms.
 */
public class PlayManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "PlayManager";
    /**
     * These numbers are the codes callbacks receive; they are defined here, not taken from
     * MediaPlayer.
     */
    private static final int STATE_ERROR = -1, STATE_INITIALIZED = 1, STATE_WAITING = 2, STATE_PREPARED = 3,
            STATE_STARTED = 4, STATE_PAUSED = 5, STATE_STOPPED = 6, STATE_COMPLETED = 7, STATE_RELEASED = 8;
    private static final int PROGRESS_INTERVAL = 500;

    private static PlayManager sInstance;

    private final Handler mHandler;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final List<ProgressCallback> mProgressCallbacks = new ArrayList<>();
    private MediaPlayer mMediaPlayer;
    private Song mSong;
    /**
     * Starts as released, so no control call reaches the player before the first dispatch creates
     * it.
     */
    private int mState = STATE_RELEASED;
    /**
     * True only after pause(); dispatch and startPlay clear it, so a user pause can be told apart
     * from a stop or a completion.
     */
    private boolean mPausedByUser;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            // The tick ends itself once the state leaves started, so pause, stop, completion,
            // error or release stop the updates without removing it, and it never touches the
            // nulled player after release.
            if (mState == STATE_STARTED) {
                int position = mMediaPlayer.getCurrentPosition();
                int duration = mMediaPlayer.getDuration();
                // Iterates over a copy so a callback may unregister itself inside onProgress.
                for (ProgressCallback callback : new ArrayList<>(mProgressCallbacks)) {
                    callback.onProgress(position, duration);
                }
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private PlayManager(Context context) {
        // The context only supplies the main looper and is not stored; the first caller's context
        // decides it.
        mHandler = new Handler(context.getMainLooper());
    }

    public static synchronized PlayManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Loads a local path or an http URL and prepares it; the caller starts it on state 3. The
     * current song, paused, goes on from where it stopped instead (state 4).
     */
    public void dispatch(Song song, String tag) {
        Log.d(TAG, tag + " dispatch " + song.getPath());
        // The same path while paused resumes instead of reloading; mSong is non-null here because
        // the paused state is reached only after a dispatch.
        if (mState == STATE_PAUSED && mSong.getPath().equals(song.getPath())) {
            resume();
            return;
        }
        // The listeners are attached once per player instance; later dispatches reuse it after
        // reset(), which returns it to idle so setDataSource is allowed again.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } else {
            mMediaPlayer.reset();
        }
        // Set before loading so the error state posted for a bad path carries this song.
        mSong = song;
        mPausedByUser = false;
        try {
            mMediaPlayer.setDataSource(song.getPath());
        } catch (Exception e) {
            Log.d(TAG, "cannot load " + song.getPath(), e);
            changeState(STATE_ERROR);
            return;
        }
        changeState(STATE_INITIALIZED);
        // prepareAsync returns at once; the prepared state arrives later through onPrepared.
        mMediaPlayer.prepareAsync();
        changeState(STATE_WAITING);
    }

    public void startPlay() {
        // Completed is allowed so a finished track plays again from the start; paused continues
        // from its position; stopped is refused because it would need a new prepare, which only
        // dispatch does.
        if (mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED
                || mState == STATE_COMPLETED) {
            mPausedByUser = false;
            mMediaPlayer.start();
            changeState(STATE_STARTED);
            // Removing the tick first keeps a single chain running when start is called while
            // already started.
            mHandler.removeCallbacks(mProgressTick);
            mHandler.post(mProgressTick);
        }
    }

    public void pause() {
        if (mState == STATE_STARTED) {
            mMediaPlayer.pause();
            mPausedByUser = true;
            changeState(STATE_PAUSED);
        }
    }

    public void resume() {
        if (mState == STATE_PAUSED) {
            startPlay();
        }
    }

    public void stop() {
        if (mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED
                || mState == STATE_COMPLETED) {
            mMediaPlayer.stop();
            changeState(STATE_STOPPED);
        }
    }

    /** Frees the player; the next dispatch makes a new one. */
    public void release() {
        // Only a live player is released, so a second call posts nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            changeState(STATE_RELEASED);
            // onShutdown is posted after the released state on the same handler, so callbacks see
            // state 8 before it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : new ArrayList<>(mCallbacks)) {
                        callback.onShutdown();
                    }
                }
            });
        }
    }

    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    public boolean isPausedByUser() {
        return mPausedByUser;
    }

    public boolean isReleased() {
        // Checks the player object, not the state, so it is true before the first dispatch as well
        // as after release.
        return mMediaPlayer == null;
    }

    /** The length in ms once prepared, else 0. */
    public int getDuration() {
        // These are the states in which the player holds prepared media; error, initialised,
        // waiting and released return 0 without touching it.
        if (mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED
                || mState == STATE_STOPPED || mState == STATE_COMPLETED) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public void registerCallback(Callback callback) {
        // Registering the same callback twice keeps one entry, so it is not notified twice.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void registerProgressCallback(ProgressCallback callback) {
        if (!mProgressCallbacks.contains(callback)) {
            mProgressCallbacks.add(callback);
        }
    }

    public void unregisterProgressCallback(ProgressCallback callback) {
        mProgressCallbacks.remove(callback);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        changeState(STATE_PREPARED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        changeState(STATE_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "error " + what + "/" + extra);
        changeState(STATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void changeState(final int state) {
        mState = state;
        // The song is captured now, so a later dispatch cannot change what this posted state
        // reports.
        final Song song = mSong;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy so callbacks may register or unregister while being
                // notified.
                for (Callback callback : new ArrayList<>(mCallbacks)) {
                    callback.onPlayStateChanged(state, song);
                }
            }
        });
    }

    public interface Callback {
        void onPlayStateChanged(int state, Song song);

        void onShutdown();
    }

    public interface ProgressCallback {
        void onProgress(int progress, int duration);
    }
}
