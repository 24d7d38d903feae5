/*
 * Base fragment that binds itself to the hosting MainActivity and that activity's helper when
 * attached, so subclasses can use both without looking them up.
 */
package screen.recorder.pro.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.helpers.MainActivityHelper;

@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment {
    protected MainActivity mActivity;
    protected MainActivityHelper helper;


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The null guards keep the first values, so a second attach callback does no harm. The
        // cast throws ClassCastException if the host is not a MainActivity.
        if (mActivity == null)
            mActivity = (MainActivity) activity;
        if (helper == null)
            helper = mActivity.getHelper();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mActivity == null)
            mActivity = (MainActivity) context;
        if (helper == null)
            helper = mActivity.getHelper();
    }

    public void back(){
        // Posts the back press to the UI thread, so callers on any thread can use it.
        mActivity.runOnUiThread(() -> mActivity.onBackPressed());
    }

    public MainActivity getmActivity(){
        return mActivity;
    }
}
