/*
 * Shows a rounded, non-cancelable prompt with three text buttons: rate, later and no. Rate opens
 * the app's store listing and dismisses. Later only dismisses. No stores a flag through
 * SharedPrefs that the rate dialog should not be shown again, and dismisses. The button listeners
 * reach the dialog through a static field set in showDialog.
 */
package screen.recorder.pro.dialogs;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import screen.recorder.pro.R;
import screen.recorder.pro.utils.SharedPrefs;

public class RateUsDialog {

    /**
     * getView runs before create() returns, so this is assigned only after the listeners exist.
     * They read it at click time.
     */
    private static AlertDialog alert;

    @SuppressLint("PrivateResource")
    public static void showDialog(Context context) {

        alert = new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog_Alert).setView(getView(context)).create();
        // A white drawable with a 25-pixel corner radius replaces the window background to give
        // rounded corners.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(25f);
        alert.getWindow().setBackgroundDrawable(gradientDrawable);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    private static View getView(Context context) {

        View view = View.inflate(context, R.layout.rate_us_dialog, null);
        // Prefs are set up here so that setRateDialogNoShow can write when the no button is
        // clicked.
        SharedPrefs.initSharedPreferences(context);
        TextView rate = view.findViewById(R.id.button_rate);
        rate.setOnClickListener(v -> {

            // The market: scheme needs an app-store app. If no activity handles it, the catch
            // opens the same listing over http. NEW_TASK is set because the context may not be an
            // Activity.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=screen.recorder.pro")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                // No app store: the web listing, as in the settings.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=screen.recorder.pro")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Reached after either intent. The dialog closes whether the store or the web page
            // opened.
            alert.dismiss();
        });
        TextView remindLater = view.findViewById(R.id.button_later);
        // Later records nothing, so the rate prompt is not suppressed.
        remindLater.setOnClickListener(v ->  alert.dismiss());

        TextView noRate = view.findViewById(R.id.button_no);
        noRate.setOnClickListener(v -> {

            SharedPrefs.setRateDialogNoShow();
            alert.dismiss();
        });

        return view;
    }
}
