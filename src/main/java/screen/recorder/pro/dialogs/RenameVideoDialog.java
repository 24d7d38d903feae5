/*
 * Prompts for a new file name and renames a recording or screenshot. The text field is pre-filled
 * and fully selected, and the keyboard is forced open. On accept, the new name plus extension is
 * resolved in the save folder, with "(n)" appended until the name is free. One overload renames
 * the file itself and updates a BaseAdapter only on success. The other passes the old and the new
 * File to a ListFilesAdapter without renaming. The dialog, the text field and the keyboard manager
 * are static, shared by both overloads and replaced on each call.
 */
package screen.recorder.pro.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import screen.recorder.pro.R;
import screen.recorder.pro.adapters.BaseAdapter;
import screen.recorder.pro.adapters.ListFilesAdapter;
import screen.recorder.pro.utils.SharedPrefs;

public class RenameVideoDialog {

    private static AlertDialog alert;
    @SuppressLint("StaticFieldLeak")
    private static TextInputEditText inputEditText;
    private static InputMethodManager imm;

    @SuppressLint("PrivateResource")
    public static void showDialog(Context context, File file, String fileName,
                                  BaseAdapter videosRecyclerAdapter, String extension) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        alert = new AlertDialog.Builder(ctw).setView(getView(context, fileName))
                .setPositiveButton(R.string.text_accept, (dialog, which) -> {

                    File mFolder;
                    // Only ".mp4" goes to the save folder itself. Any other extension goes to its
                    // screenshots subfolder.
                    if (extension.equals(".mp4"))
                        mFolder = new File(SharedPrefs.getCurrentSaveFolder());
                    else
                        mFolder = new File(SharedPrefs.getCurrentSaveFolder(), "/screenshots");

                    File newFile = new File(mFolder, inputEditText.getText().toString() + extension);
                    int m = 1;
                    // The counter goes up until a free name is found. For example, if "clip.mp4"
                    // and "clip(1).mp4" exist, the file becomes "clip(2).mp4". The text is read
                    // again on every pass.
                    while (newFile.exists()) {

                        newFile = new File(mFolder, inputEditText.getText().toString() + "(" + m + ")" + extension);
                        m++;
                    }
                    // renameTo returns false on failure, and then the adapter is not told about
                    // the new file.
                    if (file.renameTo(newFile))
                        videosRecyclerAdapter.updateVideoFiles(newFile);
                    alert.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
        // Focus and the forced keyboard come after show(), once the dialog's window exists.
        inputEditText.requestFocus();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Runs on every dismissal, including both buttons. It hides the forced keyboard and lets
        // the adapter refresh.
        alert.setOnDismissListener(dialog -> {

            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            videosRecyclerAdapter.updateDialog();
        });

    }

    private static View getView(Context context, String fileName) {

        View view = View.inflate(context, R.layout.rename_file_dialog, null);
        inputEditText = view.findViewById(R.id.text_input);
        inputEditText.setText(fileName);
        inputEditText.setFocusableInTouchMode(true);
        // Selecting the whole name means the first keystroke replaces it. The extension is not
        // part of this text; it is appended on accept.
        inputEditText.setSelection(0, fileName.length());

        return view;
    }

    public static void showDialog(Context context, File file, String fileName, ListFilesAdapter listFilesAdapter,
                                  String extension) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        alert = new AlertDialog.Builder(ctw).setView(getView(context, fileName))
                .setPositiveButton(R.string.text_accept, (dialog, which) -> {

                    File mFolder;
                    if (extension.equals(".mp4"))
                        mFolder = new File(SharedPrefs.getCurrentSaveFolder());
                    else
                        mFolder = new File(SharedPrefs.getCurrentSaveFolder(), "/screenshots");

                    File newFile = new File(mFolder, inputEditText.getText().toString() + extension);
                    int m = 1;
                    while (newFile.exists()) {

                        newFile = new File(mFolder, inputEditText.getText().toString() + "(" + m + ")" + extension);
                        m++;
                    }
                    // No renameTo happens here. The old and the new File are both handed to
                    // updateVideoFiles.
                    listFilesAdapter.updateVideoFiles(file, newFile);
                    alert.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
        inputEditText.requestFocus();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Unlike the other overload, dismissal only hides the keyboard and does not notify the
        // adapter.
        alert.setOnDismissListener(dialog -> imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0));
    }
}
