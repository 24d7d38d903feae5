/*
 * Runs MainActivity's setup and file work. The constructor opens SharedPrefs and records the real
 * display size. initPager builds the three tabs, and initService starts the notification service
 * and asks for the overlay permission; onActivityResult finishes that request. The file lists are
 * read either directly or on an io thread, with the result posted to the main thread through
 * OnFinishCallback. The size and duration formatters are static so that views such as the media
 * controller can use them without an instance.
 */
package screen.recorder.pro.helpers;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.telveza.ads.views.BannerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.adapters.ScreenshotsRecyclerAdapter;
import screen.recorder.pro.fragments.RecordedVideoFragment;
import screen.recorder.pro.fragments.ScreenshotsFragment;
import screen.recorder.pro.fragments.SettingsFragment;
import screen.recorder.pro.services.PushService;
import screen.recorder.pro.services.RecordService;
import screen.recorder.pro.utils.OnFinishCallback;
import screen.recorder.pro.utils.SharedPrefs;

/**
 * MainActivity's work: the pager, the file lists, the services and the overlay permission. It
 * stores the real display size (width the shorter side) and dpi that recording, screenshots and
 * the overlays read.
 */
public class MainActivityHelper {

    /**
     * Ties the overlay settings screen opened in initService to its answer in onActivityResult.
     */
    private static final int OVERLAY_REQUEST_CODE = 222;

    private final MainActivity activity;

    public MainActivityHelper(MainActivity mActivity) {
        activity = mActivity;
        // Must run before the setters below, since they write through the preferences it opens.
        SharedPrefs.initSharedPreferences(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the system bars too, so the size is the whole panel rather than
        // the app's window.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Stored by orientation-free sides: a landscape 1920x1080 reading is saved as width 1080,
        // height 1920, the same as portrait.
        SharedPrefs.setDisplayWidth(Math.min(metrics.widthPixels, metrics.heightPixels));
        SharedPrefs.setDisplayHeight(Math.max(metrics.widthPixels, metrics.heightPixels));
        SharedPrefs.setDisplayDpi(metrics.densityDpi);
    }

    public void initPager() {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The order must match the switch in getItem: index 0 is videos, 1 screenshots, 2
        // settings.
        int[] titles = {R.string.title_videos, R.string.title_screenshots, R.string.title_settings};
        pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager calls this only for a page it holds no fragment for yet, so each call
                // builds a new instance.
                switch (position) {
                    case 0:
                        return RecordedVideoFragment.newInstance();
                    case 1:
                        return ScreenshotsFragment.newInstance();
                    default:
                        return SettingsFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return activity.getString(titles[position]);
            }
        });
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.setupWithViewPager(pager);
    }

    public BannerView getBanner() {
        return activity.findViewById(R.id.banner_view);
    }

    /** The .mp4 files of the save folder, newest name first. */
    public ArrayList<File> getListVideos() {
        return listFiles(new File(SharedPrefs.getCurrentSaveFolder()), ".mp4");
    }

    /** The image files of the save folder's screenshots/ folder, newest name first. */
    public ArrayList<File> getListImages() {
        return listFiles(new File(SharedPrefs.getCurrentSaveFolder(), "screenshots"), ScreenshotsRecyclerAdapter.imgTypes);
    }

    public void getListVideos(OnFinishCallback callback) {
        search(this::getListVideos, callback);
    }

    public void getListImages(OnFinishCallback callback) {
        search(this::getListImages, callback);
    }

    /**
     * The listing runs on an io thread and its result is delivered on the main thread. A failure
     * is only printed, so the callback is then never called.
     */
    private void search(Callable<ArrayList<File>> search, OnFinishCallback callback) {
        Observable.fromCallable(search).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onFinishSearchFiles, Throwable::printStackTrace);
    }

    /**
     * Returns an empty list when the folder is missing or cannot be read, because listFiles then
     * gives null.
     */
    private static ArrayList<File> listFiles(File folder, String... extensions) {
        ArrayList<File> found = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Lower-casing the name lets "CLIP.MP4" match ".mp4"; the extensions passed in are
                // compared as given.
                String name = file.getName().toLowerCase(Locale.US);
                for (String extension : extensions) {
                    // isFile leaves out folders whose names happen to end in an extension.
                    if (file.isFile() && name.endsWith(extension)) {
                        found.add(file);
                        // Stops at the first matching extension so a file is never added twice
                        // when two extensions both match its name.
                        break;
                    }
                }
            }
        }
        // File compares by path, so this is descending path order within the folder.
        Collections.sort(found, Collections.reverseOrder());
        return found;
    }

    /** Starts PushService (notification and floating button) and shows the button's state. */
    public void initService(ImageView startButton) {
        startButton.setImageResource(SharedPrefs.isRecordRunning(activity) ? R.drawable.stop : R.drawable.record);
        activity.startService(new Intent(activity, PushService.class).setAction("CREATE_NOTIFI"));
        // From Android M on, drawing over other apps needs a grant from a settings screen; earlier
        // versions need no such request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), OVERLAY_REQUEST_CODE);
        }
    }

    public void startRecord() {
        activity.startService(new Intent(activity, RecordService.class).setAction("START_RECORD"));
    }

    public void stopRecord() {
        activity.startService(new Intent(activity, RecordService.class).setAction("STOP_RECORD"));
    }

    /** For example 1536 bytes gives "1.5 KB". */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The exponent is the number of whole 1024 steps in the size, capped at TB. For example,
        // 5,000,000 bytes gives log10 6.70 / 3.01 = 2.2, so group 2 and "4.8 MB"; 1023 bytes gives
        // group 0 and "1,023 B".
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** The video's duration as "mm:ss". */
    public String getVideoDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever is released in the finally block whether reading succeeds or throws.
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file without a duration tag shows as "00:00".
            return formatDuration(duration == null ? 0 : Long.parseLong(duration));
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** For example 65000 ms gives "01:05". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The floating button is shown only if the user actually granted the permission on the
        // settings screen.
        if (requestCode == OVERLAY_REQUEST_CODE && Settings.canDrawOverlays(activity)) {
            activity.startService(new Intent(activity, PushService.class).setAction("SHOW_HIDE_BUTTON"));
        }
    }
}
