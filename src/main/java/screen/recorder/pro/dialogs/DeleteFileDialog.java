/*
 * Asks the user to confirm a deletion and, on the delete button, hands the deletion to the adapter
 * passed in. The dialog itself touches no files. Both showDialog overloads build the same
 * non-cancelable dialog from one layout. One calls deleteDialog() with no argument on a
 * BaseAdapter; the other passes the chosen File to a ListFilesAdapter.
 */
package screen.recorder.pro.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.io.File;

import screen.recorder.pro.R;
import screen.recorder.pro.adapters.BaseAdapter;
import screen.recorder.pro.adapters.ListFilesAdapter;

public class DeleteFileDialog {

    /**
     * Each showDialog call replaces this field. The button lambdas read it only when clicked, so
     * they dismiss whichever dialog was shown last.
     */
    private static AlertDialog alert;

    @SuppressLint("PrivateResource")
    public static void showDialog(Context context, BaseAdapter videosRecyclerAdapter) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert = new AlertDialog.Builder(ctw).setView(getView(context))
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    alert.dismiss();
                    // The dialog is dismissed before the adapter is called, so it is already
                    // closing while the deletion runs.
                    videosRecyclerAdapter.deleteDialog();
                })
                .create();
        // With cancel and outside-touch disabled, neither the back key nor a tap outside closes
        // the dialog, so only the two buttons do.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();

    }


    private static View getView(Context context) {

        return View.inflate(context, R.layout.delete_file_dialog, null);
    }

    /**
     * Same dialog as above, except the file to delete is captured by the lambda and passed to the
     * adapter.
     */
    public static void showDialog(Context context, ListFilesAdapter listFilesAdapter, File mFile) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert = new AlertDialog.Builder(ctw).setView(getView(context))
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    alert.dismiss();
                    listFilesAdapter.deleteDialog(mFile);
                })
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
    }
}
