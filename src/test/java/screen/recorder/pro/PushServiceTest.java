/*
 * Robolectric tests that drive PushService through onStartCommand and app-wide broadcasts, then
 * check three things: what it started, its ongoing notification with id 303, and the floating
 * ActionMenuLayout window. setUp pauses the Choreographer and fixes the display size and running
 * flag in SharedPrefs. idle advances the main looper one 16 ms frame at a time, and started drains
 * the recorded starts, so each assertion sees only what happened since the last drain. Several
 * tests set the running flag before sending a broadcast, because the action PushService picks and
 * the stop icon it draws both follow that flag.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import screen.recorder.pro.services.PushService;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.ActionMenuLayout;

/**
 * windows(), touch and setField are inherited from AppTestBase, since nothing here declares or
 * imports them.
 */
public class PushServiceTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that helpers and tests can read notification 303 through its shadow.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // The host's display: frames come every 16 ms, as the floating button lays itself out anew
        // on every frame.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames run only as the main looper's clock is advanced,
        // 16 ms per frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Must run before the setters below, which write through the preferences it initialises.
        SharedPrefs.initSharedPreferences(app);
        // A 1080-wide display puts the midpoint at 540, which the right-half test relies on with x
        // = 900.
        SharedPrefs.setDisplayWidth(1080);
        SharedPrefs.setDisplayHeight(1920);
        // Starts every test idle, so a record or stop tap is expected to start recording.
        SharedPrefs.setRecordRunning(false, app);
    }

    /**
     * onStartCommand is called by hand with startId 1, and idle(100) then lets posted work,
     * receivers and frames run before the test looks.
     */
    private PushService start(String action) {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onStartCommand(new Intent(app, PushService.class).setAction(action), 0, 1);
        idle(100);
        return service;
    }

    private static void idle(long millis) {
        // A broadcast arrives a moment after it is sent; the display draws a frame every 16 ms.
        for (long step = 0; step <= millis; step += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Drains started services first and then activities, so in a mixed list services come before
     * activities. Services appear as short class name plus action, and activities as the short
     * class name alone.
     */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    /** The resource of the bitmap the notification's stop button shows. */
    private int stopButtonIcon() {
        // The RemoteViews are applied into a throwaway FrameLayout so the real ImageView, and the
        // bitmap it was given, can be inspected.
        Notification notification = shadowOf(notifications).getNotification(303);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        ImageView stop = view.findViewById(R.id.button_stop);
        // The cast assumes the icon was set as a bitmap. getCreatedFromResId gives the drawable
        // resource the bitmap was decoded from.
        return shadowOf(((BitmapDrawable) stop.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /**
     * Returns the first ActionMenuLayout among the windows, or null, so tests can assert removal
     * with assertNull.
     */
    private ActionMenuLayout floatingButton() {
        for (View view : windows()) {
            if (view instanceof ActionMenuLayout) {
                return (ActionMenuLayout) view;
            }
        }
        return null;
    }

    @Test
    public void notificationButtonsReachPushService() {
        start("CREATE_NOTIFI");
        Notification notification = shadowOf(notifications).getNotification(303);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.item_notification_small, notification.contentView.getLayoutId());
        // Drains whatever start produced, so the next assertion sees only the effect of the
        // broadcast.
        started();

        // With the running flag false from setUp, the record button starts RecordService, and the
        // stop button is redrawn with the stop icon.
        app.sendBroadcast(new Intent("screen.recorder.BUTTON_RECORD"));
        idle(100);
        assertEquals(List.of(".services.RecordService START_RECORD"), started());
        assertEquals(R.drawable.ic_stop_black_24px, stopButtonIcon());

        SharedPrefs.setRecordRunning(true, app);
        // The same stop button picks its action from the flag: running gives STOP_RECORD and the
        // rec icon, and not running gives START_RECORD below.
        app.sendBroadcast(new Intent("screen.recorder.BUTTON_STOP"));
        idle(100);
        assertEquals(List.of(".services.RecordService STOP_RECORD"), started());
        assertEquals(R.drawable.ic_rec, stopButtonIcon());

        SharedPrefs.setRecordRunning(false, app);
        app.sendBroadcast(new Intent("screen.recorder.BUTTON_STOP"));
        idle(100);
        assertEquals(List.of(".services.RecordService START_RECORD"), started());

        app.sendBroadcast(new Intent("screen.recorder.BUTTON_SCREEN"));
        // The screenshot start is delayed (ScreenshotTest waits a second for it), and idle(1300)
        // advances 82 frames, or 1312 ms, to cover that delay.
        idle(1300);
        assertEquals(List.of(".services.MyScreenShotService START_SCREEN"), started());

        app.sendBroadcast(new Intent("screen.recorder.BUTTON_GALLERY"));
        idle(100);
        assertEquals(List.of(".activity.MainActivity"), started());

        app.sendBroadcast(new Intent("screen.recorder.BUTTON_CLOSE"));
        idle(100);
        // Close cancels the notification instead of redrawing it.
        assertNull(shadowOf(notifications).getNotification(303));
    }

    @Test
    public void toggleTimeTickAndUnlockRedrawTheStopButtonFromTheRunningFlag() {
        PushService first = start("CREATE_NOTIFI");
        SharedPrefs.setRecordRunning(true, app);
        // TOGGLE_BUTTON carries no state; the icon is read from the running flag set just before.
        app.sendBroadcast(new Intent("screen.recorder.TOGGLE_BUTTON"));
        idle(100);
        assertEquals(R.drawable.ic_stop_black_24px, stopButtonIcon());

        SharedPrefs.setRecordRunning(false, app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertEquals(R.drawable.ic_rec, stopButtonIcon());

        SharedPrefs.setRecordRunning(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // USER_PRESENT is given 300 ms rather than 100 before the icon is checked.
        idle(300);
        assertEquals(R.drawable.ic_stop_black_24px, stopButtonIcon());

        // A service created anew hears a toggle before it builds its own notification.
        first.onDestroy();
        start(null);
        SharedPrefs.setRecordRunning(false, app);
        app.sendBroadcast(new Intent("screen.recorder.TOGGLE_BUTTON"));
        idle(100);
        // Notification 303 must now show rec, drawn from the flag as false by a service that never
        // ran CREATE_NOTIFI.
        assertEquals(R.drawable.ic_rec, stopButtonIcon());
    }

    @Test
    public void lockedScreenIgnoresRecord() {
        start("CREATE_NOTIFI");
        // Drains the starts from start() so the assertion below sees only what the locked
        // broadcast caused.
        started();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent("screen.recorder.BUTTON_RECORD"));
        idle(100);
        // With the keyguard locked, BUTTON_RECORD starts no service and no activity.
        assertTrue(started().isEmpty());
    }

    /**
     * A 10 px move between down and up still counts as a tap, not a drag, and idle(400) lets the
     * fan animation run over about 25 frames before positions are read.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 60, 60);
        touch(view, MotionEvent.ACTION_UP, 60, 60);
        idle(400);
    }

    @Test
    public void floatingButtonFansOutSendsEachActionAndFolds() {
        SharedPrefs.setLastButtonPositionX(100);
        SharedPrefs.setLastButtonPositionY(200);
        start("CREATE_NOTIFI");
        ActionMenuLayout button = floatingButton();
        assertNotNull(button);
        assertEquals(View.VISIBLE, button.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The window is placed at the saved last position, here 100 and 200.
        assertEquals(100, params.x);
        assertEquals(200, params.y);

        View menu = button.findViewById(R.id.button_overlay);
        View gallery = button.findViewById(R.id.gallery);
        tap(menu);
        // x = 100 lies left of the 540 midpoint, so the items move right.
        assertTrue("a short move is a tap: the fan opens to the right", gallery.getTranslationX() > 0);
        button.findViewById(R.id.screenshot).performClick();
        idle(400);
        // Choosing an item folds the fan back, returning gallery to translation 0.
        assertEquals(0f, gallery.getTranslationX(), 0);
        // getBroadcastIntents records every broadcast sent, so the action can be found regardless
        // of order.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "screen.recorder.BUTTON_SCREEN".equals(i.getAction())));

        tap(menu);
        button.findViewById(R.id.record).performClick();
        idle(400);
        // The floating record item sends BUTTON_STOP, which PushService turns into a start or a
        // stop depending on the running flag.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "screen.recorder.BUTTON_STOP".equals(i.getAction())));

        tap(menu);
        button.findViewById(R.id.close).performClick();
        // Close removes the window at once, without any idling.
        assertNull(floatingButton());
    }

    @Test
    public void floatingButtonOnTheRightHalfFansOutToTheLeft() {
        SharedPrefs.setLastButtonPositionX(900);
        start("CREATE_NOTIFI");
        ActionMenuLayout button = floatingButton();
        tap(button.findViewById(R.id.button_overlay));
        // x = 900 lies right of the 540 midpoint, so the fan opens leftwards with negative
        // translation.
        assertTrue(button.findViewById(R.id.gallery).getTranslationX() < 0);
    }

    @Test
    public void floatingButtonDragIsSavedAndSettingsShowOrHideIt() {
        PushService service = start("CREATE_NOTIFI");
        ActionMenuLayout button = floatingButton();
        View menu = button.findViewById(R.id.button_overlay);
        touch(menu, MotionEvent.ACTION_DOWN, 50, 50);
        touch(menu, MotionEvent.ACTION_MOVE, 250, 350);
        touch(menu, MotionEvent.ACTION_UP, 250, 350);
        // The drag moves by 250 − 50 = 200 and 350 − 50 = 300. Since the saved values equal these
        // deltas, the button started at 0,0 here.
        assertEquals(200f, SharedPrefs.getLastButtonPositionX(), 0);
        assertEquals(300f, SharedPrefs.getLastButtonPositionY(), 0);
        // The window's gravity is saved together with the position.
        assertEquals(((WindowManager.LayoutParams) button.getLayoutParams()).gravity, SharedPrefs.getButtonGravity());

        SharedPrefs.setButtonOn(false);
        // SHOW_HIDE_BUTTON reads the button setting, and each call needs a fresh startId.
        service.onStartCommand(new Intent().setAction("SHOW_HIDE_BUTTON"), 0, 2);
        assertEquals(View.GONE, button.getVisibility());
        SharedPrefs.setButtonOn(true);
        service.onStartCommand(new Intent().setAction("SHOW_HIDE_BUTTON"), 0, 3);
        assertEquals(View.VISIBLE, button.getVisibility());

        // While recording it stays only with both the window and the button setting on.
        SharedPrefs.setRecordRunning(true, app);
        SharedPrefs.setShowWindow(false);
        service.onStartCommand(new Intent().setAction("SWITCH_BUTTON"), 0, 4);
        assertEquals(View.GONE, button.getVisibility());
        ImageView record = button.findViewById(R.id.record);
        // While recording, the record item shows the stop drawable.
        assertEquals(R.drawable.stop, shadowOf(record.getDrawable()).getCreatedFromResId());
        SharedPrefs.setShowWindow(true);
        service.onStartCommand(new Intent().setAction("SWITCH_BUTTON"), 0, 5);
        assertEquals(View.VISIBLE, button.getVisibility());

        service.onDestroy();
        // onDestroy removes the floating window.
        assertNull("removed with the service", floatingButton());
    }

    @Test
    public void floatingButtonRefusedByTheWindowManagerIsAddedOnTheNextTry() throws Exception {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        WindowManager refusing = org.mockito.Mockito.mock(WindowManager.class);
        // Any addView on this WindowManager fails with BadTokenException, as when overlays are not
        // permitted.
        org.mockito.Mockito.doThrow(new WindowManager.BadTokenException("overlay not permitted"))
                .when(refusing).addView(org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any());
        // The private field "wm" is swapped by reflection, so the service uses the refusing
        // manager for the first attempt only.
        setField(service, "wm", refusing);
        service.onStartCommand(new Intent().setAction("SHOW_HIDE_BUTTON"), 0, 1);
        setField(service, "wm", app.getSystemService(Context.WINDOW_SERVICE));
        // After a failed add, the service must try to add the view again on the next call instead
        // of treating it as already shown.
        service.onStartCommand(new Intent().setAction("SHOW_HIDE_BUTTON"), 0, 2);
        assertNotNull(floatingButton());
    }
}
