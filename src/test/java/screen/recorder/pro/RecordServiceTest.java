/*
 * Robolectric tests for RecordService that follow one recording end to end: the permission request
 * through TransparentActivity, the countdown overlay, and a MediaRecorder fed by the mocked
 * projection and virtual display from AppTestBase.ProjectionTest. They then cover stop, the save,
 * the SWITCH_BUTTON notice to PushService and the save overlay. State carries across calls in the
 * static projection set by setMediaProject, the SharedPrefs running flag and recorded-video count,
 * and the overlay windows. record() starts with a projection and idles past the countdown, and
 * recorder() reads the private mediaRecorder field through its shadow. Failing stops, recorder
 * errors and expired projections are simulated with a shadow and with Mockito.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.activity.TransparentActivity;
import screen.recorder.pro.services.MyScreenShotService;
import screen.recorder.pro.services.PushService;
import screen.recorder.pro.services.RecordService;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.CameraView;
import screen.recorder.pro.views.OverlayedDialogView;

/**
 * projection, display, folder, mediaStore, ProjectionManager and the idle, launch and reflection
 * helpers all come from AppTestBase.ProjectionTest.
 */
public class RecordServiceTest extends AppTestBase.ProjectionTest {

    private RecordService service() {
        return Robolectric.buildService(RecordService.class).create().get();
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), RecordService.class).setAction(action);
    }

    /**
     * Drains started services only, so repeated calls return just the starts since the last call.
     */
    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(started.getComponent().getShortClassName() + " " + started.getAction());
        }
        return actions;
    }

    /** Starts a recording with a granted projection and lets the countdown run out. */
    private RecordService record() {
        RecordService.setMediaProject(projection);
        RecordService service = service();
        service.onStartCommand(action("START_RECORD"), 0, 1);
        // 4500 ms passes the countdown, which the settings test shows is hidden by then, with
        // recording under way.
        idleFor(4500);
        return service;
    }

    private static ShadowMediaRecorder recorder(RecordService service) throws Exception {
        // Reads the private field by reflection; the field is null while no recording was ever set
        // up, as the countdown-cancel test checks.
        MediaRecorder recorder = getField(service, "mediaRecorder");
        return shadowOf(recorder);
    }

    @Test
    public void permissionIsAskedThroughTransparentActivityAndGrantStartsTheNamedService() throws Exception {
        // No projection has been set, so START_RECORD asks for one through TransparentActivity and
        // passes the pending action as VALUE.
        service().onStartCommand(action("START_RECORD"), 0, 1);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("RECORD", ask.getStringExtra("VALUE"));

        ActivityController<TransparentActivity> controller = Robolectric.buildActivity(TransparentActivity.class, ask).setup();
        TransparentActivity activity = controller.get();
        // TransparentActivity opens the capture request for a result as soon as it is set up.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This is the projection a granted result resolves to, which the assertSame checks below
        // compare against.
        ProjectionManager.granted = projection;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());

        assertEquals(List.of(".services.RecordService START_RECORD"), startedServiceActions());
        assertTrue(activity.isFinishing());
        // One grant feeds both services' static projection fields.
        assertSame(projection, getStatic(RecordService.class, "mediaProjection"));
        assertSame(projection, getStatic(MyScreenShotService.class, "mMediaProjection"));
    }

    @Test
    public void declinedPermissionStartsNothingAndCloses() {
        Intent ask = new Intent(app, TransparentActivity.class).putExtra("VALUE", "RECORD");
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, ask).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel comes with null data, which the activity must handle without starting anything.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(startedServiceActions().isEmpty());
        assertTrue("not left over the screen", activity.isFinishing());
    }

    @Test
    public void recordWithoutCountdownStartsAtOnceInANewService() throws Exception {
        RecordService.setMediaProject(projection);
        RecordService service = service();
        // START_RECORD_WITHOUT skips the countdown: the recorder is running straight after the
        // call, and no activity is started.
        service.onStartCommand(action("START_RECORD_WITHOUT"), 0, 1);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(service).getState());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pauseKeepsTheRecordingOpenForResume() throws Exception {
        RecordService service = record();
        service.pauseRecord();
        // After pauseRecord the recorder must not be stopped or released, so resumeRecord can
        // continue into the same file.
        assertEquals("not finished", ShadowMediaRecorder.STATE_RECORDING, recorder(service).getState());
        service.resumeRecord();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(service).getState());
    }

    @Test
    public void stopDuringTheCountdownCancelsIt() throws Exception {
        RecordService.setMediaProject(projection);
        RecordService service = service();
        service.onStartCommand(action("START_RECORD"), 0, 1);
        idleFor(1500);
        // The stop arrives 1.5 s in, before the countdown ends, and idling 4 s more shows that the
        // countdown never goes on to create a recorder.
        service.onStartCommand(action("STOP_RECORD"), 0, 2);
        idleFor(4000);
        assertNull("nothing recorded", getField(service, "mediaRecorder"));
        assertFalse(SharedPrefs.isRecordRunning(app));
        assertTrue(windows().isEmpty());

        // Cancelling must leave the static projection and the service usable, so a new
        // START_RECORD counts down and records.
        service.onStartCommand(action("START_RECORD"), 0, 3);
        idleFor(4500);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(service).getState());
    }

    /** The host's encoder after a failure: stop() throws, as no valid frames reached the file. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Makes every stop() fail, so the tests check that cleanup does not depend on stop()
            // succeeding.
            throw new IllegalStateException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderErrorEndsTheRecordingAndAFailedStopStillReleases() throws Exception {
        RecordService service = record();
        MediaRecorder recorder = getField(service, "mediaRecorder");
        // The error listener is invoked directly, as the encoder would invoke it.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertFalse(SharedPrefs.isRecordRunning(app));
        verify(display).release();
        verify(projection).stop();
        assertNull(getStatic(RecordService.class, "mediaProjection"));
        // The failed stop leaves the recorded-video count at 0.
        assertEquals("nothing saved", 0, SharedPrefs.getCountRecordedVideos());
    }

    @Test
    public void recordingCountsDownThenRecordsWithTheSettings() throws Exception {
        // The settings size, not the 1080×1920 display size, is what the recorder and virtual
        // display use.
        SharedPrefs.setDisplaySettingsWidth(720);
        SharedPrefs.setDisplaySettingsHeight(1280);
        SharedPrefs.showTouches(true);
        RecordService.setMediaProject(projection);
        RecordService service = service();
        service.onStartCommand(action("START_RECORD"), 0, 1);

        assertTrue(SharedPrefs.isRecordRunning(app));
        // Closing system dialogs is the first broadcast, sent before the countdown shows.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        View countdown = windows().get(0);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertNotNull(countdown.findViewById(R.id.text_timer));
        idleFor(1500);
        // Timeline: at 1.5 s the timer reads "3", at 3.5 s it reads "1", and by 4.5 s the overlay
        // is gone and recording has started.
        assertEquals("3", ((TextView) countdown.findViewById(R.id.text_timer)).getText().toString());
        idleFor(2000);
        assertEquals("1", ((TextView) countdown.findViewById(R.id.text_timer)).getText().toString());

        idleFor(1000);
        assertEquals(View.GONE, countdown.getVisibility());
        ShadowMediaRecorder recorder = recorder(service);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        // 480 × 1024 × 15 = 7,372,800 bits per second, with 480 being the same density passed to
        // createVirtualDisplay below.
        assertEquals(480 * 1024 * 15, recorder.getVideoEncodingBitRate());
        // The file name is eight date digits, an underscore, six time digits and .mp4, directly
        // inside folder.
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath().matches(
                java.util.regex.Pattern.quote(folder.getAbsolutePath()) + "/\\d{8}_\\d{6}\\.mp4"));
        verify(projection).createVirtualDisplay(eq("MainScreen"), eq(720), eq(1280), eq(480), anyInt(),
                any(Surface.class), isNull(), isNull());
        // Turning on showTouches writes 1 to the system show_touches setting during the recording.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches"));
        assertTrue(startedServiceActions().contains(".services.PushService SWITCH_BUTTON"));
    }

    @Test
    public void soundOffRecordsWithoutAudio() throws Exception {
        SharedPrefs.setSoundsOn(false);
        ShadowMediaRecorder recorder = recorder(record());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // With sounds off no audio source is set, so the audio encoder stays 0.
        assertEquals("no audio encoder, as no audio source", 0, recorder.getAudioEncoder());
    }

    @Test
    public void cameraOverlayFloatsIsDraggedResizedAndClosed() {
        SharedPrefs.setCameraEnabled(true);
        record();
        CameraView camera = null;
        for (View view : windows()) {
            if (view instanceof CameraView) {
                camera = (CameraView) view;
            }
        }
        assertNotNull(camera);
        android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) camera.getLayoutParams();
        // The camera window opens at 720×480.
        assertEquals(720, params.width);
        assertEquals(480, params.height);

        View body = camera.findViewById(R.id.camera_view);
        touch(body, android.view.MotionEvent.ACTION_DOWN, 100, 100);
        touch(body, android.view.MotionEvent.ACTION_MOVE, 300, 250);
        touch(body, android.view.MotionEvent.ACTION_UP, 300, 250);
        // The drag moves by 300 − 100 = 200 and 250 − 100 = 150, and those are the values saved.
        assertEquals(200f, SharedPrefs.getLastCamPositionX(), 0);
        assertEquals(150f, SharedPrefs.getLastCamPositionY(), 0);

        View handle = camera.findViewById(R.id.cam_resize_button);
        int width = body.getWidth();
        touch(handle, android.view.MotionEvent.ACTION_DOWN, 500, 500);
        touch(handle, android.view.MotionEvent.ACTION_MOVE, 400, 500);
        touch(handle, android.view.MotionEvent.ACTION_UP, 400, 500);
        // Moving the handle 100 px left shrinks the window by 100 px from the body's width.
        assertEquals(width - 100, params.width);
        touch(handle, android.view.MotionEvent.ACTION_DOWN, 500, 500);
        touch(handle, android.view.MotionEvent.ACTION_MOVE, 2500, 500);
        // A move to x = 2500 would make the window wider than the 1080 display, so the width stays
        // where it was.
        assertEquals("wider than the display is refused", width - 100, params.width);

        camera.findViewById(R.id.cam_close_button).performClick();
        assertFalse(windows().contains(camera));
    }

    @Test
    public void stopReleasesOnceSavesAndShowsTheSaveOverlay() throws Exception {
        // MainActivity is launched and then paused and stopped, so its list is refreshed while it
        // sits in the background.
        MainActivity inBackground = launch(new Intent(app, MainActivity.class)).pause().stop().get();
        RecordService service = record();
        ShadowMediaRecorder recorder = recorder(service);
        // The shadow recorder writes no file, so one is created for the save path to find.
        new File(recorder.getOutputPath()).createNewFile();
        // Drains the starts so far, so the SWITCH_BUTTON check below refers to the stop.
        startedServiceActions();

        service.onStartCommand(action("STOP_RECORD"), 0, 2);
        assertFalse(SharedPrefs.isRecordRunning(app));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue("the countdown overlay is gone", windows().stream().noneMatch(v -> v.findViewById(R.id.text_timer) != null));
        verify(display).release();
        verify(projection).stop();
        // A stop releases the recorder, display and projection, counts one video, and inserts its
        // path as _data in the media store.
        assertEquals(1, SharedPrefs.getCountRecordedVideos());
        assertEquals(recorder.getOutputPath(), mediaStore.inserted.get(0).getAsString("_data"));
        assertEquals(app.getString(R.string.text_video_saved) + " " + folder, ShadowToast.getTextOfLatestToast());
        // The save overlay is the newest window, and it holds the recorded file.
        OverlayedDialogView overlay = (OverlayedDialogView) windows().get(windows().size() - 1);
        assertEquals(new File(recorder.getOutputPath()), getField(overlay, "mFile"));
        assertTrue(startedServiceActions().contains(".services.PushService SWITCH_BUTTON"));
        settle();
        assertEquals(1, ((android.widget.LinearLayout) inBackground.findViewById(R.id.list_view)).getChildCount());

        // Cleared: the next recording asks for a new projection.
        service.onStartCommand(action("START_RECORD"), 0, 3);
        assertEquals("RECORD", shadowOf(app).getNextStartedActivity().getStringExtra("VALUE"));

        int windowCount = windows().size();
        // A stop with nothing recording must not stop the projection again, count a video or add
        // an overlay.
        service.onStartCommand(action("STOP_RECORD"), 0, 4);
        verify(projection, times(1)).stop();
        assertEquals(1, SharedPrefs.getCountRecordedVideos());
        assertEquals(windowCount, windows().size());
    }

    @Test
    public void stopWhileMainActivityRunsRefreshesTheListAndEveryThirdShowsRateUs() throws Exception {
        // At 2 the next saved video makes 3, the count at which the rate dialog shows.
        SharedPrefs.setCountRecordedVideos(2);
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
        RecordService service = record();
        // The host's encoder writes the file.
        new File(recorder(service).getOutputPath()).createNewFile();
        service.onStartCommand(action("STOP_RECORD"), 0, 2);
        settle();

        android.widget.LinearLayout list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        Dialog rateUs = ShadowDialog.getLatestDialog();
        assertTrue(rateUs.isShowing());
        rateUs.findViewById(R.id.button_no).performClick();
        // Choosing No sets a flag that suppresses the dialog for good.
        assertTrue(SharedPrefs.isRateDialogNoShow());

        // 5 plus one save makes 6, again a multiple of three, yet no new dialog appears because of
        // the No flag.
        SharedPrefs.setCountRecordedVideos(5);
        service = record();
        service.onStartCommand(action("STOP_RECORD"), 0, 3);
        settle();
        assertSame("not shown again after No", rateUs, ShadowDialog.getLatestDialog());
    }

    @Test
    public void saveOverlayOfAVideoOffersPlayAndSharesAsVideo() throws Exception {
        RecordService service = record();
        service.onStartCommand(action("STOP_RECORD"), 0, 2);
        idleFor(100);
        OverlayedDialogView overlay = (OverlayedDialogView) windows().get(windows().size() - 1);
        // For a video the overlay offers play and hides crop.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.button_play).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.button_crop).getVisibility());

        overlay.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        // The shared stream URI points to the recorded file's path.
        assertEquals(recorder(service).getOutputPath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Sharing also closes the overlay.
        assertFalse(windows().contains(overlay));
    }

    @Test
    public void recorderThatFailsToStartAsksAgainWithoutCountdown() throws Exception {
        // An expired projection makes virtual display creation throw, after the recorder was
        // already prepared.
        when(projection.createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
                .thenThrow(new SecurityException("projection expired"));
        RecordService service = record();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), ask.getComponent().getClassName());
        // The retry asks again once, with RECORD_WITHOUT so the second attempt skips the
        // countdown.
        assertEquals("RECORD_WITHOUT", ask.getStringExtra("VALUE"));
        assertNull("asked once", shadowOf(app).getNextStartedActivity());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder(service).getState());
        // The recorder is left prepared but not started, and PushService is not told to switch its
        // button.
        assertFalse(startedServiceActions().contains(".services.PushService SWITCH_BUTTON"));
    }
}
