/*
 * Base for Robolectric tests: before each test it registers a recording media-store provider and
 * clears static state kept by SharedPrefs, the device-info cache, MainActivity and PushService. It
 * also resets the shadowed projection grant, so nothing carries over between tests. ProjectionTest
 * adds a fixed phone, a temporary save folder and a mocked projection whose virtual display is a
 * mock. The static helpers read and write private fields by reflection, let the main looper and
 * background threads run, send touches, and launch MainActivity.
 */
package screen.recorder.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.utils.SharedPrefs;

/** Runs each test on a fresh phone: the app's static state from an earlier test is cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ProjectionManager.class)
public abstract class AppTestBase {

    /** The host's part: the system hands out this projection when the user grants capture. */
    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        /**
         * What the shadowed getMediaProjection returns; null until a test sets it, which stands
         * for capture not granted.
         */
        static MediaProjection granted;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return granted;
        }
    }

    /**
     * The host's part: the media store of a phone that lets an app of this target SDK register a
     * file by its path (Robolectric's own refuses _data).
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Every insert lands here in order; a test reads it to see which files the app registered.
         */
        public final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Queries return no cursor, so code that reads back from the store gets null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { inserted.add(values); return uri; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    protected final MediaStoreHost mediaStore = new MediaStoreHost();

    @Before
    public void clearStaticState() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        // Clearing the cached preferences forces the next initSharedPreferences call to open them
        // afresh.
        setStatic(SharedPrefs.class, "sPref", null);
        setStatic(com.telveza.ads.utils.DeviceInfoUtils.class, "cachedParams", null);
        MainActivity.isRunning = false;
        screen.recorder.pro.services.PushService.isStarted = false;
        ProjectionManager.granted = null;
    }

    /**
     * A 1080x1920 px, 480 dpi phone saving into a new folder, whose granted projection mirrors the
     * screen into a virtual display.
     */
    protected static abstract class ProjectionTest extends AppTestBase {
        protected final android.app.Application app = RuntimeEnvironment.getApplication();
        protected final MediaProjection projection = org.mockito.Mockito.mock(MediaProjection.class);
        protected final android.hardware.display.VirtualDisplay display =
                org.mockito.Mockito.mock(android.hardware.display.VirtualDisplay.class);
        protected java.io.File folder;

        @Before
        public void setUpPhone() throws Exception {
            folder = java.nio.file.Files.createTempDirectory("saved").toFile();
            SharedPrefs.initSharedPreferences(app);
            SharedPrefs.setCurrentSaveFolder(folder.getAbsolutePath());
            SharedPrefs.setDisplayWidth(1080);
            SharedPrefs.setDisplayHeight(1920);
            SharedPrefs.setDisplayDpi(480);
            // Any virtual display request, whatever its name, size, dpi, flags, surface, callback
            // or handler, gets the same mock display.
            org.mockito.Mockito.when(projection.createVirtualDisplay(org.mockito.ArgumentMatchers.anyString(),
                    org.mockito.ArgumentMatchers.anyInt(), org.mockito.ArgumentMatchers.anyInt(),
                    org.mockito.ArgumentMatchers.anyInt(), org.mockito.ArgumentMatchers.anyInt(),
                    org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any(),
                    org.mockito.ArgumentMatchers.any())).thenReturn(display);
            // The services keep their projection in statics, so an earlier test's grant is dropped
            // here.
            screen.recorder.pro.services.RecordService.setMediaProject(null);
            screen.recorder.pro.services.MyScreenShotService.setMediaProject(null);
        }
    }

    /** The views the app has added to the window manager: overlays and floating windows. */
    protected static List<View> windows() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl shadow = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T getField(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    protected static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the main thread and the app's background searches finish what is due. */
    protected static void settle() {
        // Ten rounds advance the main looper 200 ms each, with a short real sleep so that
        // io-thread work can post its results back. The 2000 ms this adds up to exceeds the
        // splash's 1500 ms, so the splash is gone afterwards.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch at the given point, as the display hands it to the view. */
    protected static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event is recycled once the view has
        // handled it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume before the looper is settled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }
}
