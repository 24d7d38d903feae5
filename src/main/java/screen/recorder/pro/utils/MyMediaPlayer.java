/*
 * Subclasses the platform MediaPlayer only to mark it Serializable. Every listener setter it
 * overrides forwards its arguments unchanged to the superclass, so playback and callback
 * registration behave exactly as on a plain MediaPlayer.
 */
package screen.recorder.pro.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.Serializable;

/**
 * The class adds no fields. MediaPlayer itself is not serializable, so Java serialization writes
 * no player state, and deserializing runs MediaPlayer's no-arg constructor, which gives a new
 * player with no data source, listeners or preparation.
 */
public class MyMediaPlayer extends MediaPlayer implements Serializable {

    @Override
    public void setOnPreparedListener(OnPreparedListener mPreparedListener) {
        // Passing null clears the listener, as on MediaPlayer.
        super.setOnPreparedListener(mPreparedListener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        super.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        super.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        super.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        super.setOnTimedTextListener(listener);
    }

    @Override
    public void setOnTimedMetaDataAvailableListener(OnTimedMetaDataAvailableListener listener) {
        super.setOnTimedMetaDataAvailableListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        super.setOnInfoListener(listener);
    }

    @Override
    public void setOnDrmConfigHelper(OnDrmConfigHelper listener) {
        super.setOnDrmConfigHelper(listener);
    }

    @Override
    public void setOnDrmInfoListener(OnDrmInfoListener listener) {
        super.setOnDrmInfoListener(listener);
    }

    @Override
    public void setOnDrmInfoListener(OnDrmInfoListener listener, Handler handler) {
        super.setOnDrmInfoListener(listener, handler);
    }

    @Override
    public void setOnDrmPreparedListener(OnDrmPreparedListener listener) {
        super.setOnDrmPreparedListener(listener);
    }

    @Override
    public void setOnDrmPreparedListener(OnDrmPreparedListener listener, Handler handler) {
        super.setOnDrmPreparedListener(listener, handler);

    }
}
