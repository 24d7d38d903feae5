/*
 * Drives the settings page of MainActivity, the third ViewPager page, and checks that each row,
 * switch and dialog updates both SharedPrefs and the label the page shows. settings() launches the
 * activity and selects that page, and text reads a label back. Further tests cover the resolution
 * dialog on a default display and on a 720 px display. They also cover the save-folder picker,
 * driven through its private callbacks field while a CatalogEvents subscriber records the
 * CatalogChangeEvents posted. The rate-us, share and update actions are checked through the
 * intents they start.
 */
package screen.recorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.dialogs.RateUsDialog;
import screen.recorder.pro.dialogs.UpdateDialog;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.SharedPrefs;

public class SettingsTest extends AppTestBase {

    /**
     * Returns the launched activity with ViewPager page 2 selected, settled before any settings
     * view is read.
     */
    private MainActivity settings() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        settle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsAndSwitchesFlipTheStoredFlags() {
        MainActivity activity = settings();
        // Sounds start on. A click on the row turns the flag off, and both the label and the
        // switch follow.
        assertEquals("On", text(activity, R.id.settings_current_sounds));
        activity.findViewById(R.id.settings_sounds_layout).performClick();
        assertFalse(SharedPrefs.isSoundsOn());
        assertEquals("Off", text(activity, R.id.settings_current_sounds));
        assertFalse(((Switch) activity.findViewById(R.id.settings_sounds_switch)).isChecked());

        Switch camera = activity.findViewById(R.id.settings_cam_enabled_switch);
        // Clicking the switch itself, not its row, must also store the flag and update the label.
        camera.performClick();
        assertTrue(SharedPrefs.isCamEnabled());
        assertTrue(camera.isChecked());
        assertEquals("On", text(activity, R.id.settings_current_cam_enabled));

        activity.findViewById(R.id.settings_tools_layout).performClick();
        assertTrue(SharedPrefs.isShowingTouches());
        activity.findViewById(R.id.settings_inside_button_layout).performClick();
        assertFalse(SharedPrefs.isInsideButtonShow());

        // The window row shows the stored flag inverted.
        assertEquals("Off", text(activity, R.id.settings_current_overlay_window));
        // After the click the stored flag is false while the label reads On, because the row shows
        // the inverse of isShowingWindow.
        activity.findViewById(R.id.settings_overlay_window_layout).performClick();
        assertFalse(SharedPrefs.isShowingWindow());
        assertEquals("On", text(activity, R.id.settings_current_overlay_window));
        assertTrue(((Switch) activity.findViewById(R.id.settings_overlay_window_switch)).isChecked());

        while (shadowOf(activity).getNextStartedService() != null) {
            // Drains the services the launch started.
        }
        // The overlay button row turns isButtonOn off and starts a service with action
        // SHOW_HIDE_BUTTON. The drain above makes this the next started service rather than one
        // from the launch.
        activity.findViewById(R.id.settings_overlay_button_layout).performClick();
        assertFalse(SharedPrefs.isButtonOn());
        assertEquals("SHOW_HIDE_BUTTON", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void resolutionDialogStoresTheChoiceAndCancelKeepsIt() {
        MainActivity activity = settings();
        // The default choice is 1080p, checked as the first radio button, which is index 0.
        assertEquals("1080p", text(activity, R.id.settings_current_resolution));
        activity.findViewById(R.id.settings_resolution_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = dialog.findViewById(R.id.radio_group_resolutions);
        assertEquals(6, group.getChildCount());
        assertEquals(R.id.first, group.getCheckedRadioButtonId());
        // The third button maps to index 2, which stores 540x960 and labels the row 540p.
        group.check(R.id.third);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, SharedPrefs.getSelectedResolution());
        assertEquals(540, SharedPrefs.getDisplaySettingsWidth());
        assertEquals(960, SharedPrefs.getDisplaySettingsHeight());
        assertEquals("540p", text(activity, R.id.settings_current_resolution));

        // The dialog reopens on the stored choice. The negative button discards the newly checked
        // sixth button, so index 2 and width 540 remain.
        activity.findViewById(R.id.settings_resolution_layout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        group = dialog.findViewById(R.id.radio_group_resolutions);
        assertEquals(R.id.third, group.getCheckedRadioButtonId());
        group.check(R.id.sixth);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, SharedPrefs.getSelectedResolution());
        assertEquals(540, SharedPrefs.getDisplaySettingsWidth());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void on720PxDisplayWiderResolutionsAreLeftOutAndAStoredOneStepsDown() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(720, SharedPrefs.getDisplayWidth());
        // Index 0 (1080p) is wider than this display, so opening settings steps the stored index
        // down to 1 (720p).
        SharedPrefs.setSelectedResolution(0);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        settle();
        assertEquals("720p", text(activity, R.id.settings_current_resolution));
        assertEquals(1, SharedPrefs.getSelectedResolution());

        activity.findViewById(R.id.settings_resolution_layout).performClick();
        RadioGroup group = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_group_resolutions);
        // Only five choices are offered, and the first is the 720p button because the 1080p one is
        // left out.
        assertEquals(5, group.getChildCount());
        assertEquals(R.id.second, group.getChildAt(0).getId());
    }

    public static class CatalogEvents {
        final List<CatalogChangeEvent> received = new ArrayList<>();

        @Subscribe
        public void onEvent(CatalogChangeEvent event) {
            received.add(event);
        }
    }

    @Test
    public void folderPickerStoresTheChosenFolderAndAnEmptyChoiceKeepsIt() throws Exception {
        MainActivity activity = settings();
        String before = SharedPrefs.getCurrentSaveFolder();
        assertEquals(before, text(activity, R.id.settings_save_folder));
        // Storage permissions are granted first so that the folder row opens the picker dialog.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.settings_save_folder_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // getField reads the picker's private callbacks listener; calling onSelectedFilePaths on
        // it acts as the user's choice.
        DialogSelectionListener choose = getField(picker, "callbacks");
        CatalogEvents events = new CatalogEvents();
        EventBus.getDefault().register(events);

        // An empty selection must leave the stored folder unchanged.
        choose.onSelectedFilePaths(new String[0]);
        settle();
        assertEquals(before, SharedPrefs.getCurrentSaveFolder());

        choose.onSelectedFilePaths(new String[]{"/sdcard/Movies"});
        settle();
        // The subscriber is unregistered from the shared default bus, so it does not outlive this
        // test.
        EventBus.getDefault().unregister(events);
        assertEquals("/sdcard/Movies", SharedPrefs.getCurrentSaveFolder());
        assertEquals("/sdcard/Movies", text(activity, R.id.settings_save_folder));
        // Only the last received event is checked, and it must report a change.
        assertTrue(events.received.get(events.received.size() - 1).isChange());
    }

    @Test
    public void rateUsFallsBackToTheWebPageAndShareSendsTheText() {
        MainActivity activity = settings();
        // With checkActivities on, starting an intent no activity resolves throws. Only the web
        // page intent below is made resolvable, so the rate action must fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=screen.recorder.pro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        activity.findViewById(R.id.settings_rate_us_layout).performClick();
        // Both the settings row and the rate dialog's button must end on the same web page.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        RateUsDialog.showDialog(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_rate).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Checking is turned off so the share chooser can start without a registered resolver.
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.findViewById(R.id.settings_share_layout).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.text_share_value), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAndUpdateDialogsOpenTheirPagesOrClose() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        RateUsDialog.showDialog(activity);
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.button_rate).performClick();
        // Without activity checks, the market intent is recorded as started, and the dialog
        // closes.
        assertEquals("market://details?id=screen.recorder.pro", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(rate.isShowing());

        RateUsDialog.showDialog(activity);
        rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.button_later).performClick();
        assertFalse(rate.isShowing());
        // Closing with later must not set the flag that stops the rate dialog from showing again.
        assertFalse(SharedPrefs.isRateDialogNoShow());

        UpdateDialog.showDialog(activity);
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.button_update).performClick();
        // The update button opens a view intent, and no just closes the dialog.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(update.isShowing());
        UpdateDialog.showDialog(activity);
        update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.button_no).performClick();
        assertFalse(update.isShowing());
    }
}
