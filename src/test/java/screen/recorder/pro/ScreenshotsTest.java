/*
 * Exercises the screenshot list and the image viewer of MainActivity under Robolectric, using real
 * images written into a screenshots subfolder of a temporary save folder. setUp points SharedPrefs
 * at that folder before each test, image writes the files, and list, row and title read the
 * RecyclerView the activity fills from them. Viewer tests click row 0 to capture the SHOW_IMAGE
 * intent and relaunch it through openViewer. They then drive the bars, share, delete, crop and
 * rename actions, checking both the views and the files on disk.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.SharedPrefs;

/**
 * Native graphics give Bitmap real pixel storage, compression and decoding, which the crop test
 * needs when it reads colours back from a decoded file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotsTest extends AppTestBase {

    /**
     * The screenshots child of the save folder; image writes here, and crop and rename results are
     * looked for here too.
     */
    private File shots;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary directory per test keeps files from earlier tests out of the row
        // counts.
        File folder = Files.createTempDirectory("saved").toFile();
        shots = new File(folder, "screenshots");
        shots.mkdirs();
        SharedPrefs.initSharedPreferences(RuntimeEnvironment.getApplication());
        // Only the parent folder is stored, yet files in its screenshots child show up in the
        // list, so the activity looks in that child.
        SharedPrefs.setCurrentSaveFolder(folder.getAbsolutePath());
    }

    /** A 200x100 JPEG, left half red and right half blue. */
    private File image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Zeroes the left 100x100 square to transparent, and the red rectangle then covers the
        // same square, so the left half ends up opaque red and the right half stays blue.
        bitmap.setPixels(new int[100 * 100], 0, 100, 0, 0, 100, 100);
        new android.graphics.Canvas(bitmap).drawRect(0, 0, 100, 100, paint(Color.RED));
        File file = new File(shots, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG loss small, so decoded pixels stay close to pure red and pure
            // blue.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static android.graphics.Paint paint(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static View row(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // this throws if the list has not laid that row out.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void listShowsScreenshotsWithoutExtensionAndFollowsTheDisk() throws Exception {
        File first = image("20260101_120000.jpg");
        // The text file checks that non-image files are left out: only one row is expected.
        new File(shots, "notes.txt").createNewFile();
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        View row = row(activity, 0);
        assertEquals("20260101_120000", title(row));
        // The size label must equal readableFileSize applied to the file's byte length.
        assertEquals(screen.recorder.pro.helpers.MainActivityHelper.readableFileSize(first.length()), ((TextView) row.findViewById(R.id.text_size)).getText().toString());
        // Image rows hide the duration label that video rows use.
        assertEquals(View.GONE, row.findViewById(R.id.video_time).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_images).getVisibility());

        // This file is written after launch, so it appears only once a CatalogChangeEvent is
        // posted on the default bus. Being the later file, it is expected at position 0.
        image("20260102_120000.png");
        EventBus.getDefault().post(new CatalogChangeEvent("true"));
        settle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("20260102_120000", title(row(activity, 0)));

        // The file is removed without the activity knowing; a pause and resume cycle is expected
        // to re-read the folder, bringing the count back to one.
        first.delete();
        controller.pause().resume();
        settle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void emptyFolderShowsNoImagesText() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_images).getVisibility());
    }

    /**
     * Launches the list and clicks row 0, so the wanted file must be the one shown first. The
     * started intent must carry action SHOW_IMAGE and the absolute path in the PATH extra. A
     * second MainActivity launched from that intent becomes the viewer.
     */
    private MainActivity openViewer(File file) {
        MainActivity list = launch(new Intent(Intent.ACTION_MAIN)).get();
        row(list, 0).performClick();
        Intent show = shadowOf(list).getNextStartedActivity();
        assertEquals("SHOW_IMAGE", show.getAction());
        assertEquals(file.getAbsolutePath(), show.getStringExtra("PATH"));
        return launch(show).get();
    }

    @Test
    public void viewerTogglesBarsSharesDeletesAndGoesBack() throws Exception {
        File file = image("shot.jpg");
        MainActivity activity = openViewer(file);
        View container = activity.findViewById(R.id.container_layout);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("shot.jpg", ((TextView) activity.findViewById(R.id.image_name)).getText().toString());
        View top = activity.findViewById(R.id.layout_top);
        // The top bar starts hidden, and a tap on the image shows both bars.
        assertEquals(View.GONE, top.getVisibility());
        activity.findViewById(R.id.image_layout).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());

        activity.findViewById(R.id.button_share).performClick();
        // Sharing goes through a chooser, so the actual send intent is read from its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(file.getAbsolutePath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        activity.findViewById(R.id.icon_back).performClick();
        assertEquals(View.GONE, container.getVisibility());

        // The first viewer's container is now hidden, so a new viewer is opened. The image is
        // tapped to show the bars before delete is clicked.
        activity = openViewer(file);
        activity.findViewById(R.id.image_layout).performClick();
        activity.findViewById(R.id.button_del).performClick();
        assertFalse(file.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());
    }

    @Test
    public void cropSavesTheDraggedWindowBesideTheImageUnderAFreeName() throws Exception {
        File file = image("shot.jpg");
        MainActivity activity = openViewer(file);
        activity.findViewById(R.id.image_layout).performClick();
        activity.findViewById(R.id.button_crop).performClick();
        View cropLayout = activity.findViewById(R.id.crop_layout);
        assertEquals(View.VISIBLE, cropLayout.getVisibility());
        settle();

        // Drag across the left half of the shown image.
        View cropper = activity.findViewById(R.id.cropImageView);
        // The 200x100 image is fitted to the cropper's width and centred vertically. For a
        // 1080x1500 cropper, scale is 5.4, the image is 540 px tall and top is (1500 - 540) / 2 =
        // 480.
        float scale = cropper.getWidth() / 200f;
        float top = (cropper.getHeight() - 100 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        // DOWN at the image's top-left corner and UP at image point (100,100), i.e. with 5.4 scale
        // from (0,480) to (540,1020), selects exactly the red left half.
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, top, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 * scale, top + 100 * scale, 0));
        activity.findViewById(R.id.crop_text).performClick();
        assertEquals(View.GONE, cropLayout.getVisibility());
        // The cropped copy is saved beside the source under the source name plus _crop, keeping
        // the extension.
        Bitmap cropped = BitmapFactory.decodeFile(new File(shots, "shot_crop.jpg").getAbsolutePath());
        // One pixel of tolerance absorbs rounding when screen coordinates are mapped back to image
        // pixels.
        assertEquals(100, cropped.getWidth(), 1);
        assertEquals(100, cropped.getHeight(), 1);
        // The centre of the crop must be strongly red and barely blue, allowing for JPEG loss.
        assertTrue(Color.red(cropped.getPixel(50, 50)) > 200 && Color.blue(cropped.getPixel(50, 50)) < 60);

        // Two more crops reuse the current window without a new drag; since shot_crop.jpg is
        // taken, counters 1 and 2 are appended.
        activity.findViewById(R.id.button_crop).performClick();
        activity.findViewById(R.id.crop_text).performClick();
        activity.findViewById(R.id.button_crop).performClick();
        activity.findViewById(R.id.crop_text).performClick();
        assertTrue(new File(shots, "shot_crop1.jpg").exists());
        assertTrue(new File(shots, "shot_crop2.jpg").exists());

        // Cancel closes the crop layout, brings the bottom bar back and writes no shot_crop3.jpg.
        activity.findViewById(R.id.button_crop).performClick();
        activity.findViewById(R.id.cancel_text).performClick();
        assertEquals(View.GONE, cropLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
        assertFalse(new File(shots, "shot_crop3.jpg").exists());
    }

    @Test
    public void renameAndDeleteFromTheList() throws Exception {
        File file = image("shot.jpg");
        image("clip.jpg");
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Row 0 holds shot.jpg. The rename dialog is prefilled with the name without its
        // extension.
        row(activity, 0).findViewById(R.id.icon_rename).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("shot", ((TextView) dialog.findViewById(R.id.text_input)).getText().toString());
        ((TextView) dialog.findViewById(R.id.text_input)).setText("clip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(file.exists());
        assertTrue(new File(shots, "clip(1).jpg").exists());
        assertEquals("clip(1)", title(row(activity, 0)));

        // Row 1 is the untouched clip.jpg. Its delete needs the confirmation's positive button
        // before the file and row go.
        row(activity, 1).findViewById(R.id.icon_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(shots, "clip.jpg").exists());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }
}
