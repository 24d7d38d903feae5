/*
 * Plays one recorded video in a UniversalVideoView driven by a UniversalMediaController and keeps
 * the playback position across fragment recreation. The path comes from setPATH or a saved bundle,
 * falling back to the host activity's path. The position is saved from the controller into the
 * bundle and read back into the static lastTime in onCreate, onCreateView and onViewStateRestored.
 * onStart seeks to it when playback begins. stopPlayer ends playback, stores the requested
 * orientation, forces portrait, and resets the saved position.
 */
package screen.recorder.pro.fragments;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import screen.recorder.pro.R;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.UniversalMediaController;
import screen.recorder.pro.views.UniversalVideoView;

public class VideoPlayerFragment extends BaseFragment{

    private UniversalVideoView mVideoView;
    private UniversalMediaController mediaController;
    private String PATH = "";
    /**
     * Static, so the position outlives this instance across recreation; a pause and stopPlayer
     * clear it back to 0.
     */
    private static int lastTime = 0;
    private boolean isChanged = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        // Preferences are initialized here, before anything later in this fragment uses
        // SharedPrefs.
        SharedPrefs.initSharedPreferences(view.getContext());
        getValuesFromBundle(savedInstanceState);
        init(view);
        return view;
    }

    /**
     * A path already set through setPATH wins over the bundle. The position, by contrast, is
     * replaced from any non-null bundle; with a null bundle the static value carries over.
     */
    private void getValuesFromBundle(Bundle mSavedInstanceState) {
        if ((PATH == null || PATH.isEmpty()) && mSavedInstanceState != null)
            PATH = mSavedInstanceState.getString("PATH");
        if (mSavedInstanceState != null) {
            lastTime = mSavedInstanceState.getInt("LAST_TIME");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PATH", PATH);
        // This saves the controller's own last position rather than lastTime.
        outState.putInt("LAST_TIME", mediaController.getLastPosition());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getValuesFromBundle(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        getValuesFromBundle(savedInstanceState);
    }

    private void init(View mView) {
        mVideoView = mView.findViewById(R.id.video_view);
        mediaController = mView.findViewById(R.id.media_controller);
        mVideoView.setMediaController(mediaController);
        // The controller receives the activity's currently requested orientation.
        mediaController.setOrientation(mActivity.getRequestedOrientation());
        mediaController.getBackButton().setOnClickListener(v -> {
            mActivity.hideWindow();
            stopPlayer();
        });
        mVideoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
            @Override
            public void onScaleChange(boolean isFullscreen) {
            }

            @Override
            public void onPause(MediaPlayer mediaPlayer) {
                // Played on from the restored position: the next start goes on from here.
                lastTime = 0;
            }

            @Override
            public void onStart(MediaPlayer mediaPlayer) {
                // Resume from the position saved before recreation
                if (lastTime != 0) {
                    mediaPlayer.seekTo(getLastTime());
                }
            }

            @Override
            public void onBufferingStart(MediaPlayer mediaPlayer) {
            }

            @Override
            public void onBufferingEnd(MediaPlayer mediaPlayer) {
            }
        });
        // Playback starts only when a path is known, whether set on this fragment or taken from
        // the activity.
        if (getPATH() != null && !getPATH().isEmpty()) {
            mVideoView.setVideoPath(getPATH());
            mVideoView.start();
        }
    }

    private int getLastTime() {
        return lastTime;
    }

    public void stopPlayer(){
        if(mActivity != null) {
            // The current requested orientation is stored before portrait is forced.
            SharedPrefs.setLastOrientation(mActivity.getRequestedOrientation());
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.closePlayer();
        }
        // Clearing lastTime means the next start does not seek.
        lastTime = 0;
        isChanged = false;
    }

    public String getPATH() {
        // A null or empty path of its own falls back to the activity's getPATH.
        return (PATH != null && !PATH.isEmpty()) ? PATH : getmActivity().getPATH();
    }

    public void setPATH(String mPATH) {
        this.PATH = mPATH;
    }

    public boolean isChanged() {
        return isChanged;
    }
}
