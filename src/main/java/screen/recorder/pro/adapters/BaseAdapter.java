package screen.recorder.pro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import screen.recorder.pro.R;

/**
 * A file list's RecyclerView adapter whose rows are item_video_records_two, with the hooks the
 * rename and delete dialogs call.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.ViewHolder> implements VideosRecycler {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_records_two, parent, false));
    }

    /** Puts the renamed file in place of the one being renamed. */
    public abstract void updateVideoFiles(File newFile);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }
}
