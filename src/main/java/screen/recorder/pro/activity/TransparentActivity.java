/*
 * Shows the system screen-capture consent dialog, then passes the resulting MediaProjection to
 * RecordService and MyScreenShotService and starts one of them according to the VALUE extra. A
 * SharedPrefs flag gates the request: while it is unset, onCreate sets it and asks for consent;
 * while it is set, onCreate opens MainActivity instead. Below Lollipop it finishes at once. VALUE
 * is read in onCreate and used in onActivityResult, so both must run on the same instance.
 */
package screen.recorder.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import screen.recorder.pro.R;
import screen.recorder.pro.services.MyScreenShotService;
import screen.recorder.pro.services.RecordService;
import screen.recorder.pro.utils.SharedPrefs;

public class TransparentActivity extends Activity {
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private static final int RECORD_REQUEST_CODE = 111;
    private String extra;
    /**
     * Empty override drops the persistable-state variant only; the plain
     * onSaveInstanceState(Bundle) still runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            SharedPrefs.initSharedPreferences(this);
            // The flag is set before the request, so any later onCreate while it stays set goes to
            // the MainActivity branch.
            if (!SharedPrefs.isGeted()) {
                SharedPrefs.setGeted(true);
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extra = extras.getString("VALUE");
            }
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (projectionManager != null) {
                        Intent project = projectionManager.createScreenCaptureIntent();
                        try {
                            // If launching the consent screen throws, the trace is printed and the
                            // activity stays open with no request pending.
                            startActivityForResult(project, RECORD_REQUEST_CODE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // NO_HISTORY keeps MainActivity off the back stack once the user leaves it; this
                // activity is not finished here.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user declines, the activity closes without starting anything.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (data != null) {
                    try {
                        // One projection object is shared by both services; an exception here is
                        // swallowed and the start step below still runs.
                        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        RecordService.setMediaProject(mediaProjection);
                        MyScreenShotService.setMediaProject(mediaProjection);
                    } catch (Exception e) {
                    }

                    if (extra != null && !extra.isEmpty()) {
                        // An unrecognised VALUE starts no service but the activity still closes.
                        switch (extra) {
                            case "RECORD":
                                startService(new Intent(this, RecordService.class).setAction("START_RECORD"));
                                break;
                            case "SCREEN":
                                startService(new Intent(this, MyScreenShotService.class).setAction("START_SCREEN"));
                                break;
                            case "RECORD_WITHOUT":
                                startService(new Intent(this, RecordService.class).setAction("START_RECORD_WITHOUT"));
                                break;
                        }
                        // On a plain Activity onBackPressed finishes it; finish() follows as well.
                        onBackPressed();
                        finish();
                    }
                }
            }
        } else if (requestCode == RECORD_REQUEST_CODE) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a projection exists, coming back to the foreground closes the activity.
        if (mediaProjection != null)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent("screen.recorder.TOGGLE_BUTTON"));
        // Clearing the intent in onDestroy and onStop drops the launch intent with its VALUE
        // extra.
        setIntent(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setIntent(null);
    }

}
