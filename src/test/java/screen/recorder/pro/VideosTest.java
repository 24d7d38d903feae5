/*
 * Exercises the video list, the player and the per-row actions of MainActivity against files in a
 * temporary save folder. video creates sparse files of a chosen size and registers a 65 s duration
 * for them with Robolectric's metadata retriever and media player shadows. Rows are read as
 * children of the list_view LinearLayout, and dialogFrom opens a row's dialog. The tests cover
 * listing and refresh on resume, start and stop record services, seeking and pausing across
 * activity recreation, and rename, delete and share with their confirmations.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.utils.SharedPrefs;
import screen.recorder.pro.views.UniversalMediaController;

public class VideosTest extends AppTestBase {

    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("videos").toFile();
        SharedPrefs.initSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPrefs.setCurrentSaveFolder(folder.getAbsolutePath());
    }

    /** A video file of the given size that the host's media framework knows to last 65 s. */
    private File video(String name, long size) throws Exception {
        File file = new File(folder, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        // Both shadows are keyed by the absolute path, so the app must open the file by that same
        // path for the duration to be found.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row's icon and returns the most recently shown AlertDialog.
     */
    private static AlertDialog dialogFrom(View row, int icon) {
        row.findViewById(icon).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listShowsTheSaveFoldersVideosAndRefreshes() throws Exception {
        // 1536 bytes is 1536 / 1024 = 1.5 KB, and 65000 ms formats as 01:05.
        video("20260101_120000.mp4", 1536);
        new File(folder, "notes.txt").createNewFile();
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        LinearLayout list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("20260101_120000", text(row, R.id.text_title));
        assertEquals("Size 1.5 KB", text(row, R.id.text_size));
        assertEquals("01:05", text(row, R.id.video_time));
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_video).getVisibility());

        // Added after launch, the second file appears only after the pause and resume cycle
        // re-reads the folder.
        video("20260102_120000.mp4", 3 * 1024 * 1024);
        controller.pause().resume();
        settle();
        assertEquals(2, list.getChildCount());

        View start = activity.findViewById(R.id.start_record);
        while (shadowOf(activity).getNextStartedService() != null) {
            // Drains the services the launch started.
        }
        // The same button sends START_RECORD while no recording runs, and STOP_RECORD once
        // setRecordRunning(true) is stored.
        start.performClick();
        assertEquals("START_RECORD", shadowOf(activity).getNextStartedService().getAction());
        SharedPrefs.setRecordRunning(true, activity);
        start.performClick();
        assertEquals("STOP_RECORD", shadowOf(activity).getNextStartedService().getAction());
        // With the inside-button preference off, the next resume hides the start button.
        SharedPrefs.showInsideButton(false);
        controller.pause().resume();
        assertEquals(View.GONE, start.getVisibility());
    }

    @Test
    public void emptyFolderShowsNoVideoText() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.list_view)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_video).getVisibility());
    }

    @Test
    public void tappedRowPlaysPausesSeeksAndResumesAfterRecreation() throws Exception {
        File file = video("clip.mp4", 100);
        MainActivity list = launch(new Intent(Intent.ACTION_MAIN)).get();
        ((LinearLayout) list.findViewById(R.id.list_view)).getChildAt(0).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals("SHOW_VIDEO", play.getAction());
        assertEquals(file.getAbsolutePath(), play.getStringExtra("PATH"));

        ActivityController<MainActivity> controller = launch(play);
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_layout).getVisibility());
        UniversalMediaController media = activity.findViewById(R.id.media_controller);
        TextView time = media.findViewById(R.id.controller_time);
        // The time label reads current position / total, and the total must come from the
        // registered 65000 ms.
        assertTrue(time.getText().toString(), time.getText().toString().endsWith(" / 01:05"));

        SeekBar seek = media.findViewById(R.id.controller_seek);
        // Targets the middle of the track inside the padding, which maps to about 65000 / 2 =
        // 32500 ms. The assertion allows 30000 to 35000 for thumb rounding.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            seek.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, seek.getHeight() / 2f, 0));
        }
        // Idling runs the work the touches posted, so the seek has taken effect before the
        // position is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int position = media.getLastPosition();
        assertTrue(String.valueOf(position), position > 30000 && position < 35000);

        media.findViewById(R.id.controller_play).performClick();
        settle();
        // After the play button click and settle, the position must stay within 10 ms of the seek
        // point.
        assertEquals(position, media.getLastPosition(), 10);

        // Recreation rebuilds the activity. The restored controller must resume at or after the
        // position reached before.
        controller.recreate();
        settle();
        UniversalMediaController restored = controller.get().findViewById(R.id.media_controller);
        assertTrue(String.valueOf(restored.getLastPosition()), restored.getLastPosition() >= position);
        // Played on, paused and played again, it goes on from where it was paused.
        settle();
        View playRestored = restored.findViewById(R.id.controller_play);
        playRestored.performClick();
        int paused = restored.getLastPosition();
        // Between recreation and this click, playback has moved on by more than one second.
        assertTrue(paused + " after " + position, paused > position + 1000);
        playRestored.performClick();
        idleFor(100);
        // After the second click and 100 ms of looper time, the position stays within 200 ms of
        // where it paused.
        assertEquals(paused, restored.getLastPosition(), 200);

        // The back button must both hide the container and remove the player fragment from it.
        restored.getBackButton().performClick();
        settle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.container_layout).getVisibility());
        assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout));
    }

    @Test
    public void renameGetsACounterWhenTakenCancelKeepsTheNameAndTheRenamedRowDeletes() throws Exception {
        File file = video("20260101_120000.mp4", 100);
        video("clip.mp4", 100);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        LinearLayout list = activity.findViewById(R.id.list_view);
        int index = 1; // newest name first: clip, then 20260101_120000

        AlertDialog dialog = dialogFrom(list.getChildAt(index), R.id.icon_rename);
        TextView input = dialog.findViewById(R.id.text_input);
        assertEquals("20260101_120000", input.getText().toString());
        // 15 is the full length of 20260101_120000, so the whole name without its extension is
        // preselected.
        assertEquals(15, input.getSelectionEnd() - input.getSelectionStart());
        // Cancel leaves the file under its old name.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());

        dialog = dialogFrom(list.getChildAt(index), R.id.icon_rename);
        ((TextView) dialog.findViewById(R.id.text_input)).setText("clip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(file.exists());
        assertTrue(new File(folder, "clip(1).mp4").exists());
        assertEquals("clip(1)", text(list.getChildAt(index), R.id.text_title));

        // Confirming delete on the renamed row removes clip(1).mp4 and its row, leaving only clip.
        dialogFrom(list.getChildAt(index), R.id.icon_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(folder, "clip(1).mp4").exists());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void deleteAsksFirstAndShareSendsTheVideo() throws Exception {
        File file = video("clip.mp4", 100);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        LinearLayout list = activity.findViewById(R.id.list_view);

        // Sharing goes through a chooser; the inner intent must carry type video/mp4 and a stream
        // URI whose path is the file's.
        list.getChildAt(0).findViewById(R.id.icon_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(file.getAbsolutePath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Declining the confirmation keeps both the file and its row; only the positive button
        // deletes.
        dialogFrom(list.getChildAt(0), R.id.icon_delete).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());
        assertEquals(1, list.getChildCount());
        dialogFrom(list.getChildAt(0), R.id.icon_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(file.exists());
        assertEquals(0, list.getChildCount());
    }
}
