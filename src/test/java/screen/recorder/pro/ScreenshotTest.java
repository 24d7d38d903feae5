/*
 * Tests the screenshot path from the notification to the saved file. PushService.screenshot closes
 * system dialogs and, about a second later, starts MyScreenShotService with START_SCREEN. The
 * service builds a 1080×1920 virtual display named ScreenshotScreen on a reader's surface, and the
 * test draws one magenta frame into that captured surface. The tests check that the frame is saved
 * as a JPEG under folder/screenshots. They also check that a toast and a dimmed save overlay with
 * a crop button follow, and that the display is released while the static projection is kept.
 * Without a projection the service asks through TransparentActivity, and with the keyguard locked
 * nothing happens at all.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.activity.TransparentActivity;
import screen.recorder.pro.services.MyScreenShotService;
import screen.recorder.pro.services.PushService;
import screen.recorder.pro.views.OverlayedDialogView;

/** Native graphics, so that the ImageReader hands the app the frame the host draws. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest extends AppTestBase.ProjectionTest {

    /** Taps the notification's screenshot button and returns what PushService started a second later. */
    private Intent screenshotFromNotification() {
        PushService push = Robolectric.buildService(PushService.class).create().get();
        push.screenshot();
        // The second of idling covers PushService's delay before it starts the screenshot service.
        idleFor(1000);
        // Returns null when nothing was started, which the locked-screen test relies on.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void screenshotSavesOneFrameFlashesAndShowsTheSaveOverlay() throws Exception {
        // The projection is set statically, so the service uses it without asking for permission.
        MyScreenShotService.setMediaProject(projection);
        Intent start = screenshotFromNotification();
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(MyScreenShotService.class.getName(), start.getComponent().getClassName());
        assertEquals("START_SCREEN", start.getAction());

        MyScreenShotService service = Robolectric.buildService(MyScreenShotService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        ArgumentCaptor<Surface> surface = ArgumentCaptor.forClass(Surface.class);
        // The reader's surface is captured so the test can draw the frame the service will read.
        verify(projection).createVirtualDisplay(eq("ScreenshotScreen"), eq(1080), eq(1920), eq(480), anyInt(),
                surface.capture(), isNull(), isNull());
        // The host draws the screen into the reader's surface (magenta reads the same in RGBA and BGRA).
        Canvas canvas = surface.getValue().lockHardwareCanvas();
        canvas.drawColor(Color.MAGENTA);
        surface.getValue().unlockCanvasAndPost(canvas);
        idleFor(100);

        // Exactly one file is written for the single frame.
        File[] shots = new File(folder, "screenshots").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(shots[0].getAbsolutePath());
        assertEquals(1080, saved.getWidth());
        assertEquals(1920, saved.getHeight());
        // (540, 960) is the centre of 1080×1920; the loose bounds allow for JPEG rounding of pure
        // magenta.
        int pixel = saved.getPixel(540, 960);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) > 240);

        // The toast, the display release and the overlay come about a second after the frame is
        // saved.
        idleFor(1000);
        assertEquals(app.getString(R.string.text_screen_saved) + " " + shots[0].getParent(), ShadowToast.getTextOfLatestToast());
        verify(display).release();
        verify(projection, never()).stop();
        // Unlike recording, a screenshot never stops the projection and leaves it in the static
        // field.
        assertSame("kept for the next screenshot", projection, getStatic(MyScreenShotService.class, "mMediaProjection"));
        OverlayedDialogView overlay = (OverlayedDialogView) windows().get(windows().size() - 1);
        // The window just below the overlay is a dim layer, which is removed together with it.
        View dim = windows().get(windows().size() - 2);
        assertEquals(shots[0], getField(overlay, "mFile"));

        // An image gets crop, not play; crop opens MainActivity's cropper and closes the overlay.
        idleFor(100);
        assertEquals(View.GONE, overlay.findViewById(R.id.button_play).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.button_crop).getVisibility());
        overlay.findViewById(R.id.button_crop).performClick();
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("CROP_IMAGE", crop.getAction());
        // The cropper receives the image's absolute path as the PATH extra.
        assertEquals(shots[0].getAbsolutePath(), crop.getStringExtra("PATH"));
        assertFalse(windows().contains(overlay));
        assertFalse(windows().contains(dim));
    }

    @Test
    public void screenshotWithoutProjectionAsksForOne() {
        Intent start = screenshotFromNotification();
        // With no projection set, START_SCREEN asks for one, passing SCREEN as the pending action.
        Robolectric.buildService(MyScreenShotService.class).create().get().onStartCommand(start, 0, 1);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("SCREEN", ask.getStringExtra("VALUE"));
    }

    @Test
    public void lockedScreenTakesNoScreenshot() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        assertNull(screenshotFromNotification());
        // When locked, PushService sends no broadcast at all, not even the one that closes system
        // dialogs, and starts no service.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
