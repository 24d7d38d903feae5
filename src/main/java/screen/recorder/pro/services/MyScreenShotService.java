/*
 * Takes one screenshot per START_SCREEN command by mirroring the screen into an ImageReader
 * through a MediaProjection. With no projection stored, it only launches TransparentActivity; the
 * projection comes in through the static setMediaProject, and only a command that finds it set
 * goes on to initReader and startScreen. The first frame that passes the isScreened/isStartedAnim
 * gates is cropped to a bitmap, saved as a JPEG, shown in a full-screen overlay and animated. When
 * the animation ends, the overlay, virtual display and reader are released and a save dialog
 * overlay replaces them.
 */
package screen.recorder.pro.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.activity.TransparentActivity;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.OverlayedDialogView;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyScreenShotService extends Service {

    /**
     * Static so setMediaProject can set it without an instance; null means no permission has been
     * granted yet.
     */
    private static MediaProjection mMediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Static, one-image reader; tearDown closes it and sets it to null.
     */
    private static ImageReader reader;

    /**
     * The display size and density from SharedPrefs set both the virtual display size and the crop
     * in getScreen.
     */
    private int dpi;
    private  int width;
    private int height;

    private WindowManager wm;

    private ImageView imageView;
    private LinearLayout imageLayout;

    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Absolute path of the screenshots directory, set by getFile and shown in the saved toast.
     */
    private String folder;
    private File currentFile;
    /**
     * Reset on every START_SCREEN and set once the animation ends, so later frames from the same
     * display are ignored.
     */
    private static boolean isScreened;
    private static MediaProjectionManager mediaProjectionManager;
    private Animation anim;

    /**
     * True while the preview animation runs, so frames that arrive meanwhile are not saved again.
     */
    private boolean isStartedAnim = false;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new ScreenShotBinder();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null or other intents, including a sticky restart, do nothing but keep the service
        // alive.
        if (intent != null && Objects.equals(intent.getAction(), "START_SCREEN")) {
            isScreened = false;
            anim = AnimationUtils.loadAnimation(this, R.anim.screenanimation);
            SharedPrefs.initSharedPreferences(getApplicationContext());
            width = SharedPrefs.getDisplayWidth();
            height = SharedPrefs.getDisplayHeight();
            mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);

            // Without a projection nothing is captured in this call; the activity is launched with
            // VALUE=SCREEN and the Geted flag is cleared.
            if (mMediaProjection == null) {
                Intent transparentIntent = new Intent(this, TransparentActivity.class);
                SharedPrefs.setGeted(false);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                transparentIntent.putExtra("VALUE", "SCREEN");
                startActivity(transparentIntent);
            } else {
                initReader();
            }
        }
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static MediaProjectionManager getProjectionManager() {
        // Null until the first START_SCREEN command has run.
        return mediaProjectionManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScreen() {
        // A single buffered image is enough because each frame is closed right after it is read;
        // RGBA_8888 gives the 4-bytes-per-pixel layout that copyPixelsFromBuffer reads.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        Surface surface = reader.getSurface();

        try {
            // If creating the display throws, permission is requested again, but the listener
            // below is still set on the unused reader.
            virtualDisplay = mMediaProjection.createVirtualDisplay("ScreenshotScreen", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        } catch (Exception e) {
            Intent transparentIntent = new Intent(this, TransparentActivity.class);
            SharedPrefs.setGeted(false);
            transparentIntent.putExtra("VALUE", "SCREEN");
            transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(transparentIntent);

        }
        // A null handler runs the callback on the looper of the calling thread; the lambda
        // parameter shadows the static reader field.
        reader.setOnImageAvailableListener(reader -> {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    if (!isScreened && !isStartedAnim) {
                        getScreen(image);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally frees the reader's only image slot even when getScreen
                // throws, so the next frame can arrive.
                if (image != null)
                    image.close();
            }
        }, null);
    }


    /**
     * The listener is replaced on each call, and the animation starts only if none is running.
     */
    private void startScreenAnim(ImageView view) {
        if (anim == null)
            anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.screenanimation);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Toast.makeText(view.getContext(), getResources().getString(R.string.text_screen_saved) + " " + folder, Toast.LENGTH_LONG).show();
                view.setVisibility(View.GONE);
                removeOverlayView();
                // The display and reader are released only after the overlay is gone; the
                // projection itself is kept, so the next START_SCREEN can skip the permission
                // step.
                tearDown();
                isScreened = true;
                PushService.isStarted = false;
                isStartedAnim = false;
                initOverlayDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (!isStartedAnim) {
            view.startAnimation(anim);
            isStartedAnim = true;
        }
    }

    private void initOverlayDialog() {
        if (wm == null)
            wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        LinearLayout layout = new LinearLayout(this);
        // Alpha 0x80 gives a roughly half-transparent black scrim behind the dialog.
        layout.setBackgroundColor(Color.parseColor("#80000000"));
        WindowManager.LayoutParams paramsBackground = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        paramsBackground.gravity = Gravity.CENTER;
        wm.addView(layout, paramsBackground);
        // The themed context gives the inflated dialog the app's styles, which a plain service
        // context lacks.
        ContextThemeWrapper ctx = new ContextThemeWrapper(MyScreenShotService.this,
                R.style.AppTheme);

        OverlayedDialogView dialogSaveFile = (OverlayedDialogView) LayoutInflater.from(ctx).inflate(R.layout.overlay_dialog_save, null);
        // The dialog receives the window manager, saved file, scrim layout and its own params.
        dialogSaveFile.setWindowManager(wm);
        dialogSaveFile.setFile(currentFile);
        dialogSaveFile.setBackgroundLayout(layout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;

        dialogSaveFile.setParams(params);
        wm.addView(dialogSaveFile, params);
        try {
            // The catalog change event is posted only while MainActivity reports it is running.
            if (MainActivity.isRunning)
                EventBus.getDefault().post(new CatalogChangeEvent("true"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initOverlayView() {
        if (wm == null)
            wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // The overlay is built and added only once; removeOverlayView sets imageView back to null
        // so the next capture adds a new one.
        if (imageView == null) {
            imageLayout = new LinearLayout(this);
            imageView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            imageLayout.addView(imageView);
            imageView.setLayoutParams(layoutParams);
            imageView.setAlpha(0.8f);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            wm.addView(imageLayout, params);
        }
    }


    private void removeOverlayView() {
        if (imageView != null) {
            if (imageView.getVisibility() == View.VISIBLE)
                imageView.setVisibility(View.GONE);
            // The whole layout is removed, not just the image, so no empty full-screen window is
            // left behind.
            wm.removeView(imageLayout);
            imageView = null;
            imageLayout = null;
        }
    }


    /**
     * Rows in the buffer can be wider than the image. With width 1080, pixelStride 4 and rowStride
     * 4352, rowPadding is 4352 - 4320 = 32 bytes, or 8 pixels, so a 1088-wide bitmap matches the
     * buffer rows and is then cropped back to 1080 by height.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getScreen(Image image) {
        Image.Plane[] planes = image.getPlanes();
        Buffer buffer = planes[0].getBuffer().rewind();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * width;
        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);

        bmp.copyPixelsFromBuffer(buffer);
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
        // The image is closed here, before the slow JPEG write, and again in the listener's
        // finally block.
        image.close();
        getScreenShot(bmp);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getScreenShot(Bitmap bitmap) {
        // getFile also sets currentFile and folder, which the dialog and toast use later.
        final File file = getFile();
        initOverlayView();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // The preview and animation start only after the JPEG write succeeds; if the write
            // throws, isStartedAnim stays false and the next frame is tried.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            startScreenAnim(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //init screen
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initReader() {
        width = SharedPrefs.getDisplayWidth();
        height = SharedPrefs.getDisplayHeight();
        // dpi is read only here, so a display created on the permission path would use whatever
        // value was left from before.
        dpi = SharedPrefs.getDisplayDpi();
        startScreen();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void tearDown() {
        virtualDisplay.release();
        reader.close();
        reader = null;
    }


    /**
     * The file name is the local time to the second, for example 20240101_120000.jpg, so two
     * captures within one second get the same name and the later one overwrites the earlier.
     */
    private File getFile() {
        File file = new File(SharedPrefs.getCurrentSaveFolder() + "/screenshots/");
        folder = file.getAbsolutePath();
        if (!file.exists())
            file.mkdirs();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        currentFile = new File(folder, formattedDate + ".jpg");
        return currentFile;

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setMediaProject(MediaProjection mediaProject) {
        // Shared by every instance; it must be set before a START_SCREEN command for capture to
        // start without asking for permission.
        mMediaProjection = mediaProject;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class ScreenShotBinder extends Binder {
        public MyScreenShotService getScreenShotService() {
            return MyScreenShotService.this;
        }
    }

}
