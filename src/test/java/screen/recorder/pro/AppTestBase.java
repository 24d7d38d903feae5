package screen.recorder.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.utils.SharedPrefs;

/** Runs each test on a fresh phone: the app's static state from an earlier test is cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void clearStaticState() throws Exception {
        setStatic(SharedPrefs.class, "sPref", null);
        setStatic(com.telveza.ads.utils.DeviceInfoUtils.class, "cachedParams", null);
        MainActivity.isRunning = false;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the main thread and the app's background searches finish what is due. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }
}
