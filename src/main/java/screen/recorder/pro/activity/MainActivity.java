/*
 * Hosts the main screen on Lollipop and later: a pager and banner built through the helper, plus a
 * container that shows an image cropper or a video player when the intent carries a CROP_IMAGE,
 * SHOW_IMAGE or SHOW_VIDEO action with a PATH extra. Below Lollipop it only sets a separate
 * layout. showImageCropper and showVideoPlayer call hide() to enter immersive mode and reveal the
 * container, and hideWindow with show() reverses this and clears PATH. PATH and currentFragment
 * are shared state: the path is saved only while a video player is current, so a recreated
 * activity can reopen it.
 */
package screen.recorder.pro.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.telveza.ads.SDKManager;
import com.telveza.ads.tracking.ModernTracker;

import java.util.HashMap;
import java.util.Map;

import screen.recorder.pro.R;
import screen.recorder.pro.fragments.ImageCropFragment;
import screen.recorder.pro.fragments.SplashScreenFragment;
import screen.recorder.pro.fragments.VideoPlayerFragment;
import screen.recorder.pro.helpers.MainActivityHelper;
import screen.recorder.pro.utils.AdsUtils;
import screen.recorder.pro.utils.CrashReportHandler;
import screen.recorder.pro.utils.SharedPrefs;

public class MainActivity extends AppCompatActivity {

    /**
     * Set only for a video player; showImageCropper clears it, so hideWindow stops and removes
     * only a video player and onSaveInstanceState saves the path only for video.
     */
    private VideoPlayerFragment currentFragment;
    private View container;
    private MainActivityHelper helper;
    private AdsUtils adsUtils;
    /**
     * Static so other classes can read it; true from onStart until onStop or onDestroy.
     */
    public static boolean isRunning = false;
    private FragmentTransaction fragmentTransaction;
    private FrameLayout mainLayout;
    /**
     * Empty when nothing is shown. It comes from the intent's PATH extra or the saved state, and
     * becomes null when the intent has extras but no PATH.
     */
    private String PATH = "";
    /**
     * Set true only when handleIntent opens a viewer; sendConversion then skips the splash screen.
     */
    private boolean isPure;
    /**
     * True below Lollipop, where helper and adsUtils are never created, so onDestroy skips the
     * banner teardown.
     */
    private boolean isLow;


    /**
     * Posted by hide() through mHideHandler and removed by show(), so a pending immersive request
     * cannot override the bars that show() restores.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Built during activity construction on the main thread, so the posted runnable runs on the
     * main looper.
     */
    private Handler mHideHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReportHandler.attach(this);
        super.onCreate(savedInstanceState);
        // Must run before any other SharedPrefs call, including those in handleIntent.
        SharedPrefs.initSharedPreferences(this);
        // On the low-API path helper, adsUtils, mainLayout and container all stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isLow=false;
            setContentView(R.layout.activity_main);
            helper = new MainActivityHelper(this);
            helper.initPager();
            adsUtils = new AdsUtils();
            mainLayout = findViewById(R.id.main_layout);
            adsUtils.initBanner(this, helper.getBanner());
            PackageManager pm  = getPackageManager();
            ComponentName componentName = new ComponentName(this, MainActivity.class);
            // Re-enables this activity's component on every Lollipop launch; DONT_KILL_APP keeps
            // the running process alive through the change.
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            container = findViewById(R.id.container_layout);
            // handleIntent is not called on recreation, so the launch intent is not replayed. The
            // player is reopened only if the requested orientation differs from the stored one and
            // a path was saved.
            if (savedInstanceState != null) {
                int prevOrientation = SharedPrefs.getLastOrientation();
                // Example: if the stored orientation is portrait and the requested one is now
                // landscape, a saved non-empty PATH reopens the video player.
                if (getRequestedOrientation() != prevOrientation) {
                    PATH = savedInstanceState.getString("PATH");
                    if (PATH != null && !PATH.isEmpty())
                        showVideoPlayer(PATH);
                }
            } else {
                // Passing null makes handleIntent read getIntent(), the intent that launched this
                // instance.
                handleIntent(null);
            }
        } else {
            isLow=true;
            setContentView(R.layout.activity_main_low_api);
        }
        // Runs on both API paths. isPure is set only by handleIntent, so the splash is skipped when an
        // intent action opened a viewer.
        sendConversion();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ORIENTATION is written here, but onCreate compares against SharedPrefs instead of
        // reading it back.
        if (currentFragment != null) {
            outState.putString("PATH", PATH);
            outState.putInt("ORIENTATION", this.getRequestedOrientation());
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }
        // A set shown flag in SharedPrefs sends every later action to hideWindow, so a viewer
        // opens from an intent only while that flag is unset.
        if (intent == null || intent.getAction() == null || SharedPrefs.isShowed(this)) {
            hideWindow();
        } else {
            // Any other action matches no case and changes nothing.
            switch (intent.getAction()) {
                case "CROP_IMAGE":
                    isPure = true;
                    getValuesFromIntent(intent);
                    showImageCropper(PATH, true);
                    SharedPrefs.setShowed(true);
                    break;
                case "SHOW_IMAGE":
                    isPure = true;
                    getValuesFromIntent(intent);
                    showImageCropper(PATH, false);
                    SharedPrefs.setShowed(true);
                    break;
                case "SHOW_VIDEO":
                    isPure = true;
                    getValuesFromIntent(intent);
                    showVideoPlayer(PATH);
                    SharedPrefs.setShowed(true);
                    break;
            }
        }
    }

    private void getValuesFromIntent(Intent intent) {
        // Example: an intent with extras but no PATH key yields null, not an empty string.
        if (intent != null && intent.getExtras() != null) {
            PATH = intent.getStringExtra("PATH");
        } else {
            PATH = "";
        }
    }

    public void showImageCropper(String mPATH, boolean mForCrop) {
        hide();
        ImageCropFragment fragment = new ImageCropFragment();
        fragment.setPATH(mPATH);
        fragment.isForCrop(mForCrop);
        // A video player already in the container is replaced by the transaction below rather than
        // stopped through hideWindow.
        currentFragment = null;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_layout, fragment);
        // commitAllowingStateLoss lets this run from onNewIntent after state was saved, at the
        // cost that the change can be lost if the activity is then recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showVideoPlayer(String mPATH) {
        hide();
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setPATH(mPATH);
        currentFragment = fragment;
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_layout, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() is not updated by onNewIntent, so a later handleIntent(null) still reads the
        // older intent unless onStop has cleared it.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Shared exit path for back presses and for intents with no viewer action: restores the bars,
     * stops and removes a video player, hides the container and empties PATH.
     */
    public void hideWindow() {
        show();
        if (currentFragment != null) {
            currentFragment.stopPlayer();
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            currentFragment = null;
        }
        container.setVisibility(View.GONE);
        PATH = "";
    }

    public String getPATH() {
        return PATH;
    }

    private void hide() {
        // Hide UI first
        mHideHandler.post(mHidePart2Runnable);
        // Posting instead of running the runnable applies the immersive flags on a later main-loop
        // pass, after the caller returns.
        container.setVisibility(View.VISIBLE);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        container.setVisibility(View.GONE);

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onDestroy() {
        // Sent on every destroy, on both API paths.
        sendBroadcast(new Intent("screen.recorder.TOGGLE_BUTTON"));
        MainActivity.isRunning = false;
        if (!isLow){
            adsUtils.destroyBanner(helper.getBanner());
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainActivity.isRunning = true;
    }

    @Override
    protected void onStop() {
        MainActivity.isRunning = false;
        // Clearing the intent means a later handleIntent(null) finds no intent and only hides the
        // container.
        setIntent(null);
        super.onStop();
    }

    private void sendConversion() {


        // Example: counts 3, 6 and 9 send a conversion event; 0, 1, 2, 4 and 5 do not.
        int analyticsCount = SDKManager.getCountRunning(this);
        if (analyticsCount > 0 && (analyticsCount % 3 == 0)) {
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("aff", getResources().getString(R.string.aff_id));
            // pub and app both take the user_id string.
            stringMap.put("pub", getResources().getString(R.string.user_id));
            stringMap.put("app", getResources().getString(R.string.user_id));
            stringMap.put("market", getResources().getString(R.string.market));
            ModernTracker.sendEvent(this, ModernTracker.TrackEvent.CONVERSION, stringMap);
        }
        if (!isPure) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment f = manager.findFragmentById(R.id.container_layout);
            // The splash is added over the whole content only when the container holds no
            // fragment, so a restored viewer is not covered, and no splash was restored.
            if (f == null && manager.findFragmentById(android.R.id.content) == null) {
                // Plain commit is used here because this runs from onCreate, before state can be
                // saved.
                manager.beginTransaction().add(android.R.id.content, new SplashScreenFragment()).commit();
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the helper without calling super; helper is null on the low-API
        // path.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open viewer; only with the container hidden does the default back
        // handling run.
        if (container != null && container.getVisibility() == View.VISIBLE) {
            hideWindow();
        } else {
            super.onBackPressed();
        }
    }

    public MainActivityHelper getHelper(){
        return helper;
    }

}
