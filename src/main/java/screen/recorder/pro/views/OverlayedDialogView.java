/*
 * Shows a square preview panel for one captured file as a window overlay, with buttons to play,
 * share, delete, crop or close it. The caller must set the window manager, layout params, file and
 * background layout before the first measure, because initViews and removeView use them. On the
 * first measure, initViews is posted: it inflates the preview layout, decides video or image from
 * the path, loads a thumbnail and wires every button to onClick. Each button either opens
 * MainActivity with an action and a PATH extra, shares or deletes the file, or just closes, and
 * each then removes both overlay views.
 */
package screen.recorder.pro.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.utils.SharedPrefs;

public class OverlayedDialogView extends RelativeLayout implements View.OnClickListener {

    /**
     * Makes sure initViews is posted only once, although onMeasure runs on every layout pass.
     */
    private boolean mIsInited = false;
    private File mFile;
    private WindowManager.LayoutParams params;
    private WindowManager mWindowManager;
    /**
     * Side length in pixels of the square panel and of its inflated content.
     */
    private int size;
    /**
     * Stays false when no file is set, so the image layout and the image/jpeg share type are used.
     */
    private boolean isVideo;
    private LinearLayout backgroundLayout;

    public OverlayedDialogView(@NonNull Context context) {
        super(context);
    }

    public OverlayedDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        SharedPrefs.initSharedPreferences(getContext());
        // For a display width of 1080, 1080 * 0.8 = 864.0, which truncates to an 864 by 864 panel
        // whatever the parent's measure specs were.
        size = (int) (SharedPrefs.getDisplayWidth() * 0.8);
        setMeasuredDimension(size, size);
        // The height check always holds right after setMeasuredDimension, so only mIsInited
        // decides. Posting delays initViews until after this measure pass, so children are not
        // added while measuring.
        if (!mIsInited && getMeasuredHeight() == size) {
            mIsInited = true;
            post(OverlayedDialogView.this::initViews);
        }
    }

    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        // Needs setWindowManager and setParams first, and this view must already be added to that
        // window manager.
        mWindowManager.updateViewLayout(this, params);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.preview_layout, null);
        // Any path that contains ".mp4" anywhere counts as a video, for example /x/clip.mp4.
        if (mFile != null)
            isVideo = mFile.getAbsolutePath().contains(".mp4");

        ImageView preview = layout.findViewById(R.id.preview);
        ImageView buttonPlay = layout.findViewById(R.id.button_play);
        ImageView buttonClose = layout.findViewById(R.id.button_close);
        ImageView buttonShare = layout.findViewById(R.id.button_share);
        ImageView buttonDelete = layout.findViewById(R.id.button_delete);
        ImageView buttonPlayBG = layout.findViewById(R.id.button_play_bg);
        ImageView buttonCrop = layout.findViewById(R.id.button_crop);

        // Images get the crop button; videos get the play button and its background instead.
        if (!isVideo) {
            buttonPlayBG.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
            buttonCrop.setVisibility(View.VISIBLE);
        } else {
            buttonPlayBG.setVisibility(View.VISIBLE);
            buttonPlay.setVisibility(View.VISIBLE);
            buttonCrop.setVisibility(View.GONE);
        }

        buttonPlay.setOnClickListener(this);
        buttonClose.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonCrop.setOnClickListener(this);
        preview.setOnClickListener(this);
        // With no file set, the preview keeps no bitmap, while the button handlers still expect
        // mFile.
        if (mFile != null)
            if (isVideo)
                preview.setImageBitmap(getRecordedVideoPreview());
            else
                preview.setImageBitmap(getScreenshotPreview());

        // Gives the inflated content the same size as this view's measured square.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(size, size);
        addView(layout, lParams);
    }

    /**
     * Decodes the whole image; BitmapFactory returns null if the file cannot be decoded, which
     * leaves the preview empty.
     */
    private Bitmap getScreenshotPreview() {
        return BitmapFactory.decodeFile(mFile.getAbsolutePath());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private Bitmap getRecordedVideoPreview() {
        return ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
    }

    private void shareFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (isVideo) {
            intent.setType("video/mp4");
        } else {
            intent.setType("image/jpeg");
        }
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        getContext().startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_share))
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onClick(View v) {
        // Tapping the preview removes the overlay before starting the activity, while the other
        // buttons start their action first and remove the overlay afterwards.
        switch (v.getId()) {
            case R.id.preview:
                removeView();
                // A video tap opens MainActivity with SHOW_VIDEO, and any other file with
                // SHOW_IMAGE. Each launch first calls SharedPrefs.setShowed(false).
                if (isVideo) {
                    Intent showVideoIntent = new Intent(v.getContext(), MainActivity.class);
                    SharedPrefs.setShowed(false);
                    showVideoIntent.setAction("SHOW_VIDEO");
                    showVideoIntent.putExtra("PATH", mFile.getAbsolutePath());
                    showVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(showVideoIntent);
                    break;
                }
                Intent showImageIntent = new Intent(v.getContext(), MainActivity.class);
                SharedPrefs.setShowed(false);
                showImageIntent.setAction("SHOW_IMAGE");
                showImageIntent.putExtra("PATH", mFile.getAbsolutePath());
                showImageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(showImageIntent);
                break;
            case R.id.button_play:
                Intent playIntent = new Intent(v.getContext(), MainActivity.class);
                SharedPrefs.setShowed(false);
                playIntent.setAction("SHOW_VIDEO");
                playIntent.putExtra("PATH", mFile.getAbsolutePath());
                playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(playIntent);
                removeView();
                break;
            case R.id.button_share:
                shareFile(mFile);
                removeView();
                break;
            case R.id.button_close:
                removeView();
                break;
            case R.id.button_delete:
                // The boolean result of delete is ignored, so the overlay closes even if the file
                // remains.
                mFile.delete();
                removeView();
                break;
            case R.id.button_crop:
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                SharedPrefs.setShowed(false);
                intent.putExtra("PATH", mFile.getAbsolutePath());
                intent.setAction("CROP_IMAGE");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                removeView();
                break;
        }
    }

    /**
     * Hides the panel, then detaches the background and this view. Both must still be attached to
     * mWindowManager, or WindowManager.removeView throws.
     */
    private void removeView() {
        this.setVisibility(GONE);
        mWindowManager.removeView(backgroundLayout);
        mWindowManager.removeView(this);
    }

    /**
     * Must be the manager that holds both this view and the background layout.
     */
    public void setWindowManager(WindowManager windowManager) {
        mWindowManager = windowManager;
    }

    public void setFile(File f) {
        mFile = f;

    }

    public void setParams(WindowManager.LayoutParams lP) {
        params = lP;
    }

    /**
     * A separate overlay view that removeView detaches together with this panel.
     */
    public void setBackgroundLayout(LinearLayout l) {
        backgroundLayout = l;
    }
}
