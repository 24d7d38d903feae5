/*
 * Lets the user pick a recording resolution from a radio group and saves it as both an index and a
 * width and height. showDialog reads the saved index into the static currentSelected before
 * getView builds the view, so the matching radio button starts checked. Radio buttons whose value
 * is wider than the display are then removed. Checking a button only changes currentSelected;
 * nothing is saved until accept, which stores the width, height and index and tells the settings
 * fragment to refresh.
 */
package screen.recorder.pro.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RadioGroup;

import screen.recorder.pro.R;
import screen.recorder.pro.fragments.SettingsFragment;
import screen.recorder.pro.utils.Constants;
import screen.recorder.pro.utils.SharedPrefs;

/**
 * Implements Constants so that resolutions and widthHeightMap can be used unqualified.
 */
public class DisplayResolutionsDialog implements Constants{

    private static AlertDialog alert;
    /**
     * Index into resolutions, and also the position of the radio ID (first to sixth) in the
     * switches below. It is changed on every check but only saved on accept.
     */
    private static int currentSelected;
    public static void showDialog(Context context, SettingsFragment settingsFragment) {

        SharedPrefs.initSharedPreferences(context);
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        // Must run before getView, which checks the radio button for this value. Because cancel
        // saves nothing, the next showDialog starts again from the stored index.
        currentSelected = SharedPrefs.getSelectedResolution();
        alert = new AlertDialog.Builder(ctw).setView(getView(context))
                .setPositiveButton(R.string.text_accept, (dialog, which) -> {
                    setResolutions(resolutions, currentSelected);
                    SharedPrefs.setSelectedResolution(currentSelected);
                    alert.dismiss();
                    settingsFragment.updateResolution();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
    }

    private static View getView(Context context) {

        View view = View.inflate(context, R.layout.display_resolutions_dialog, null);
        RadioGroup radioGroup = view.findViewById(R.id.radio_group_resolutions);
        getSelection(currentSelected, radioGroup);
        // The check is set before the removals. Removed views take their IDs with them, and the
        // checks are by ID, so the remaining buttons still map to the same indices.
        setAvailableResolutions(radioGroup);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            switch (checkedId){

                case R.id.first:
                    currentSelected = 0;
                    break;
                case R.id.second:
                    currentSelected = 1;
                    break;
                case R.id.third:
                    currentSelected = 2;
                    break;
                case R.id.fourth:
                    currentSelected = 3;
                    break;
                case R.id.fifth:
                    currentSelected = 4;
                    break;
                case R.id.sixth:
                    currentSelected = 5;
                    break;
                // An unknown ID falls back to the stored selection rather than keeping the last
                // click.
                default:
                    currentSelected = SharedPrefs.getSelectedResolution();
                    break;
            }
        });

        return view;
    }

    // Removes the options that are wider than the device display
    private static void setAvailableResolutions(RadioGroup radioGroup) {

        int index = 0;
        // Each entry is a number with a "p" suffix, so "720p" parses to 720. Leading views are
        // removed while the entry is wider than the display. For example, with entries "1440p"
        // then "1080p" and a display width of 1080, the first radio button is removed and the loop
        // stops at 1080.
        while (SharedPrefs.getDisplayWidth() < Integer.parseInt(resolutions[index].replace("p", ""))){

            radioGroup.removeViewAt(0);
            index++;
        }
    }

    private static void getSelection(int currentSelected, RadioGroup radioGroup) {

        switch (currentSelected){

            case 0:
                radioGroup.check(R.id.first);
                break;
            case 1:
                radioGroup.check(R.id.second);
                break;
            case 2:
                radioGroup.check(R.id.third);
                break;
            case 3:
                radioGroup.check(R.id.fourth);
                break;
            case 4:
                radioGroup.check(R.id.fifth);
                break;
            case 5:
                radioGroup.check(R.id.sixth);
                break;
            default:
                break;
        }
    }

    private static void setResolutions(String[] resolutions, int i) {

        // For example, index 2 holding "720p" gives width 720, and the height is whatever
        // widthHeightMap maps 720 to.
        int width = Integer.parseInt(resolutions[i].replace("p", ""));
        // The width must be a key of widthHeightMap, because the looked-up value is unboxed to
        // int.
        int height = widthHeightMap.get(width);
        SharedPrefs.setDisplaySettingsWidth(width);
        SharedPrefs.setDisplaySettingsHeight(height);
    }
}
