/*
 * Shows one image file full-screen and lets the user toggle its toolbars, share it, delete it, or
 * crop it into a new JPEG saved next to the original. The caller must set the path with setPATH
 * and choose crop mode with isForCrop before the view is created, because init reads both only
 * once. Taps on the image toggle the top and bottom bars. The crop buttons swap the bottom bar for
 * the crop panel, and saving or cancelling hides that panel again.
 */
package screen.recorder.pro.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import screen.recorder.pro.R;

public class ImageCropFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set only when PATH is non-empty. Share, delete and crop-save all read it.
     */
    private File file;
    private String PATH;
    private View topLayout;
    private View botLayout;
    private LinearLayout cropLayout;
    private CropImageView cropView;
    private boolean forCrop;
    /**
     * Tracks whether the top and bottom bars are visible, so toggle knows which way to switch.
     */
    private boolean isShowed;


    public static ImageCropFragment newInstance(){
        return new ImageCropFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    public String getPATH() {
        return PATH;
    }

    public void setPATH(String mPATH) {
        PATH = mPATH;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_crop, container, false);

        init(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void init(View mView) {
        View imageLayout = mView.findViewById(R.id.image_layout);
        imageLayout.setOnClickListener(this);

        topLayout = mView.findViewById(R.id.layout_top);
        botLayout = mView.findViewById(R.id.layout_bottom);

        ImageView crop = mView.findViewById(R.id.button_crop);
        ImageView back = mView.findViewById(R.id.icon_back);
        ImageView share = mView.findViewById(R.id.button_share);
        ImageView delete = mView.findViewById(R.id.button_del);

        cropLayout = mView.findViewById(R.id.crop_layout);
        cropView =  mView.findViewById(R.id.cropImageView);
        View cropText = mView.findViewById(R.id.crop_text);
        View cancelText = mView.findViewById(R.id.cancel_text);

        cropText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        crop.setOnClickListener(this);
        back.setOnClickListener(this);
        share.setOnClickListener(this);
        delete.setOnClickListener(this);

        ImageView imageView = mView.findViewById(R.id.image_view);
        TextView textName = mView.findViewById(R.id.image_name);

        // With a null or empty path no image is loaded and file stays null.
        if (PATH != null && !PATH.isEmpty()) {
            file = new File(PATH);
            textName.setText(file.getName());
            // The same decoded bitmap feeds both the plain viewer and the crop view. BitmapFactory
            // returns null if the file can't be decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(PATH);
            imageView.setImageBitmap(bitmap);
            cropView.setImageBitmap(bitmap);

        }

        // Starts with the bars hidden. In crop mode only the crop panel is then made visible.
        hide();

        if (forCrop) {
            cropLayout.setVisibility(View.VISIBLE);
            botLayout.setVisibility(View.GONE);
        } else {
            botLayout.setVisibility(View.GONE);
            cropLayout.setVisibility(View.GONE);
        }

    }

    private void hide() {
        topLayout.setVisibility(View.GONE);
        botLayout.setVisibility(View.GONE);
        isShowed = false;
    }

    private void show() {
        topLayout.setVisibility(View.VISIBLE);
        botLayout.setVisibility(View.VISIBLE);
        isShowed = true;
    }

    private void toggle() {
        if (isShowed)
            hide();
        else
            show();
    }

    @Override
    public void onClick(View v) {

        // Clicks from any view without its own case fall through to default and toggle the bars,
        // the same as tapping the image.
        switch (v.getId()) {
            case R.id.image_layout:
                toggle();
                break;
            case R.id.icon_back:
                mActivity.hideWindow();
                break;

            case R.id.button_crop:
                // Enters crop mode by hiding the bottom bar. The top bar keeps its current state.
                cropLayout.setVisibility(View.VISIBLE);
                botLayout.setVisibility(View.GONE);
                break;
            case R.id.button_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.text_share)));
                break;
            case R.id.button_del:
                // Removes the image from storage, then closes the window through the activity.
                file.delete();
                mActivity.hideWindow();

                break;
            case R.id.cancel_text:
                botLayout.setVisibility(View.VISIBLE);
                cropLayout.setVisibility(View.GONE);

                break;
            case R.id.crop_text:

                // Takes the region the user selected in the crop view and writes it as a separate
                // file.
                Bitmap bitmap = cropView.getCroppedImage();
                saveCroppedImage(bitmap);
                break;
            default:
                toggle();
        }
    }


    /**
     * Writes the bitmap next to the original as a JPEG, choosing a name that does not exist yet.
     * Every occurrence of ".jpg" is stripped from the path before "_crop" is added, so "a.jpg"
     * gives "a_crop.jpg" and "a.png" gives "a.png_crop.jpg".
     */
    private void saveCroppedImage(Bitmap mBitmap) {
        FileOutputStream out = null;
        int number = 1;
        try {
            String suffix = "";
            // Pick the first free name: _crop, _crop1, _crop2, ...
            File mFile = new File(file.getAbsolutePath().replace(".jpg", "") + "_crop" + suffix + ".jpg");
            // Each name is built from the suffix set on the previous pass, and the suffix is
            // refreshed only after the name is made.
            suffix = String.valueOf(number);
            while (mFile.exists()) {
                mFile = new File(file.getAbsolutePath().replace(".jpg", "") + "_crop" + suffix + ".jpg");
                suffix = String.valueOf(number);
                number = number + 1;
            }

            out = new FileOutputStream(mFile);

            // Quality 100 is the maximum JPEG quality. The stream is closed in finally even when
            // compress or open fails.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Any error was only logged, and the crop panel closes either way.
        cropLayout.setVisibility(View.GONE);
    }

    /**
     * Must be called before the view is created, since init applies it only once.
     */
    public void isForCrop(boolean mForCrop) {
        forCrop = mForCrop;
    }
}
