/*
 * A floating camera preview that shows the front camera through the otaliastudios CameraView
 * library and can be dragged, resized and closed. Dragging the preview moves the overlay window
 * and saves its position. The resize handle changes the window's width and height, and the close
 * handle releases the camera and removes the window. All three update the window through the
 * params given to setParams, which must be called before any touch reaches them.
 */
package screen.recorder.pro.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.Facing;

import screen.recorder.pro.R;
import screen.recorder.pro.utils.SharedPrefs;

public class CameraView extends FrameLayout implements View.OnTouchListener {

  private int camWidth;
  private int camHeight;
  private com.otaliastudios.cameraview.CameraView cameraView;
  private float initialTouchX;
  private float initialTouchY;
  private int initialX;
  private int initialY;
  private int originalXPos;
  private int originalYPos;
  private WindowManager.LayoutParams lParams;
  private WindowManager winManager;
  private float initTouchX;
  private float initTouchY;
  private int startWidth;
  private int startHeight;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CameraView(@NonNull Context context) throws CameraAccessException {
    super(context);
    initView(context);

  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CameraView(@NonNull Context context, @Nullable AttributeSet attrs)
      throws CameraAccessException {
    super(context, attrs);
    initView(context);
  }

  @SuppressLint("ClickableViewAccessibility")
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void initView(Context context) throws CameraAccessException {
    SharedPrefs.initSharedPreferences(context);
    // A starting guess of two thirds of the display width; the first layout pass replaces it with
    // the measured preview size.
    camWidth = SharedPrefs.getDisplayWidth() / 3 * 2;

    View view = LayoutInflater.from(context).inflate(R.layout.camera_layout, null);
    addView(view);

    cameraView = findViewById(R.id.camera_view);
    cameraView.addCameraListener(new CameraListener() {
      @Override
      public void onCameraError(@NonNull CameraException exception) {
        Log.e("CAMERA ", exception.getMessage());
      }
    });

    // Reads the preview's measured size once and seeds startWidth and startHeight, the base sizes
    // for the first resize drag.
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        camWidth = cameraView.getWidth();
        camHeight = cameraView.getHeight();

        if (startWidth == 0) {
          startWidth = camWidth;
        }
        if (startHeight == 0) {
          startHeight = camHeight;
        }
        cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    };
    cameraView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

    // listen touch events
    cameraView.setOnTouchListener(this);
    cameraView.setFacing(Facing.FRONT);

    // close button
    LinearLayout camCloseButton = findViewById(R.id.cam_close_button);
    camCloseButton.setOnClickListener(v -> destroyCam());

    // resize button
    LinearLayout camResizeButton = findViewById(R.id.cam_resize_button);
    // Resize drag: each axis gets the start size plus the raw finger travel on that axis.
    camResizeButton.setOnTouchListener((v, event) -> {
      try {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            initTouchX = event.getRawX();
            initTouchY = event.getRawY();
            return true;
          case MotionEvent.ACTION_UP:
            // On release, the window's current size becomes the base for the next resize, so
            // successive drags add up.
            startHeight = lParams.height;
            startWidth = lParams.width;
            return true;
          case MotionEvent.ACTION_MOVE:
            camWidth = (int) (startWidth + (event.getRawX() - initTouchX));
            camHeight = (int) (startHeight + (event.getRawY() - initTouchY));

            // With display width 1080, height is kept between 240 and 720 and width between 360
            // and 1080. An out-of-range axis keeps its old size, and the window's size becomes the
            // next start size on release.
            if (camHeight <= (SharedPrefs.getDisplayWidth() * 1.5 / 2.25)
                && camHeight >= ((SharedPrefs.getDisplayWidth() / 2.25) / 2)) {
              lParams.height = camHeight;
            }
            if (camWidth <= SharedPrefs.getDisplayWidth()
                && camWidth >= ((SharedPrefs.getDisplayWidth() / 1.5) / 2)) {
              lParams.width = camWidth;
            }
            // Inside the lambda, this still refers to the CameraView, so the overlay window itself
            // is resized.
            winManager.updateViewLayout(this, lParams);
            return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    });
  }

  /**
   * Stops the preview and hides it, but leaves the overlay window attached.
   */
  public void stopCam() {
    cameraView.stop();
    cameraView.setVisibility(GONE);
  }

  /**
   * Releases the camera and removes the overlay from the window manager.
   */
  public void destroyCam() {
    cameraView.destroy();
    winManager.removeView(this);
  }

  public void startCam() {
    cameraView.start();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    try {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          initialX = lParams.x;
          initialY = lParams.y;
          originalXPos = lParams.x;
          originalYPos = lParams.y;
          initialTouchX = event.getRawX();
          initialTouchY = event.getRawY();
          return true;
        case MotionEvent.ACTION_UP:
          // Under 20 pixels on both axes is a tap, passed to the preview's click handling. A
          // longer drag saves the new position and gravity.
          if (Math.abs(lParams.x - originalXPos) < 20
              && Math.abs(lParams.y - originalYPos) < 20) {
            v.callOnClick();
            return false;
          } else {
            // new camera position
            SharedPrefs.setLastCamPositionX(lParams.x);
            SharedPrefs.setLastCamPositionY(lParams.y);
            SharedPrefs.setCamGravity(lParams.gravity);
          }
          return true;

        case MotionEvent.ACTION_MOVE:
          // The window position follows the raw finger movement from where the drag began.
          lParams.x = initialX + (int) (event.getRawX() - initialTouchX);
          lParams.y = initialY + (int) (event.getRawY() - initialTouchY);
          winManager.updateViewLayout(this, lParams);
          return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Must run before any touch or close, since all of them use these params and this window
   * manager.
   */
  public void setParams(WindowManager.LayoutParams mParams, WindowManager mWm) {
    lParams = mParams;
    winManager = mWm;
  }
}
