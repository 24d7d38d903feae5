/*
 * A floating overlay button that the user drags around the screen and taps to fan four action
 * buttons out on a half circle. Touches on the main button move the overlay window through the
 * WindowManager params given to setParams, which must run before the first layout pass and before
 * any touch. A tap toggles the menu through showMenu, and the main button's tag records whether
 * the menu is open. Each sub-button's offset is recomputed from the region flags and the button
 * position last saved in SharedPrefs. Sub-button clicks broadcast actions or remove the overlay.
 */
package screen.recorder.pro.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.pro.R;
import screen.recorder.pro.services.PushService;
import screen.recorder.pro.utils.SharedPrefs;

public class ActionMenuLayout extends FrameLayout
    implements View.OnTouchListener, View.OnClickListener {

  private ImageView buttonMenu;
  /**
   * Largest absolute x or y offset of any sub-button; setDistances and showSectorMenu only ever
   * raise it. It sizes the window in increaseLayout and shifts the x that onTouch passes to
   * getButtonScreenLocation.
   */
  private float buttonsDistance;
  private int height;
  private float initialTouchX;
  private float initialTouchY;
  private int initialX;
  private int initialY;
  /**
   * Region flags set by getButtonScreenLocation while dragging. isCenter picks the fan's angle
   * range, and the others steer correctButtonPosition. All start false, so the first layout uses
   * the side fan.
   */
  private boolean isCenter;
  private boolean isLeft;
  private boolean isRight;
  private boolean isTop;
  private WindowManager.LayoutParams lParams;
  private WindowManager mWindowManager;
  /**
   * Side length of the square window, set in increaseLayout and used by correctButtonPosition.
   */
  private int newSize;
  private int originalXPos;
  private int originalYPos;
  private PushService pushService;
  private int radius;
  private int width;
  /**
   * Order matters: entry 0 is the record button whose icon is swapped, and each index picks that
   * button's angle on the fan.
   */
  private List<ImageView> imageViews = new ArrayList<>();
  /**
   * Pixel defaults used until the global layout listeners read the measured widths.
   */
  private int subButtonWidth = 60;
  private int buttonWidth = 80;

  public ActionMenuLayout(@NonNull Context context) {
    super(context);
  }

  public ActionMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public ActionMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @SuppressLint("ClickableViewAccessibility")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Reattaching would otherwise append the same four buttons again, which changes the angle step
    // and the fan.
    imageViews.clear();
    ImageView record = findViewById(R.id.record);
    imageViews.add(record);
    ImageView gallery = findViewById(R.id.gallery);
    imageViews.add(gallery);
    ImageView screenshot = findViewById(R.id.screenshot);
    imageViews.add(screenshot);
    ImageView close = findViewById(R.id.close);
    imageViews.add(close);

    if (buttonMenu == null) {
      buttonMenu = findViewById(R.id.button_overlay);
    }

    // Collapsed sub-buttons stay unclickable; showSectorMenu attaches listeners only after each
    // open animation ends.
    for (ImageView view : imageViews) {
      view.setOnClickListener(null);
    }

    buttonMenu.setOnTouchListener(this);
    buttonMenu.setOnClickListener(v -> showMenu());

    // Waits for the first layout pass with a nonzero main button width, then detaches itself,
    // computes the fan, centers the buttons and resizes the window once.
    buttonMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        buttonWidth = buttonMenu.getWidth();
        if (buttonWidth > 0) {
          buttonMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          setDistances();
          setButtons();
          increaseLayout();
        }
      }
    });

    imageViews.get(0).getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
            subButtonWidth = imageViews.get(0).getWidth();
            if (subButtonWidth > 0) {
              imageViews.get(0).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
          }
        });

    if (SharedPrefs.isRecordRunning(getContext())) {
      imageViews.get(0).setImageDrawable(getResources()
          .getDrawable(R.drawable.stop));
    } else {
      imageViews.get(0).setImageDrawable(getResources()
          .getDrawable(R.drawable.record));
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Once setMeasure has stored a size, that size overrides whatever FrameLayout measured, and
    // the stored window params are reapplied.
    if (width != 0 && height != 0) {
      setMeasuredDimension(width, height);
      if (lParams != null) {
        setLayoutParams(lParams);
      }
    }
  }

  /**
   * Stacks every button at the frame's center, so a sub-button's translation alone places it on
   * the fan.
   */
  private void setButtons() {
    FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) buttonMenu.getLayoutParams();
    menuParams.gravity = getGravity();
    buttonMenu.setLayoutParams(menuParams);
    for (ImageView view : imageViews) {
      FrameLayout.LayoutParams subButtonParams = (FrameLayout.LayoutParams) view.getLayoutParams();
      subButtonParams.gravity = getGravity();
      view.setLayoutParams(subButtonParams);
    }
  }

  private int getGravity() {
    return (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
  }

  private void setDistances() {
    // With the default 60 pixel sub-button width, the radius is 66.
    radius = (int) (subButtonWidth * 1.1);
    for (int i = 0; i < imageViews.size(); i++) {
      PointF point = new PointF();

      // Needs at least two sub-buttons, or the divisor is zero. With four the step is 60 degrees:
      // 0, 60, 120 and 180 in the center region, otherwise -90, -30, 30 and 90.
      int avgAngle = 180 / (imageViews.size() - 1);
      int angle;
      if (isCenter) {
        angle = avgAngle * i;
      } else {
        angle = avgAngle * i - 90;
      }

      // Sine is negated because screen y grows downward. At radius 66 and 30 degrees this gives x
      // of about 57.2 and y of -33.
      float x = (float) Math.cos(angle * (Math.PI / 180f)) * radius;
      float y = (float) -Math.sin(angle * (Math.PI / 180f)) * radius;

      // If the saved x lies in the right half of the display, the offsets are mirrored to negative
      // x. A saved y below zero flips them vertically.
      if (SharedPrefs.getLastButtonPositionX() < SharedPrefs.getDisplayWidth() / 2) {
        point.x = x;
      } else {
        point.x = -x;
      }

      if (SharedPrefs.getLastButtonPositionY() < 0) {
        point.y = -y;
      } else {
        point.y = y;
      }

      // In the side case at radius 66, the buttons at -90 and 90 degrees give 66, so
      // buttonsDistance becomes 66.
      if (Math.abs(point.x) > buttonsDistance) {
        buttonsDistance = Math.abs(point.x);
      }
      if (Math.abs(point.y) > buttonsDistance) {
        buttonsDistance = Math.abs(point.y);
      }
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void showSectorMenu() {
    for (int i = 0; i < imageViews.size(); i++) {
      PointF point = new PointF();

      int avgAngle = 180 / (imageViews.size() - 1);
      int angle;
      if (isCenter) {
        angle = avgAngle * i;
      } else {
        angle = avgAngle * i - 90;
      }

      float x = (float) Math.cos(angle * (Math.PI / 180f)) * radius;
      float y = (float) -Math.sin(angle * (Math.PI / 180f)) * radius;

      if (SharedPrefs.getLastButtonPositionX() < SharedPrefs.getDisplayWidth() / 2) {
        point.x = x;
      } else {
        point.x = -x;
      }

      if (SharedPrefs.getLastButtonPositionY() < 0) {
        point.y = -y;
      } else {
        point.y = y;
      }

      if (Math.abs(point.x) > buttonsDistance) {
        buttonsDistance = Math.abs(point.x);
      }
      if (Math.abs(point.y) > buttonsDistance) {
        buttonsDistance = Math.abs(point.y);
      }

      ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(imageViews.get(i), "translationX",
          new float[]{0f, point.x});
      ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(imageViews.get(i), "translationY",
          new float[]{0f, point.y});

      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.setDuration(300);
      animatorSet.play(objectAnimatorX).with(objectAnimatorY);
      final int finalI = i;
      // The listener is attached only when the slide ends, so a button in flight cannot fire its
      // action.
      animatorSet.addListener(new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          imageViews.get(finalI).setOnClickListener(ActionMenuLayout.this);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      animatorSet.start();
    }
    changeIcon();
    buttonMenu.setTag(true);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void changeIcon() {
    // Preferences are reloaded before the recording state is read. While recording, the overlay is
    // visible only if both the window flag and the button flag are on. When idle, it is shown if
    // the button flag is on; otherwise its visibility is left unchanged.
    SharedPrefs.initSharedPreferences(getContext());
    if (SharedPrefs.isRecordRunning(getContext())) {
      imageViews.get(0).setImageDrawable(getResources()
          .getDrawable(R.drawable.stop));
      if (SharedPrefs.isShowingWindow()) {
        if (SharedPrefs.isButtonOn()) {
          setVisibility(View.VISIBLE);
        } else {
          setVisibility(View.GONE);
        }
      } else {
        setVisibility(View.GONE);
      }
    } else {
      imageViews.get(0).setImageDrawable(getResources()
          .getDrawable(R.drawable.record));
      if (SharedPrefs.isButtonOn()) {
        setVisibility(View.VISIBLE);
      }
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void switchIcon() {
    changeIcon();
  }

  private void closeSectorMenu() {
    for (int i = 0; i < imageViews.size(); i++) {
      // Listeners come off before the buttons retract, so a closing sub-button cannot be clicked.
      imageViews.get(i).setOnClickListener(null);

      PointF point = new PointF();

      int avgAngle = 180 / (imageViews.size() - 1);
      int angle;
      if (isCenter) {
        angle = avgAngle * i;
      } else {
        angle = avgAngle * i - 90;
      }

      float x = (float) Math.cos(angle * (Math.PI / 180f)) * radius;
      float y = (float) -Math.sin(angle * (Math.PI / 180f)) * radius;

      if (SharedPrefs.getLastButtonPositionX() < SharedPrefs.getDisplayWidth() / 2) {
        point.x = x;
      } else {
        point.x = -x;
      }

      if (SharedPrefs.getLastButtonPositionY() < 0) {
        point.y = -y;
      } else {
        point.y = y;
      }

      ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(imageViews.get(i), "translationX",
          new float[]{point.x, 0f});
      ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(imageViews.get(i), "translationY",
          new float[]{point.y, 0f});

      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.setDuration(300);
      animatorSet.play(objectAnimatorX).with(objectAnimatorY);
      animatorSet.start();
    }
    buttonMenu.setTag(false);
  }

  private void increaseLayout() {
    if (SharedPrefs.getViewSize() == 0) {
      newSize = (int) ((buttonWidth / 2 + buttonsDistance + subButtonWidth) * 1.1);
      SharedPrefs.setViewSize(newSize);
    } else {
      newSize = SharedPrefs.getViewSize();
    }

    // Half the main button, plus the farthest offset, plus a whole sub-button, with 10 percent
    // spare: (80/2 + 66 + 60) * 1.1 = 182.6, which truncates to 182. This recomputed value is the
    // one applied.
    newSize = (int) ((buttonWidth / 2 + buttonsDistance + subButtonWidth) * 1.1);
    // Stores the size so onMeasure enforces it, then pushes the params to the window.
    setMeasure(newSize, newSize, lParams);
    mWindowManager.updateViewLayout(this, lParams);
  }

  private void getButtonScreenLocation(int x, int y) {
    int screenWidth = SharedPrefs.getDisplayWidth();
    // The display width is split into thirds. At 1080, x below 360 is left, x above 720 is right,
    // and 360 to 720 is center.
    int screenPart = screenWidth / 3;

    isTop = y <= 0;

    if (x < screenPart) {
      isLeft = true;
      isRight = false;
      isCenter = false;
    } else if (x > screenPart * 2) {
      isLeft = false;
      isRight = true;
      isCenter = false;
    } else {
      isLeft = false;
      isRight = false;
      isCenter = true;
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void showMenu() {
    // The tag is null until the menu first opens, and null counts as closed.
    Boolean isShowing = (Boolean) buttonMenu.getTag();
    if (isShowing != null && isShowing) {
      closeSectorMenu();
    } else {
      showSectorMenu();
    }
  }

  public void setMeasure(int viewWidth, int viewHeight, WindowManager.LayoutParams mParams) {
    width = viewWidth;
    height = viewHeight;
    lParams = mParams;
    setMeasuredDimension(viewWidth, viewHeight);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  private void correctButtonPosition() {
    if (!isCenter) {
      if ((Math.abs(lParams.y) + radius + subButtonWidth)
          > SharedPrefs.getDisplayHeight() / 2) {
        if (isTop) {
          lParams.y = -(SharedPrefs.getDisplayHeight() / 2) + (radius + subButtonWidth);
        } else {
          lParams.y = (SharedPrefs.getDisplayHeight() / 2) - (radius + subButtonWidth);
        }
      }

      if (isRight) {
        // Right region: x is capped at displayWidth - newSize/2 - buttonWidth/2, for example 1080
        // - 91 - 40 = 949.
        if ((lParams.x + newSize / 2 + buttonWidth / 2) > SharedPrefs.getDisplayWidth()) {
          lParams.x = SharedPrefs.getDisplayWidth() - newSize / 2 - buttonWidth / 2;
        }
      } else if (isLeft) {
        // Left region: x may not go below -(newSize/2 - buttonWidth/2), for example -(91 - 40) =
        // -51.
        if (lParams.x < -(newSize / 2 - buttonWidth / 2)) {
          lParams.x = -(newSize / 2 - buttonWidth / 2);
        }
      }

      mWindowManager.updateViewLayout(this, lParams);
    } else {
      // Center region: only y is checked. When it is out of range, y becomes half the height minus
      // one sub-button width, for example ±900 at 1920 and 60. Only then is the window updated.
      if ((Math.abs(lParams.y) + newSize / 2 + buttonWidth / 2)
          > SharedPrefs.getDisplayHeight() / 2) {
        if (isTop) {
          lParams.y = (-SharedPrefs.getDisplayHeight() / 2 + subButtonWidth);
        } else {
          lParams.y = (SharedPrefs.getDisplayHeight() / 2 - subButtonWidth);
        }

        mWindowManager.updateViewLayout(this, lParams);
      }
    }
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
          // Under 20 pixels of travel on both axes counts as a tap. It runs the main button's
          // click listener, which toggles the menu, and nothing is saved.
          if (Math.abs(lParams.x - originalXPos) < 20
              && Math.abs(lParams.y - originalYPos) < 20) {
            v.callOnClick();
            return false;
          } else {
            // A real drag is pulled back on screen before it is saved, so the saved x and y that
            // later mirror the fan are the corrected ones.
            correctButtonPosition();

            // new button position
            SharedPrefs.setLastButtonPositionX(lParams.x);
            SharedPrefs.setLastButtonPositionY(lParams.y);
            SharedPrefs.setButtonGravity(lParams.gravity);
          }
          return true;

        case MotionEvent.ACTION_MOVE:
          lParams.x = initialX + (int) (event.getRawX() - initialTouchX);
          lParams.y = initialY + (int) (event.getRawY() - initialTouchY);
          // The region is judged at x shifted by buttonsDistance, not at the window x itself.
          getButtonScreenLocation((int) (lParams.x + buttonsDistance), lParams.y);
          mWindowManager.updateViewLayout(this, lParams);
          return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * increaseLayout, every drag and the close button use these params and this window manager;
   * pushService is told when the overlay closes.
   */
  public void setParams(WindowManager.LayoutParams mParams, WindowManager mWm, PushService mPushService) {
    this.pushService = mPushService;
    this.lParams = mParams;
    this.mWindowManager = mWm;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.record:
        // Each sub-button broadcasts an action and retracts the menu; the record button also
        // refreshes its icon from the saved recording state.
        v.getContext().sendBroadcast(new Intent("screen.recorder.BUTTON_STOP"));
        changeIcon();
        closeSectorMenu();
        break;

      case R.id.gallery:
        v.getContext().sendBroadcast(new Intent("screen.recorder.BUTTON_GALLERY"));
        closeSectorMenu();
        break;

      case R.id.screenshot:
        v.getContext().sendBroadcast(new Intent("screen.recorder.BUTTON_SCREEN"));
        closeSectorMenu();
        break;

      case R.id.close:
        // Removes the whole overlay window and tells the push service that the button is gone.
        mWindowManager.removeView(this);
        pushService.removeButton();
        break;
    }
  }
}
