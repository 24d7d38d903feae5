/*
 * Shows a rounded, non-cancelable prompt offering an update. The update button opens a web address
 * with ACTION_VIEW and dismisses; the no button only dismisses. Nothing is stored either way. As
 * in the other dialogs, a static field holds the dialog so the click listeners can close it.
 */
package screen.recorder.pro.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import screen.recorder.pro.R;

public class UpdateDialog {

    private static AlertDialog alert;

    public static void showDialog(Context context) {

        alert = new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog_Alert).setView(getView(context)).create();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        // A white drawable with a 25-pixel corner radius replaces the window background to round
        // the corners.
        gradientDrawable.setCornerRadius(25f);
        alert.getWindow().setBackgroundDrawable(gradientDrawable);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private static View getView(Context context) {

        View view = View.inflate(context, R.layout.update_dialog, null);
        TextView update = view.findViewById(R.id.button_update);
        update.setOnClickListener(v -> {

            // The URL is handed to whatever activity handles ACTION_VIEW, normally a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://redirect.appmetrica.yandex.com/serve/YOUR_TRACKING_ID")));
            alert.dismiss();
        });

        TextView noUpdate = view.findViewById(R.id.button_no);
        // Declining records nothing, so the choice is not remembered.
        noUpdate.setOnClickListener(v -> alert.dismiss());

        return view;
    }
}
