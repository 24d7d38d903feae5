/*
 * Binds each image file of a list to a row: Picasso loads the picture, the title drops known image
 * extensions, the size is shown and the video-time label is hidden. Tapping a row opens the image
 * in MainActivity, and the share icon sends it through a chooser. Rename and delete taps store the
 * row's position in the static renamedFilePosition, and the later callbacks updateVideoFiles and
 * deleteDialog act on whichever position was stored last. updateDialog rebinds all rows after a
 * one-second delay.
 */
package screen.recorder.pro.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.dialogs.DeleteFileDialog;
import screen.recorder.pro.dialogs.RenameVideoDialog;
import screen.recorder.pro.helpers.MainActivityHelper;
import screen.recorder.pro.utils.SharedPrefs;

public class ScreenshotsRecyclerAdapter extends BaseAdapter {

    private List<File> imagesFiles;

    private List<Bitmap> screensPreviewList;

    private final MainActivity activity;

    private Handler handler;

    private Runnable runnable;

    /**
     * Static, so every instance of this adapter shares it; it holds the position of the last row
     * whose rename or delete icon was tapped.
     */
    private static int renamedFilePosition;

    public static final String[] imgTypes = {".bmp", ".gif", ".jpg", ".jpeg",".png",".webp"};

    private final MainActivityHelper mHelper;

    public ScreenshotsRecyclerAdapter(List<File> filesList, MainActivityHelper helper, MainActivity mActivity) {
        this.imagesFiles = filesList;
        this.mHelper= helper;
        this.activity = mActivity;
        this.screensPreviewList= new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        RoundedImageView previewImage = holder.view.findViewById(R.id.image_preview);
        Picasso.with(holder.view.getContext()).load(imagesFiles.get(position)).into(previewImage);

        TextView textTitle = holder.view.findViewById(R.id.text_title);
        String name = getImageName(imagesFiles.get(position).getName());
        textTitle.setText(name);

        TextView textSize = holder.view.findViewById(R.id.text_size);
        textSize.setText(MainActivityHelper.readableFileSize(imagesFiles.get(position).length()));

        TextView textVideoTime = holder.view.findViewById(R.id.video_time);
        // Hidden because image rows show no duration.
        textVideoTime.setVisibility(View.GONE);

        holder.view.setOnClickListener(v -> {

            Intent intent = new Intent(v.getContext(), MainActivity.class);
            SharedPrefs.setShowed(false);
            intent.setAction("SHOW_IMAGE");
            // The listeners read imagesFiles at the position captured when the row was bound.
            intent.putExtra("PATH", imagesFiles.get(position).getAbsolutePath());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        });

        ImageView iconRename = holder.view.findViewById(R.id.icon_rename);
        iconRename.setOnClickListener(v -> {
            String fileName = imagesFiles.get(position).getName();
            // The extension is cut from the last dot, so "shot.final.png" passes ".png" to the
            // dialog.
            RenameVideoDialog.showDialog(v.getContext(), imagesFiles.get(position), textTitle.getText().toString(), this, fileName.substring(fileName.lastIndexOf('.')));
            renamedFilePosition = position;
        });

        ImageView iconDelete = holder.view.findViewById(R.id.icon_delete);
        iconDelete.setOnClickListener(v -> {
            // No file is passed here; deleteDialog later uses the stored position.
            DeleteFileDialog.showDialog(holder.view.getContext(), this);
            renamedFilePosition = position;
        });

        ImageView iconShare = holder.view.findViewById(R.id.icon_share);
        iconShare.setOnClickListener(v -> shareImage(imagesFiles.get(position), v));
    }


    @Override
    public void updateVideoFiles(File newFile) {
        activity.runOnUiThread(() -> {
            // Replaces only the list entry and does not notify; the row shows the new name after a
            // later notifyDataSetChanged, such as the one updateDialog posts.
            imagesFiles.set(renamedFilePosition, newFile);
        });

    }

    @Override
    public void updateDialog() {
        // Handler() with no argument binds to the calling thread's Looper, so the calling thread
        // needs a Looper, and the runnable later runs on that thread.
        handler = new Handler();
        runnable = () -> {
            notifyDataSetChanged();
            handler.removeCallbacksAndMessages(runnable);
        };

        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void deleteDialog() {
        // The guard skips null or empty lists; otherwise the file at the stored position is
        // deleted from disk, then removed from the list, and all rows are rebound.
        if (imagesFiles != null && imagesFiles.size() > 0) {

            activity.runOnUiThread(() -> {
                imagesFiles.get(renamedFilePosition).delete();
                imagesFiles.remove(renamedFilePosition);
                notifyDataSetChanged();

            });
        }
    }

    private void shareImage(File file, View mV) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        mV.getContext().startActivity(Intent.createChooser(intent, mV.getContext().getResources().getString(R.string.text_share)));
    }

    private String getImageName(String name) {
        for (String format : imgTypes) {
            if (name.contains(format)) {
                // Removes each listed extension wherever it appears: "photo.jpeg" becomes "photo",
                // and "a.png.jpg" becomes "a".
                name = name.replace(format, "");
            }
        }
        return name;
    }

    @Override
    public int getItemCount() {
        return imagesFiles.size();
    }


    public void setImageFiles(List<File> mImageFiles) {
        // Swaps the list reference only; no refresh is triggered here.
        this.imagesFiles = mImageFiles;
    }

}
