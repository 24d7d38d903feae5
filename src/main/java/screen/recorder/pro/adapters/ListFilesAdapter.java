/*
 * Builds one inflated row per video file inside a LinearLayout and keeps the rows, the file list
 * and the files on disk in step. setContainer must run before setVideoFiles, which clears and
 * rebuilds the rows so that child i of the container matches files.get(i). Thumbnails and
 * durations are read on new threads and set on the main thread. Row icons open or share a video or
 * start the rename or delete dialogs, and updateVideoFiles and deleteDialog(File) later edit one
 * row found by its list index.
 */
package screen.recorder.pro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import screen.recorder.pro.R;
import screen.recorder.pro.activity.MainActivity;
import screen.recorder.pro.dialogs.DeleteFileDialog;
import screen.recorder.pro.dialogs.RenameVideoDialog;
import screen.recorder.pro.helpers.MainActivityHelper;
import screen.recorder.pro.utils.SharedPrefs;

public class ListFilesAdapter implements VideosRecycler {

    private List<File> files;

    /**
     * Monitor held around each thumbnail extraction, so extractions started on separate new
     * threads run one at a time.
     */
    private final Object previewLock = "";
    private final Object durationLock = "";

    private final MainActivity activity;
    private LinearLayout container;

    public ListFilesAdapter(MainActivity mActivity) {
        this.activity = mActivity;
    }

    public void setContainer(LinearLayout listView) {
        container = listView;
    }

    public void setVideoFiles(List<File> mInFiles) {
        this.files = mInFiles;
        addItems(files, container);
    }

    private void addItems(List<File> files, LinearLayout videosListView) {

        // Clearing first keeps a second call from appending duplicate rows.
        videosListView.removeAllViews();

        for (int i = 0; i < files.size(); i++) {
            videosListView.addView(getView(files.get(i)));
        }
    }

    @SuppressLint("SetTextI18n")
    private View getView(File file) {

        View view = LayoutInflater.from(activity).inflate(R.layout.item_video_records_two, null);

        RoundedImageView previewImage = view.findViewById(R.id.image_preview);
        setPreview(previewImage, file);

        TextView textTitle = view.findViewById(R.id.text_title);
        // Removes every ".mp4" occurrence, so "clip.mp4" shows as "clip".
        textTitle.setText(file.getName().replace(".mp4", ""));

        TextView textSize = view.findViewById(R.id.text_size);
        textSize.setText(view.getContext().getResources().getString(R.string.text_size) + " "
                + MainActivityHelper.readableFileSize(file.length()));

        TextView duration = view.findViewById(R.id.video_time);
        // The duration is fetched only while the freshly inflated label still shows the "00:00"
        // placeholder.
        if (duration.getText().toString().equals("00:00")) {
            setDuration(duration, file);
        }

        view.setOnClickListener(v -> {

            Intent intent = new Intent(v.getContext(), MainActivity.class);
            // The flag is reset before MainActivity is started with the SHOW_VIDEO action and the
            // absolute path in the PATH extra.
            SharedPrefs.setShowed(false);
            intent.setAction("SHOW_VIDEO");
            intent.putExtra("PATH", file.getAbsolutePath());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            v.getContext().startActivity(intent);
        });

        ImageView iconRename = view.findViewById(R.id.icon_rename);
        // The dialog receives the current title, the fixed ".mp4" extension and this adapter as
        // its callback target.
        iconRename.setOnClickListener(v -> RenameVideoDialog.showDialog(v.getContext(), file, textTitle.getText().toString(), this, ".mp4"));

        ImageView iconDelete = view.findViewById(R.id.icon_delete);
        iconDelete.setOnClickListener(v -> {
            DeleteFileDialog.showDialog(view.getContext(), this, file);
        });

        ImageView iconShare = view.findViewById(R.id.icon_share);
        iconShare.setOnClickListener(v -> shareVideo(file, v.getContext()));

        return view;
    }

    private void setPreview(RoundedImageView previewImage, File file) {
        // The bitmap is set on the main thread; a failure only prints the stack trace and leaves
        // the preview unchanged.
        getPreviewFromFile(file).subscribe(previewImage::setImageBitmap, Throwable::printStackTrace);
    }

    private Observable<Bitmap> getPreviewFromFile(File file) {
        // Emits a single value and never completes; subscribeOn starts a new thread for each row,
        // and observeOn moves the result back to the UI thread.
        return Observable.create((ObservableEmitter<Bitmap> emitter) -> emitter.onNext(getPreview(file)))
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    private Bitmap getPreview(File file) {
        synchronized (previewLock) {
            return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                    MediaStore.Video.Thumbnails.MINI_KIND);
        }
    }


    private String getTextDuration(File mFile) {

        synchronized (durationLock) {
            // Held under durationLock, so duration reads from different rows' threads do not
            // overlap.
            return activity.getHelper().getVideoDuration(mFile);
        }
    }


    private Observable<String> getDurationFromFile(File file) {
        return Observable.create((ObservableEmitter<String> emitter) -> emitter.onNext(getTextDuration(file)))
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    private void setDuration(TextView mTextView, File file) {
        getDurationFromFile(file).subscribe(mTextView::setText, Throwable::printStackTrace);
    }

    private void shareVideo(File file, Context mContext) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        // The stream is a file-scheme Uri built from the path, wrapped in a chooser titled with
        // text_share.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.text_share)));
    }

    @Override
    public void updateDialog() {

    }

    @Override
    public void deleteDialog() {

    }


    /**
     * Runs on the UI thread because it edits views. It does nothing when there is no container,
     * mFile is not in the list or the rename on disk fails. Otherwise its row is rebuilt at the
     * same position.
     */
    public void updateVideoFiles(File mFile, File newFile) {

        activity.runOnUiThread(() -> {
            int index = files.indexOf(mFile);
            // Short-circuit order means the disk rename happens only once the container exists and
            // the file is in the list; for example, with files [a,b,c], renaming b gives index 1.
            if (container != null && index >= 0 && files.get(index).renameTo(newFile)) {
                container.removeView(container.getChildAt(index));
                files.set(index, newFile);
                // Inserting at the same index keeps the order, so with index 1 the new row lands
                // between a and c.
                container.addView(getView(newFile), index);
            }

        });
    }

    public void deleteDialog(File mFile) {
        activity.runOnUiThread(() -> {

            // The index is read before files.remove, since removal shifts later entries and the
            // child positions would then no longer match.
            int index = files.indexOf(mFile);
            if (container != null) container.removeView(container.getChildAt(index));
            files.remove(mFile);
            mFile.delete();
        });
    }

}
