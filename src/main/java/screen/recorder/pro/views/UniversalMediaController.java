/*
 * Builds its controls from a layout and drives the UniversalVideoView it is given through
 * setVideoView. While the view is attached to a window, a self-reposting runnable calls update
 * every 500 ms. update copies the player's position and duration into the seek bar and the time
 * text, and sets the play button's icon. Clicks and seek-bar drags act on the video view and then
 * refresh at once rather than waiting for the next tick.
 */
package screen.recorder.pro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import screen.recorder.pro.R;
import screen.recorder.pro.helpers.MainActivityHelper;

/**
 * Controls over a UniversalVideoView: a back button, play and pause, and a seek bar with the
 * time, refreshed every half second while shown.
 */
public class UniversalMediaController extends FrameLayout {

    private static final long REFRESH_MILLIS = 500;

    private final View backButton;
    private final ImageView playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private UniversalVideoView videoView;

    /**
     * Reposts itself after each run, so only the removeCallbacks in onDetachedFromWindow stops the
     * loop.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            update();
            postDelayed(this, REFRESH_MILLIS);
        }
    };

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.universal_media_controller, this);
        backButton = findViewById(R.id.controller_back);
        playButton = findViewById(R.id.controller_play);
        seekBar = findViewById(R.id.controller_seek);
        timeText = findViewById(R.id.controller_time);
        // Needs setVideoView to have run first, because videoView is dereferenced without a check.
        playButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // update's own setProgress also fires this listener; acting only on user drags
                // keeps those refreshes from seeking the video.
                if (fromUser) {
                    videoView.seekTo(progress);
                    update();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * Package-private so that only UniversalVideoView.setMediaController wires the pair, and both
     * sides point at each other.
     */
    void setVideoView(UniversalVideoView view) {
        videoView = view;
    }

    public View getBackButton() {
        return backButton;
    }

    /** The controls keep one layout in every orientation, so the one asked for changes nothing. */
    public void setOrientation(int requestedOrientation) {
    }

    /** The player's position in milliseconds. */
    public int getLastPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    /**
     * With no player prepared, position and duration are 0, which shows "00:00 / 00:00" with an
     * empty bar.
     */
    void update() {
        if (videoView == null) {
            return;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        timeText.setText(MainActivityHelper.formatDuration(position) + " / " + MainActivityHelper.formatDuration(duration));
        // Green offers play, orange offers pause.
        playButton.setImageResource(videoView.isPlaying() ? R.drawable.pause : R.drawable.play);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the refresh loop; posting rather than calling directly lets the first update run
        // after attachment completes.
        post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
