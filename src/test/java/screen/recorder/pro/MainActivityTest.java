/*
 * Checks MainActivity end to end under Robolectric. The tests cover the splash and tabs on launch,
 * the stored display size, the services and overlay request, and which launches send the
 * conversion event. They also cover the image and video viewer intents with the back key, the
 * crash handler that writes a report and passes the crash on, and the device parameters attached
 * to ad requests. Each test starts from the static state AppTestBase clears, while SharedPrefs
 * persists across the launches within one test.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.utils.DeviceInfoUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.fragments.ImageCropFragment;
import screen.recorder.pro.fragments.SplashScreenFragment;
import screen.recorder.pro.services.PushService;
import screen.recorder.pro.utils.CrashReportHandler;
import screen.recorder.pro.utils.SharedPrefs;

public class MainActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * True if any log line under the tracker's tag starts with "CONVERSION" since the log was last
     * cleared.
     */
    private static boolean conversionSent() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ModernTracker")) {
            if (item.msg.startsWith("CONVERSION")) {
                return true;
            }
        }
        return false;
    }

    private static Intent viewer(String action, String path) {
        // The viewer reads its file from the "PATH" extra and picks the viewer by the action.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action).putExtra("PATH", path);
    }

    @Test
    public void launchShowsSplashThenThreeTitledPagesAndStartsServices() {
        // Built without settle so that the splash can be seen before its 1500 ms delay runs out.
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SplashScreenFragment);
        // Settling passes the splash's delay, so the fragment has removed itself from the content
        // area.
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Videos", tabs.getTabAt(0).getText());
        assertEquals("Screenshots", tabs.getTabAt(1).getText());
        assertEquals("Settings", tabs.getTabAt(2).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.banner_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());
        assertEquals(1080, SharedPrefs.getDisplayWidth());
        assertEquals(1920, SharedPrefs.getDisplayHeight());
        assertEquals(480, SharedPrefs.getDisplayDpi());

        // PushService is the first service started on launch.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        assertEquals("CREATE_NOTIFI", service.getAction());

        // The app may not draw over other apps yet: it asks, and the grant shows the button.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The overlay settings screen is opened for a result because the test phone starts without
        // the overlay grant.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Delivering the result runs onActivityResult, which now finds the grant and asks
        // PushService to show the button.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        List<String> actions = new ArrayList<>();
        // Drains every started service, since other starts may come before the one checked for.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            actions.add(started.getAction());
        }
        assertTrue(actions.toString(), actions.contains("SHOW_HIDE_BUTTON"));
    }

    @Test
    public void conversionIsSentOnTheThirdAndSixthLaunchOnly() {
        List<Integer> sentOn = new ArrayList<>();
        // Preferences survive between these launches, so the launch counter grows from 1 to 6
        // within the test.
        for (int run = 1; run <= 6; run++) {
            ShadowLog.clear();
            launch(launcher());
            if (conversionSent()) {
                sentOn.add(run);
                // The first log line under the tag after the clear is taken as the event that was
                // sent.
                String event = ShadowLog.getLogsForTag("ModernTracker").get(0).msg;
                assertTrue(event, event.contains("aff=screen_recorder_pro") && event.contains("market=google_play")
                        && event.contains("pub=") && event.contains("app="));
            }
        }
        // Exactly the third and sixth launches send, no others.
        assertEquals(Arrays.asList(3, 6), sentOn);
    }

    @Test
    public void viewerIntentOpensContainerOnceAndBackHidesItFirst() throws Exception {
        File image = File.createTempFile("shot", ".jpg");
        MainActivity activity = launch(viewer("SHOW_IMAGE", image.getAbsolutePath())).get();
        View container = activity.findViewById(R.id.container_layout);
        assertEquals(View.VISIBLE, container.getVisibility());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        assertTrue(shown instanceof ImageCropFragment);
        assertEquals(image.getAbsolutePath(), ((ImageCropFragment) shown).getPATH());
        // A viewer launch shows no splash, so the image is visible at once.
        assertNull("no splash over a viewer", activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(SharedPrefs.isShowed(activity));

        // The first back press only hides the viewer container; the second one finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewerIntentDoesNothingWhileShowedFlagIsSetOrActionIsUnknown() {
        SharedPrefs.initSharedPreferences(context);
        // With the flag set in advance, the viewer intent is ignored and the container stays
        // hidden with no fragment.
        SharedPrefs.setShowed(true);
        MainActivity activity = launch(viewer("SHOW_VIDEO", "/sdcard/a.mp4")).get();
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_layout));

        SharedPrefs.setShowed(false);
        // An action other than the known viewer actions shows nothing and leaves the flag unset.
        activity = launch(viewer("PLAY_SOMETHING", "/sdcard/a.mp4")).get();
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());
        assertFalse(SharedPrefs.isShowed(activity));
    }

    @Test
    public void uncaughtCrashIsWrittenAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before launch, so attach wraps this handler as the one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        MainActivity activity = launch(launcher()).get();

        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the installed default handler directly, standing in for a thread that dies of an
        // uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash_report.txt").toPath()));
        assertTrue(report, report.contains("IllegalStateException: boom"));
    }

    @Test
    public void deviceParametersDescribeThisPhoneAndGoWithAdRequests() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Map<String, String> params = DeviceInfoUtils.getDeviceParams(context);
        assertEquals("android", params.get("platform"));
        assertEquals("screen.recorder.pro", params.get("package"));
        // Density is the dpi over 160: 480 / 160 = 3.0.
        assertEquals("3.0", params.get("density"));
        assertEquals("1080", params.get("screen_width"));
        assertEquals("1920", params.get("screen_height"));
        assertNotNull(params.get("app_width"));
        assertEquals("1.0", params.get("app_version"));
        assertEquals("35", params.get("os"));
        assertNotNull(params.get("connectionType"));
        assertEquals("0123456789abcdef", params.get("device_id"));
        // Only the length of this value is fixed, 40 characters; its content is not checked.
        assertEquals(40, params.get("odin").length());
        assertFalse(params.containsKey("dnt"));
        // The ad builder reuses the same map object rather than building a new one.
        assertSame(params, AdParametersBuilder.createTypicalBuilder(context).build());
    }
}
