/*
 * Mirrors MediaPlayer's lifecycle in state so callers can check a call before making it. Each
 * overridden call sets the new state only after its super call returns. The internal listeners set
 * PREPARED, COMPLETED or ERROR, then hand the callback on to the caller's listener. canPerform
 * checks the current state against the set an Operation lists, so a caller can skip a call rather
 * than have MediaPlayer refuse it.
 */
package com.velsatix.shaniatwainsongs;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that knows its state, so callers can ask whether a call is allowed in it before
 * making the call; the states and the calls they allow are MediaPlayer's own.
 */
public class ManagedMediaPlayer extends MediaPlayer {

    public enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    public enum Operation {
        SET_DATA_SOURCE(EnumSet.of(State.IDLE)),
        PREPARE(EnumSet.of(State.INITIALIZED, State.STOPPED)),
        START(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)),
        PAUSE(EnumSet.of(State.STARTED, State.PAUSED, State.COMPLETED)),
        STOP(EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.COMPLETED)),
        SEEK_TO(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)),
        GET_CURRENT_POSITION(EnumSet.of(State.IDLE, State.INITIALIZED, State.PREPARED, State.STARTED,
                State.PAUSED, State.STOPPED, State.COMPLETED)),
        GET_DURATION(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED));

        /**
         * The states in which the operation is allowed. For example, PAUSE while PREPARED is
         * refused, because PREPARED is not in PAUSE's set.
         */
        private final EnumSet<State> allowedIn;

        Operation(EnumSet<State> allowedIn) {
            this.allowedIn = allowedIn;
        }
    }

    private State state = State.IDLE;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public ManagedMediaPlayer() {
        // These listeners are installed through super so they stay in place. The overridden
        // setters below only store the caller's listener, which these call after updating state.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                if (preparedListener != null) preparedListener.onPrepared(mp);
            }
        });
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                if (completionListener != null) completionListener.onCompletion(mp);
            }
        });
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                // With no caller listener this returns false, which MediaPlayer treats as an
                // unhandled error and follows with a completion callback, so state then becomes
                // COMPLETED.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
    }

    public State getState() {
        return state;
    }

    public boolean canPerform(Operation operation) {
        return operation.allowedIn.contains(state);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // State changes only after super returns, so a call that throws leaves state as it was.
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // PREPARING lasts until the prepared listener above sets PREPARED.
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        state = State.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        // reset goes back to IDLE, the only state in which SET_DATA_SOURCE is allowed again.
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        // END is in no Operation's set, so canPerform refuses every operation after release.
        state = State.END;
    }
}
