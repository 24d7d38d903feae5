/*
 * Shows the recorder's settings screen, where each row mirrors one preference stored in
 * SharedPrefs and toggles it on tap. onViewCreated binds the rows and switches, fills every label
 * from the stored values, and builds a directory picker for the save folder. Taps on a row or its
 * switch all reach onClick, which flips the preference and then calls the matching update method
 * to redraw the label and switch from the stored value. The resolution row opens a dialog that is
 * handed this fragment, and setResolution keeps the stored resolution index within the display
 * width. A change of save folder is posted on the default EventBus.
 */
package screen.recorder.pro.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.pro.R;
import screen.recorder.pro.dialogs.DisplayResolutionsDialog;
import screen.recorder.pro.services.PushService;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.Constants;
import screen.recorder.pro.utils.SharedPrefs;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, Constants {

    /**
     * These views are looked up in onViewCreated and stay null until then, which is why each
     * update method checks them before use.
     */
    private Switch switchSound, switchButton, switchInsideButton, switchWindow, switchShowTouches, switchCam;
    private TextView currentSounds, currentButton, currentCam,
            currentResolution, currentSavePath, currentTools, currentWindow, currentInsideButton;
    /**
     * Built once per view in onViewCreated and shown from onClick when the save-folder row is
     * tapped.
     */
    private FilePickerDialog pickerDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout resolutionsLayout = view.findViewById(R.id.settings_resolution_layout);
        LinearLayout soundsLayout = view.findViewById(R.id.settings_sounds_layout);
        LinearLayout overlayButtonLayout = view.findViewById(R.id.settings_overlay_button_layout);
        LinearLayout savePathLayout = view.findViewById(R.id.settings_save_folder_layout);
        LinearLayout rateUsLayout = view.findViewById(R.id.settings_rate_us_layout);
        LinearLayout shareLayout = view.findViewById(R.id.settings_share_layout);
        LinearLayout buttonInside = view.findViewById(R.id.settings_inside_button_layout);
        LinearLayout overlayWindow = view.findViewById(R.id.settings_overlay_window_layout);
        LinearLayout toolsLayout = view.findViewById(R.id.settings_tools_layout);
        LinearLayout cameraLayout = view.findViewById(R.id.settings_cam_layout);
        // Every row shares this fragment as its click listener, and onClick tells the rows apart
        // by view id.
        cameraLayout.setOnClickListener(this);
        toolsLayout.setOnClickListener(this);
        resolutionsLayout.setOnClickListener(this);
        soundsLayout.setOnClickListener(this);
        savePathLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        overlayButtonLayout.setOnClickListener(this);
        buttonInside.setOnClickListener(this);
        overlayWindow.setOnClickListener(this);
        currentResolution = view.findViewById(R.id.settings_current_resolution);
        currentButton = view.findViewById(R.id.settings_current_overlay_button);
        currentSounds = view.findViewById(R.id.settings_current_sounds);
        currentSavePath = view.findViewById(R.id.settings_save_folder);
        currentCam = view.findViewById(R.id.settings_current_cam_enabled);
        switchSound = view.findViewById(R.id.settings_sounds_switch);
        currentWindow = view.findViewById(R.id.settings_current_overlay_window);
        currentInsideButton = view.findViewById(R.id.settings_current_inside_button);
        currentTools = view.findViewById(R.id.settings_current_tools);
        switchInsideButton = view.findViewById(R.id.settings_inside_button_switch);
        switchWindow = view.findViewById(R.id.settings_overlay_window_switch);
        switchShowTouches = view.findViewById(R.id.settings_show_touches_switch);
        switchButton = view.findViewById(R.id.settings_overlay_button_switch);
        switchCam = view.findViewById(R.id.settings_cam_enabled_switch);

        switchCam.setChecked(SharedPrefs.isCamEnabled());
        // A tap flips the switch's own checked state and is then forwarded to the row's click.
        // Both paths therefore run the same toggle in onClick, and the update method there resets
        // the switch from the stored value, so it cannot drift from the preference.
        switchCam.setOnClickListener(v -> cameraLayout.callOnClick());
        switchShowTouches.setChecked(SharedPrefs.isShowingTouches());
        switchShowTouches.setOnClickListener(v -> toolsLayout.callOnClick());
        switchSound.setChecked(SharedPrefs.isSoundsOn());
        switchSound.setOnClickListener(v -> soundsLayout.callOnClick());
        switchButton.setChecked(SharedPrefs.isButtonOn());
        switchButton.setOnClickListener(v -> overlayButtonLayout.callOnClick());
        switchWindow.setChecked(SharedPrefs.isShowingWindow());
        switchWindow.setOnClickListener(v -> overlayWindow.callOnClick());
        switchInsideButton.setChecked(SharedPrefs.isInsideButtonShow());
        switchInsideButton.setOnClickListener(v -> buttonInside.callOnClick());

        // Labels are filled from the stored values before the screen is used. setResolution may
        // also rewrite the stored resolution index.
        setResolution();
        updateSounds();
        updateButton();
        updateShowTouches();
        updateWindow();
        updateInsideButton();
        updateCam();
        currentSavePath.setText(SharedPrefs.getCurrentSaveFolder());

        // The picker allows a single directory. Its root and error directory are both the external
        // storage directory, and a null extension list applies no file filter.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        properties.error_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        properties.offset = new File("/mnt");
        properties.extensions = null;

        pickerDialog = new FilePickerDialog(mActivity, properties);
        pickerDialog.setTitle(getResources().getString(R.string.text_select_directory));

        // Only the first selected path is stored, since the mode is single. A null or empty result
        // leaves the stored folder unchanged, but the label is still refreshed and the event is
        // still posted.
        pickerDialog.setDialogSelectionListener(files -> {
            if(files != null && files.length > 0)
                SharedPrefs.setCurrentSaveFolder(files[0]);
            updateSaveFolder();
        });
    }

    /**
     * Posted to the UI thread so the label is updated there whichever thread calls this. After
     * redrawing, it posts a CatalogChangeEvent carrying "true" on the default EventBus.
     */
    private void updateSaveFolder(){
        mActivity.runOnUiThread(() -> {
            currentSavePath.setText(SharedPrefs.getCurrentSaveFolder());
            EventBus.getDefault().post(new CatalogChangeEvent("true"));
        });
    }

    /**
     * Redraws the sounds label and switch from the stored flag. It is called at setup and after
     * each toggle in onClick.
     */
    private void updateSounds() {
        if (currentSounds != null) {
            if (SharedPrefs.isSoundsOn()) {
                currentSounds.setText(mActivity.getResources().getString(R.string.text_sounds_on));
            } else {
                currentSounds.setText(mActivity.getResources().getString(R.string.text_sounds_off));
            }
        }
        if (switchSound != null) {
            switchSound.setChecked(SharedPrefs.isSoundsOn());
        }
    }

    /**
     * Follows the same pattern for the floating-button flag and reuses the sounds on/off strings
     * for its label.
     */
    private void updateButton() {
        if (currentButton != null) {
            if (SharedPrefs.isButtonOn()) {
                currentButton.setText(mActivity.getResources().getString(R.string.text_sounds_on));
            } else {
                currentButton.setText(mActivity.getResources().getString(R.string.text_sounds_off));
            }
        }
        if (switchButton != null) {
            switchButton.setChecked(SharedPrefs.isButtonOn());
        }
    }

    /**
     * Follows the same pattern for the show-touches flag, which is toggled from the tools row.
     */
    private void updateShowTouches() {
        if (currentTools != null) {
            if (SharedPrefs.isShowingTouches()) {
                currentTools.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentTools.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchShowTouches != null) {
            switchShowTouches.setChecked(SharedPrefs.isShowingTouches());
        }
    }

    /**
     * Unlike the other toggles, the label and switch show the negation of isShowingWindow. A
     * stored false shows the on text and a checked switch. Because onClick flips the stored flag,
     * each tap still inverts what is shown.
     */
    private void updateWindow() {
        if (currentWindow != null) {
            if (!SharedPrefs.isShowingWindow()) {
                currentWindow.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentWindow.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchWindow != null) {
            switchWindow.setChecked(!SharedPrefs.isShowingWindow());
        }
    }

    /**
     * Follows the same pattern for the inside-button flag.
     */
    private void updateInsideButton() {
        if (currentInsideButton != null) {
            if (SharedPrefs.isInsideButtonShow()) {
                currentInsideButton.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentInsideButton.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchInsideButton != null) {
            switchInsideButton.setChecked(SharedPrefs.isInsideButtonShow());
        }
    }

    /**
     * Follows the same pattern for the camera flag.
     */
    private void updateCam() {
        if (currentCam != null) {
            if (SharedPrefs.isCamEnabled()) {
                currentCam.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentCam.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchCam != null) {
            switchCam.setChecked(SharedPrefs.isCamEnabled());
        }
    }

    /**
     * Takes no arguments, because all settings state is read from SharedPrefs.
     */
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onClick(View v) {
        // Each toggle case reads the stored flag, stores its negation and then redraws from
        // storage. A second tap therefore returns to the starting value.
        switch (v.getId()) {
            case R.id.settings_resolution_layout:
                // The dialog receives this fragment. updateResolution is the public method that
                // reapplies the stored resolution on the UI thread.
                DisplayResolutionsDialog.showDialog(v.getContext(), this);
                break;
            case R.id.settings_sounds_layout:
                SharedPrefs.setSoundsOn(!SharedPrefs.isSoundsOn());
                updateSounds();
                break;
            case R.id.settings_tools_layout:
                SharedPrefs.showTouches(!SharedPrefs.isShowingTouches());
                updateShowTouches();
                break;
            case R.id.settings_cam_layout:
                SharedPrefs.setCameraEnabled(!SharedPrefs.isCamEnabled());
                updateCam();
                break;
            case R.id.settings_overlay_button_layout:
                SharedPrefs.setButtonOn(!SharedPrefs.isButtonOn());
                updateButton();
                // The service is started with action SHOW_HIDE_BUTTON only after the new flag has
                // been saved.
                mActivity.startService(new Intent(mActivity, PushService.class).setAction("SHOW_HIDE_BUTTON"));
                break;
            case R.id.settings_overlay_window_layout:
                SharedPrefs.setShowWindow(!SharedPrefs.isShowingWindow());
                updateWindow();
                break;
            case R.id.settings_inside_button_layout:
                SharedPrefs.showInsideButton(!SharedPrefs.isInsideButtonShow());
                updateInsideButton();
                break;
            case R.id.settings_save_folder_layout:
                pickerDialog.show();
                break;
            case R.id.settings_rate_us_layout:
                // The market: scheme is tried first. The flags open the store in a new task and
                // keep it out of the back stack.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=screen.recorder.pro"));
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(rateIntent);
                } catch (Exception e) {
                    // Play Store app missing: fall back to the web listing
                    rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=screen.recorder.pro"));
                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(rateIntent);
                }
                break;
            case R.id.settings_share_layout:
                // Plain-text share through a chooser, so the user picks the target app on every
                // share.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/*");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.text_share_value));
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share)));
                break;
        }
    }

    /**
     * Posts setResolution to the UI thread, so callers on other threads can refresh the resolution
     * label.
     */
    public void updateResolution() {
        mActivity.runOnUiThread(this::setResolution);
    }

    // Steps down to the next resolution until it fits the display width
    private void setResolution() {
        // Every p is removed before parsing, so an entry "720p" gives 720, which is then compared
        // with the stored display width.
        int value = Integer.parseInt(resolutions[SharedPrefs.getSelectedResolution()].replace("p", ""));
        if (value > SharedPrefs.getDisplayWidth()) {
            // Worked case: the stored width is 1080 and the selected entry parses to 1440. Since
            // 1440 > 1080, the index moves up by one and the next entry is parsed, and this
            // repeats until the value is at most 1080. Each step is saved, so the lowered index
            // persists.
            while (value > SharedPrefs.getDisplayWidth()) {
                SharedPrefs.setSelectedResolution(SharedPrefs.getSelectedResolution() + 1);
                value = Integer.parseInt(resolutions[SharedPrefs.getSelectedResolution()].replace("p", ""));
            }
            // Both branches show the entry at the final stored index; only this branch may have
            // changed that index.
            currentResolution.setText(resolutions[SharedPrefs.getSelectedResolution()]);
        } else {
            currentResolution.setText(resolutions[SharedPrefs.getSelectedResolution()]);
        }
    }
}
