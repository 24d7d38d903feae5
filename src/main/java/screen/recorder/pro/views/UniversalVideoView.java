/*
 * Wraps one MyMediaPlayer at a time: setVideoPath releases any old player, builds a new one and
 * prepares it asynchronously. The prepared flag guards every player call, so queries before
 * preparation return 0 or false instead of touching an unready player. A start before preparation
 * is remembered in startWhenPrepared and carried out by the prepared listener. The surface
 * callbacks attach and detach the player's display, and each start or pause refreshes the linked
 * controller.
 */
package screen.recorder.pro.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import screen.recorder.pro.utils.MyMediaPlayer;

/**
 * Plays one video file through MyMediaPlayer on its surface once that is created; start() before the player is
 * prepared starts it once prepared. The callback hears of starts, pauses and buffering.
 */
public class UniversalVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);
    }

    private MyMediaPlayer mediaPlayer;
    private UniversalMediaController mediaController;
    private VideoViewCallback callback;
    /**
     * True only between the prepared callback and stopPlayback; a stopped player needs a new
     * setVideoPath before it is prepared again.
     */
    private boolean prepared;
    /**
     * Set by a start() that came too early; cleared by a real start or by stopPlayback, so a stop
     * cancels a pending start.
     */
    private boolean startWhenPrepared;

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMediaController(UniversalMediaController controller) {
        mediaController = controller;
        controller.setVideoView(this);
    }

    public void setVideoViewCallback(VideoViewCallback videoViewCallback) {
        callback = videoViewCallback;
    }

    public void setVideoPath(String path) {
        closePlayer();
        mediaPlayer = new MyMediaPlayer();
        // The callback runs asynchronously after prepareAsync, so start() requests made before it
        // arrive are replayed here.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (startWhenPrepared) {
                start();
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (callback != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                callback.onBufferingStart(mp);
            } else if (callback != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                callback.onBufferingEnd(mp);
            }
            // Returning false leaves the info event for any other handling; only the two buffering
            // events are passed to the callback.
            return false;
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        mediaPlayer.start();
        if (callback != null) {
            callback.onStart(mediaPlayer);
        }
        updateController();
    }

    public void pause() {
        // Pausing when nothing is playing leaves the player alone but still refreshes the
        // controller.
        if (isPlaying()) {
            mediaPlayer.pause();
            if (callback != null) {
                callback.onPause(mediaPlayer);
            }
        }
        updateController();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        // Stops only a prepared player, then clears the flag so later calls treat it as not ready.
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public void closePlayer() {
        stopPlayback();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void updateController() {
        if (mediaController != null) {
            mediaController.update();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player exists only after setVideoPath; with no player yet, the new surface is not
        // handed to anyone.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
