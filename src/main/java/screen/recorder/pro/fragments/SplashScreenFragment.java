/*
 * Covers the activity's content with the splash layout and removes itself 1500 ms after its view
 * is created. The isAdded check skips the removal if the fragment has already left its activity.
 * commitAllowingStateLoss lets the removal go through even when the delay ends after the activity
 * has saved its state.
 */
package screen.recorder.pro.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import screen.recorder.pro.R;

/**
 * Shows the app's name over the whole content on a plain start and removes itself after a moment.
 */
public class SplashScreenFragment extends Fragment {

    private static final long SHOW_MILLIS = 1500;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.postDelayed(() -> {
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }, SHOW_MILLIS);
    }
}
