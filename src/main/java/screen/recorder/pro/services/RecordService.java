/*
 * Records the screen to an MP4 file through a MediaRecorder whose input surface is fed by a
 * VirtualDisplay mirroring the default display, using a MediaProjection held in a static field.
 * Intents drive it: START_RECORD either asks TransparentActivity for a projection or, when one
 * exists, shows a four-second countdown overlay that ends in startRecord, and STOP_RECORD calls
 * stopRecord. The running flag in SharedPrefs, the countdown flag isStarted and the static
 * projection are shared between these paths and decide which branch each call takes. After a stop,
 * the file is registered in MediaStore, a save dialog overlay is shown and PushService is told to
 * switch its button.
 */
package screen.recorder.pro.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.activity.TransparentActivity;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.CameraView;
import screen.recorder.pro.views.OverlayedDialogView;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {


    /**
     * Filled in the static block below and read only by getOrientation through SparseIntArray.get,
     * which yields 0 for a key it does not hold.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * File names come from this pattern in getFile, so two recordings started within the same
     * second map to the same path.
     */
    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";


    /**
     * Defaults only; onCreate replaces them through setConfig, and initValues replaces them again
     * before each recorder is built.
     */
    private int width = 720;
    private int height = 1080;
    private int dpi = 240;

    private LinearLayout layoutTimerPreview;
    private TextView textTimerPreview;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    /**
     * Static so setMediaProject can set it without a service instance; null means no projection,
     * and stopRecord sets it back to null after stopping it.
     */
    private static MediaProjection mediaProjection;

    private WindowManager wm;

    /**
     * Set by getFile to the save folder path and shown in the toast after saving.
     */
    private String folder = null;

    private CameraView cameraView;
    private File currentFile;
    private CountDownTimer timer;
    private HandlerThread serviceThread;

    /**
     * True only while the countdown runs, from startTimer until onFinish or a stop during the
     * countdown.
     */
    private boolean isStarted = false;
    /**
     * True only when the CameraView constructor did not throw; every cameraView call is guarded by
     * it.
     */
    private boolean isCamera = false;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Bound clients receive a new RecordBinder each time, which hands back this instance so they
     * can call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @SuppressLint("PrivateApi")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch checks for a null intent because START_STICKY lets the system restart the
        // service with a null intent.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("START_RECORD")) {
            // With no projection, the flag is reset and TransparentActivity is launched with VALUE
            // set to RECORD; the countdown is not started here.
            if (mediaProjection == null) {
                final Intent transparentIntent = new Intent(this, TransparentActivity.class);
                SharedPrefs.setGeted(false);
                transparentIntent.putExtra("VALUE", "RECORD");
                transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(transparentIntent);
            } else {
                // Closes system dialogs such as the notification shade before the countdown so
                // they do not appear in the recording.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                startTimer();
            }
        }
        // Starts recording at once, with no countdown and without setting the running flag.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("START_RECORD_WITHOUT")) {
            startRecord();
        }
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STOP_RECORD")) {
            stopRecord();
        }
        return START_STICKY;
    }

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void initOverlayView() {

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        layoutTimerPreview = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_buttons, null);
        textTimerPreview = layoutTimerPreview.findViewById(R.id.text_timer);
        layoutTimerPreview.setVisibility(View.GONE);
        // The two flags keep the overlay from taking focus and let outside touches reach the apps
        // below.
        WindowManager.LayoutParams timerParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type, flag, PixelFormat.TRANSLUCENT);
        timerParams.gravity = Gravity.CENTER;
        wm.addView(layoutTimerPreview, timerParams);

        try {
            cameraView = new CameraView(this);
            isCamera = true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            isCamera = false;
        }


        // The camera window is added only when the camera could be opened and the user enabled it.
        if (isCamera && SharedPrefs.isCamEnabled()) {
            WindowManager.LayoutParams params = getCameraParams();
            wm.addView(cameraView, params);
        }

    }

    /**
     * Sizes the camera window from the saved display width, for example 1080 gives (int)(1080 /
     * 1.5) = 720 by (int)(1080 / 2.25) = 480 pixels.
     */
    private WindowManager.LayoutParams getCameraParams() {
        int camViewWidth = SharedPrefs.getDisplayWidth();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int)(camViewWidth / 1.5), (int) (camViewWidth / 2.25),
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

        // A saved gravity of 0 places the camera at START; any other value uses the button gravity
        // instead.
        if (SharedPrefs.getCamGravity() == 0) {
            params.gravity = Gravity.START;
        } else {
            params.gravity = SharedPrefs.getButtonGravity();
        }
        // The saved position is restored only when its x is non-zero, so a saved x of 0 keeps the
        // default position even if y was saved.
        if (SharedPrefs.getLastCamPositionX() != 0) {
            params.x = (int) SharedPrefs.getLastCamPositionX();
            params.y = (int) SharedPrefs.getLastCamPositionY();
        }

        // The camera view receives this same params object and the window manager.
        cameraView.setParams(params, wm);
        return params;
    }

    /**
     * Adds two windows, a translucent full-screen background and a centred save dialog; the dialog
     * gets the background layout, the window manager and currentFile, so getFile must have run for
     * the last recording first.
     */
    private void initOverlayDialog() {
        // The window manager may still be null here if no countdown overlay was built in this
        // service instance.
        if (wm == null) {
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.parseColor("#80000000"));

        WindowManager.LayoutParams paramsBackground = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        paramsBackground.gravity = Gravity.CENTER;
        wm.addView(layout, paramsBackground);

        ContextThemeWrapper ctx = new ContextThemeWrapper(this, R.style.AppTheme);
        OverlayedDialogView dialogSaveFile = (OverlayedDialogView) LayoutInflater.from(ctx).inflate(R.layout.overlay_dialog_save, null);
        dialogSaveFile.setWindowManager(wm);
        dialogSaveFile.setFile(currentFile);
        dialogSaveFile.setBackgroundLayout(layout);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        dialogSaveFile.setParams(params);
        wm.addView(dialogSaveFile, params);
    }

    private void removeOverlayView() {
        if (layoutTimerPreview != null) {
            // The countdown overlay is removed; the next countdown adds a new one.
            wm.removeView(layoutTimerPreview);
            layoutTimerPreview = null;
        }
        // The camera is stopped whenever it was opened, even if its window was never added.
        if (isCamera)
            cameraView.stopCam();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefs.initSharedPreferences(getApplicationContext());
        setConfig(SharedPrefs.getDisplayWidth(), SharedPrefs.getDisplayHeight(), SharedPrefs.getDisplayDpi());
        serviceThread = new HandlerThread("service_thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();

        // Runs 4000 ms with 1000 ms ticks: the first tick, near 4000 ms left, only shows the
        // overlay; later ticks show whole seconds by integer division, for example 2995 ms left
        // shows 2.
        timer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= 3000) {
                    textTimerPreview.setText(String.valueOf(millisUntilFinished / 1000));
                } else {
                    layoutTimerPreview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // isStarted is cleared before startRecord so a later stopRecord takes the full
                // stop path rather than the countdown path.
                timer.cancel();
                isStarted = false;
                layoutTimerPreview.setVisibility(View.GONE);
                startRecord();
            }
        };

    }

    @Override
    public void onDestroy() {
        sendBroadcast(new Intent("screen.recorder.TOGGLE_BUTTON"));
        if (layoutTimerPreview != null) {
            layoutTimerPreview.setVisibility(View.GONE);
        }
        serviceThread.quit();
        super.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    public static void setMediaProject(MediaProjection project) {
        mediaProjection = project;
    }

    public void setConfig(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Any exception while building or starting the recorder, including a missing projection in
     * createVirtualDisplay, is caught, and TransparentActivity is launched with RECORD_WITHOUT to
     * get a new projection.
     */
    public void startRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                initUtils();
                // A recorder error turns the button back and ends the recording through
                // stopRecord, which clears the running flag and releases the projection.
                mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                    sendBroadcast(new Intent("screen.recorder.TOGGLE_BUTTON"));
                    stopRecord();
                });
                // start runs only after initUtils has prepared the recorder and attached its
                // surface to the virtual display.
                mediaRecorder.start();
                switchButton();
            } catch (Exception e) {
                e.printStackTrace();
                final Intent transparentIntent = new Intent(this, TransparentActivity.class);
                SharedPrefs.setGeted(false);
                transparentIntent.putExtra("VALUE", "RECORD_WITHOUT");
                transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(transparentIntent);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_low_api), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the show_touches system setting from the user preference, then starts the camera,
     * builds the recorder and only then creates the virtual display, which needs the prepared
     * recorder's surface.
     */
    private void initUtils() {
        if (SharedPrefs.isShowingTouches()) {
            Settings.System.putInt(getContentResolver(), "show_touches", 1);
        } else {
            Settings.System.putInt(getContentResolver(), "show_touches", 0);
        }

        if (isCamera)
            cameraView.startCam();
        initRecorder();
        createVirtualDisplay();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pauseRecord() {
        mediaRecorder.pause();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeRecord() {
        mediaRecorder.resume();
    }

    /**
     * Acts only while the running flag is set and clears it first, so a second call does nothing;
     * during the countdown it only cancels, otherwise it stops and releases everything and then
     * saves.
     */
    public void stopRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if(SharedPrefs.isRecordRunning(this)) {
                    SharedPrefs.setRecordRunning(false, this);
                    if (SharedPrefs.isShowingTouches()) {
                        Settings.System.putInt(this.getContentResolver(), "show_touches", 0);
                    }
    
                    removeOverlayView();
                    if (isStarted) {
                        // Stopped during the countdown: nothing records yet, and the projection
                        // stays for the next START_RECORD.
                        timer.cancel();
                        isStarted = false;
                        if (isCamera && SharedPrefs.isCamEnabled())
                            cameraView.destroyCam();
                        return;
                    }
    
                    // If stop() throws, the recorder, display and projection are still released
                    // and the button switched, and the outer catch skips the MediaStore insert.
                    try {
                        mediaRecorder.stop();
                    } finally {
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        virtualDisplay.release();
                        mediaProjection.stop();
                        mediaProjection = null;
                        switchButton();
                    }
                    // Runs after the recorder is released so the file is complete when it is
                    // registered and offered in the save dialog.
                    updateContent();
                    // Sent through LocalBroadcastManager, so only receivers in this app's process
                    // get it.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("screen.recorder.pro.RECORD_STOP"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_low_api), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same SWITCH_BUTTON action is sent on both start and stop, so PushService's button state
     * follows each call.
     */
    private void switchButton() {
        startService(new Intent(this, PushService.class).setAction("SWITCH_BUTTON"));
    }

    /**
     * Registers the file path in MediaStore, counts the video, shows a toast with the folder,
     * opens the save dialog, frees the camera and posts a catalog event only while
     * MainActivity.isRunning is true.
     */
    private void updateContent() {
        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, String.valueOf(currentFile));
        getContentResolver().insert(MediaStore.Files.getContentUri("external"), content);
        SharedPrefs.setCountRecordedVideos(SharedPrefs.getCountRecordedVideos() + 1);
        Toast.makeText(this, getResources().getString(R.string.text_video_saved) + " " + folder, Toast.LENGTH_LONG).show();

        initOverlayDialog();

        if (isCamera && SharedPrefs.isCamEnabled()) {
            cameraView.destroyCam();
        }

        try {
            if (MainActivity.isRunning) {
                EventBus.getDefault().post(new CatalogChangeEvent("true"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets folder and currentFile as side effects; initRecorder calls it once per recording, so
     * the save dialog and MediaStore insert use this path.
     */
    private File getFile() {
        final File file = new File(SharedPrefs.getCurrentSaveFolder());
        folder = String.valueOf(file);

        // The folder from preferences is created on demand, including missing parent folders.
        if (!file.exists()) {
            file.mkdirs();
        }

        final Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        currentFile = new File(folder, formattedDate + ".mp4");

        return currentFile;
    }

    private void createVirtualDisplay() {
        // A failure is thrown on, as nothing would feed the recorder: startRecord's catch asks for
        // a new projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // AUTO_MIRROR copies the default display onto the recorder's surface at the configured
            // width, height and dpi.
            virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
        }
    }

    @SuppressLint({"InlinedApi", "WrongConstant"})
    private void initRecorder() {
        // Reloads width, height and dpi so each recording uses the current settings.
        initValues();

        mediaRecorder = new MediaRecorder();
        if (SharedPrefs.isSoundsOn()) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(getFile().getAbsolutePath());
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (SharedPrefs.isSoundsOn()) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        // The bit rate grows with dpi, for example 240 gives 240 × 1024 × 15 = 3,686,400 bits per
        // second.
        mediaRecorder.setVideoEncodingBitRate(dpi * 1024 * 15);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setOrientationHint(getOrientation());

        try {
            // An IOException here is only printed; other exceptions from these setters reach
            // startRecord's catch.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int getOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int orientation;
        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            orientation = ORIENTATIONS.get(rotation + 90);
        } else {
            // With no window manager, the ROTATION_0 entry gives a hint of 90 degrees.
            orientation = ORIENTATIONS.get(Surface.ROTATION_0);
        }
        return orientation;
    }

    /**
     * Uses the settings width and height rather than the display width and height that onCreate
     * applied.
     */
    private void initValues() {
        SharedPrefs.initSharedPreferences(this);
        width = SharedPrefs.getDisplaySettingsWidth();
        height = SharedPrefs.getDisplaySettingsHeight();
        dpi = SharedPrefs.getDisplayDpi();
    }

    /**
     * Runs only while no recording is flagged and a projection exists; the running flag is set
     * before the countdown, so stopRecord during the countdown takes its cancel path.
     */
    public void startTimer() {
        if (!SharedPrefs.isRecordRunning(this) && mediaProjection != null) {
            SharedPrefs.setRecordRunning(true, this);
            // isStarted keeps a second call from adding another overlay or restarting the timer.
            if (!isStarted) {
                initOverlayView();
                layoutTimerPreview.setVisibility(View.VISIBLE);
                isStarted = true;
                timer.start();
            }
        }
    }

    /**
     * Gives bound clients the running service instance for pause, resume and stop calls.
     */
    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }
}
