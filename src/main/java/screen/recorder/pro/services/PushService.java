/*
 * Keeps an ongoing notification with record/stop, screenshot, gallery and close buttons, plus an
 * optional floating overlay button, and turns taps on them into commands for RecordService and
 * MyScreenShotService. Notification buttons fire broadcasts whose actions SwitchButtonListener
 * maps onto the OnRecordingListener methods this service implements. Those methods swap the stop
 * button's bitmap on the shared RemoteViews, re-post notification 303 and start the matching
 * service. Recording state is read from SharedPrefs, not held here, so the icon follows whatever
 * that store says when a method runs. The notification, the isInited and isStarted flags and the
 * dispatch listener are static, so they outlive any single service instance.
 */
package screen.recorder.pro.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.ActionMenuLayout;

@SuppressLint("Registered")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PushService extends Service implements OnRecordingListener {
    /**
     * True while a screenshot countdown is pending; startTimer ignores calls while it is set, so
     * repeated taps within the delay start only one capture.
     */
    public static boolean isStarted;
    /**
     * Broadcast actions set on the notification buttons in getSmallView;
     * SwitchButtonListener.onReceive switches on the same constants, so both sides must stay in
     * step.
     */
    private final static String BUTTON_RECORD = "screen.recorder.BUTTON_RECORD";
    private final static String BUTTON_SCREEN = "screen.recorder.BUTTON_SCREEN";
    private static final String BUTTON_CLOSE="screen.recorder.BUTTON_CLOSE";
    private static final String BUTTON_GALLERY = "screen.recorder.BUTTON_GALLERY";
    private static final String BUTTON_STOP = "screen.recorder.BUTTON_STOP";
    private static final String TOGGLE_BUTTON = "screen.recorder.TOGGLE_BUTTON";
    /**
     * Last RemoteViews built by getSmallView; methods swap the stop button's bitmap on it and
     * reassign it as the notification's content view before re-posting.
     */
    private RemoteViews view;
    private NotificationManager mNotificationManager;
    private CountDownTimer timer;
    /**
     * Static, so it survives a restart of the service; methods that find it null rebuild it
     * through createNotification.
     */
    private static Notification notification;
    private  ActionMenuLayout touchLayout;
    private WindowManager wm;
    /**
     * Set once the overlay has been added to the window manager, cleared when the overlay setting
     * is found off.
     */
    private static boolean isInited;
    private Intent intentScreen;
    /**
     * Built with the no-arg constructor so it leaves the static listener alone; registered in
     * onCreate and unregistered in onDestroy.
     */
    private final SwitchButtonListener timeTickListener = new SwitchButtonListener();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, through which a client reaches this same service
        // instance.
        return new PushBinder();
    }

    @Override
    public void changeButton() {
        // The stored recording flag decides which way a tap on the stop button goes.
        if (SharedPrefs.isRecordRunning(this))
            stopRecord();
        else
            startRecord();
    }

    public boolean isInited(){
        return isInited;
    }

    @Override
    public void startRecord() {
        // Nothing happens while the keyguard is locked, so neither the icon nor the recording
        // changes from the lock screen.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && !km.isKeyguardLocked()) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stop_black_24px);
            if (view != null && bitmap != null) {
                view.setImageViewBitmap(R.id.button_stop, bitmap);
                if (notification != null)
                    notification.contentView = view;
                else
                    createNotification();
            } else {
                // When view or bitmap is missing, the notification is built first if needed, then
                // getSmallView replaces the view field with fresh click intents.
                if (notification == null)
                    createNotification();
                getSmallView(this);
                view.setImageViewBitmap(R.id.button_stop, bitmap);
                notification.contentView = view;
            }
            // Posting again under the same id replaces the shown notification rather than adding a
            // second one.
            mNotificationManager.notify(303, notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startService(new Intent(this, RecordService.class).setAction("START_RECORD"));
            }
        }
    }

    @Override
    public void gallery() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && !km.isKeyguardLocked()) {
            // Closes the notification shade before opening the app; FLAG_ACTIVITY_NEW_TASK is
            // required to start an activity from a service context.
            collapsePanel();
            Intent galleryIntent = new Intent(this, MainActivity.class);
            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Skipped while MainActivity reports it is already running.
            if (!MainActivity.isRunning)
                startActivity(galleryIntent);
        }
    }

    @Override
    public void toggleButton() {
        Bitmap bitmap;
        // Picks the stop icon while recording and the record icon otherwise, so each TOGGLE_BUTTON
        // or time tick resynchronises the button with stored state; unlike startRecord it runs
        // even while locked.
        if (SharedPrefs.isRecordRunning(this))
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stop_black_24px);
        else
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_rec);
        // createNotification also calls getSmallView, which sets view, so the branch below sees a
        // built view afterwards.
        if (notification == null)
            createNotification();
        if (view != null && bitmap != null) {
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;
        }else{
            view = getSmallView(this);
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;        }
        mNotificationManager.notify(303, notification);
    }

    @Override
    public void stopRecord() {
        // Unlike startRecord, stopping is not blocked by the keyguard.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_rec);
        if (view != null && bitmap != null) {
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;
        }else{
            view = getSmallView(this);
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            if (notification != null)
                notification.contentView = view;
        }
        if (notification != null)
            mNotificationManager.notify(303, notification);
        // Collapses the notification shade before RecordService is asked to stop.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        startService(new Intent(this, RecordService.class).setAction("STOP_RECORD"));
    }

    @Override
    public void close() {
        // Cancels the notifications only; the overlay and the service itself keep running.
        destroyPush();
    }

    @Override
    public void screenshot() {
        // Rather than capturing at once, startTimer collapses the shade and delays the capture by
        // one second; a locked keyguard blocks it.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && !km.isKeyguardLocked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startTimer();
            }
        }
    }

    /**
     * Only drops the reference without calling removeView, so the next initOverlayView inflates
     * and adds a fresh overlay.
     */
    public void removeButton(){
        touchLayout = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A BUTTON_STOP start command puts the record icon back on the stop button.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(BUTTON_STOP)) {
                view.setImageViewResource(R.id.button_stop, R.drawable.ic_rec);
                notification.contentView = view;
                mNotificationManager.notify(303, notification);
            }
            // Constructing a listener with this service sets the static dispatch target, so every
            // start command makes this instance the one SwitchButtonListener calls.
            new SwitchButtonListener(this);
            if (SwitchButtonListener.getOnRecordingListener() == null)
                SwitchButtonListener.setListener(this);
            // SWITCH_BUTTON only flips the overlay's icon, and only when an overlay exists.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("SWITCH_BUTTON")) {
                if (touchLayout != null)
                    touchLayout.switchIcon();
            }
            if (intent!= null && intent.getAction()!=null && intent.getAction().equals("SHOW_HIDE_BUTTON"))
                showHideButton();
            if (intent!= null && intent.getAction()!=null && intent.getAction().equals("CREATE_NOTIFI"))
                createNotification();
        }
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which each check above tolerates.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();
        // A notification built by an earlier instance is redrawn through this manager.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // TIME_TICK reaches only receivers registered at run time.
        registerReceiver(timeTickListener, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void showHideButton(){
        // Preferences are reloaded on each call, so a changed overlay setting takes effect on the
        // next SHOW_HIDE_BUTTON command.
        SharedPrefs.initSharedPreferences(this);
        if (SharedPrefs.isButtonOn())
            initOverlayView();
        else
            hideButtonStop();
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "InflateParams"})
    public void initOverlayView() {
        // With no overlay and the setting on, it inflates, adds and shows one; with an overlay
        // already present it only makes it visible; with the setting off it clears isInited.
        SharedPrefs.initSharedPreferences(this);
        try {
            if (touchLayout == null) {
                if (SharedPrefs.isButtonOn()) {
                    if(wm == null)
                        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    LayoutInflater inflater;
                    // Inflating through this wrapper lets the layout resolve attributes from
                    // AppTheme.
                    Context ctx = new ContextThemeWrapper(this, R.style.AppTheme);
                    inflater = LayoutInflater.from(ctx);
                    if (touchLayout == null)
                        touchLayout = (ActionMenuLayout) inflater.inflate(R.layout.overlayed_button, null);
                    // Added hidden; showButtonStop makes it visible once params are set and it is
                    // attached.
                    touchLayout.setVisibility(View.GONE);
                    // TYPE_SYSTEM_ALERT draws above other apps; NOT_FOCUSABLE and NOT_TOUCH_MODAL
                    // let keys and touches outside the button reach the app underneath; NO_LIMITS
                    // lets it sit past the screen edges.
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    // A stored gravity of 0 counts as none saved and falls back to left edge,
                    // vertically centred.
                    if (SharedPrefs.getButtonGravity() == 0)
                        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    else
                        params.gravity = SharedPrefs.getButtonGravity();
                    // An X of 0 counts as no saved position: a saved (0, 250) leaves both offsets
                    // at 0, so the button sits at its gravity default.
                    if (SharedPrefs.getLastButtonPositionX() != 0) {
                        params.x = (int) SharedPrefs.getLastButtonPositionX();
                        params.y = (int) SharedPrefs.getLastButtonPositionY();
                    }
                    // The layout gets the same params object and window manager before it is
                    // added.
                    touchLayout.setParams(params, wm, this);
                    wm.addView(touchLayout, params);
                    isInited = true;
                    showButtonStop();
                } else {
                    isInited = false;
                    if(touchLayout != null)
                        wm.removeView(touchLayout);
                }
            } else {
                showButtonStop();
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so a failed overlay does not abort
            // createNotification, which calls this last.
            e.printStackTrace();
            // Not added, so the next call tries again.
            touchLayout = null;
        }
    }

    public void showButtonStop(){
        // Shows the overlay only while the overlay setting is on.
        if (SharedPrefs.isButtonOn())
            touchLayout.setVisibility(View.VISIBLE);
    }

    public void hideButtonStop(){
        if (touchLayout != null)
            touchLayout.setVisibility(View.GONE);
    }

    private void startScreenshot(){
        // One intent is created lazily and reused for every capture.
        if (intentScreen == null)
            intentScreen = new Intent(this, MyScreenShotService.class);
        intentScreen.setAction("START_SCREEN");
        startService(intentScreen);
        timer.cancel();
    }

    private void collapsePanel(){
        try {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startTimer(){
        try {
            // The countdown runs 1000 ms with a 1000 ms tick and an empty onTick, so only onFinish
            // matters: a tap at 0 s and one at 0.4 s give a single capture at 1 s, while a tap at
            // 1.2 s starts a new countdown.
            if (!isStarted) {
                collapsePanel();
                isStarted = true;
                timer = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        startScreenshot();
                        isStarted = false;
                    }

                };
                timer.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void createNotification() {
        // Built from the application context and posted under the same id as every later update;
        // ongoing with auto-cancel off, so tapping or swiping does not remove it.
        Context context = getApplicationContext();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_videocam_black_24px);
        notification = new NotificationCompat.Builder(context)
                .setCustomContentView(getSmallView(context))
                .setSmallIcon(R.drawable.ic_videocam_black_24px)
                .setLargeIcon(largeIcon)
                .setContentTitle(context.getResources().getString(R.string.application_name))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(context.getResources().getString(R.string.push_text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        mNotificationManager.notify(303, notification);
        // Building the notification also brings up the overlay when its setting is on.
        initOverlayView();
    }

    private RemoteViews getSmallView(Context context) {
        // All five PendingIntents use request code 0 but differ by action, so each is distinct;
        // flags of 0 reuse an existing matching PendingIntent unchanged.
        view = new RemoteViews(context.getPackageName(), R.layout.item_notification_small);
        final Intent recordIntent = new Intent(BUTTON_RECORD);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, recordIntent, 0);
        view.setOnClickPendingIntent(R.id.button_record, pendingIntent);

        final Intent closeIntent = new Intent(BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, closeIntent, 0);
        view.setOnClickPendingIntent(R.id.button_close, pendingIntent);

        final Intent screenshotIntent = new Intent(BUTTON_SCREEN);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, screenshotIntent, 0);
        view.setOnClickPendingIntent(R.id.button_screenshot, pendingIntent);

        final Intent galleryIntent = new Intent(BUTTON_GALLERY);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, galleryIntent, 0);
        view.setOnClickPendingIntent(R.id.button_gallery, pendingIntent);

        final Intent stopIntent = new Intent(BUTTON_STOP);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, 0);
        view.setOnClickPendingIntent(R.id.button_stop, pendingIntent);

        return view;
    }

    public void destroyPush() {
        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // cancelAll also removes any other notification this app posted; the static
            // notification is kept, so later methods re-post the same object.
            mNotificationManager.cancel(303);
            mNotificationManager.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        // Records this class as the last one destroyed, then cancels notifications and unregisters
        // the tick receiver registered in onCreate.
        SharedPrefs.initSharedPreferences(this);
        SharedPrefs.setLastDestroy(getClass().getCanonicalName());
        destroyPush();
        unregisterReceiver(timeTickListener);
        if (touchLayout != null)
            wm.removeView(touchLayout);
        // The static listener is cleared only if it still points here, so one set by a newer
        // instance survives.
        if (SwitchButtonListener.getOnRecordingListener() == this)
            SwitchButtonListener.setListener(null);
        super.onDestroy();
    }

    public class PushBinder extends Binder {
        /**
         * Inner class, so it hands back the enclosing service.
         */
        public PushService getPushService() {
            return PushService.this;
        }
    }

    public static class Receiver extends BroadcastReceiver{

        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        @Override
        public void onReceive (Context context, Intent intent){
            try {
                // TOGGLE_BUTTON is sent for every broadcast received, whatever its action; only a
                // time tick also starts the service with SHOW_HIDE_BUTTON, which creates it if it
                // is not running.
                context.sendBroadcast(new Intent(TOGGLE_BUTTON));
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                    Intent intentBubble = new Intent(context, PushService.class).setAction("SHOW_HIDE_BUTTON");
                    context.startService(intentBubble);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static class SwitchButtonListener extends BroadcastReceiver {

        /**
         * Static, so every receiver instance, including timeTickListener, dispatches to the same
         * service.
         */
        private static OnRecordingListener onRecordingListener;

        private static void setListener(OnRecordingListener switchButton) {
            onRecordingListener = switchButton;
        }

        public SwitchButtonListener(OnRecordingListener recordingListener){
            SwitchButtonListener.onRecordingListener = recordingListener;
        }

        public SwitchButtonListener(){}

        public static OnRecordingListener getOnRecordingListener() {
            return onRecordingListener;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while no listener is set, and unknown actions, are ignored; a
            // time tick and TOGGLE_BUTTON both just refresh the icon, and BUTTON_RECORD always
            // starts while BUTTON_STOP toggles.
            if (onRecordingListener != null && intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case BUTTON_RECORD:
                        onRecordingListener.startRecord();
                        break;
                    case BUTTON_GALLERY:
                        onRecordingListener.gallery();
                        break;
                    case BUTTON_STOP:
                        onRecordingListener.changeButton();
                        break;
                    case BUTTON_CLOSE:
                        onRecordingListener.close();
                        break;
                    case BUTTON_SCREEN:
                        onRecordingListener.screenshot();
                        break;
                    case Intent.ACTION_TIME_TICK:
                    case TOGGLE_BUTTON:
                        onRecordingListener.toggleButton();
                        break;
                }
            }
        }
    }
}
