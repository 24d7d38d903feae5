/*
 * Lists screenshot files in a RecyclerView and keeps the list in step with storage. An
 * asynchronous search through helper.getListImages(this) reports to onFinishSearchFiles. update()
 * merges a synchronous list into imagesList, registers new files in MediaStore and replaces the
 * list outright when the helper returns fewer files. The adapter is created in onViewCreated but
 * attached to the RecyclerView only when the first search result arrives. Catalog-change events
 * from EventBus, received between onStart and onStop, trigger a new search.
 */
package screen.recorder.pro.fragments;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.pro.R;
import screen.recorder.pro.adapters.ScreenshotsRecyclerAdapter;
import screen.recorder.pro.helpers.MainActivityHelper;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.OnFinishCallback;

public class ScreenshotsFragment extends BaseFragment implements OnFinishCallback {
    private RecyclerView recyclerView;
    private TextView noImagesText;
    private ScreenshotsRecyclerAdapter screensRecyclerAdapter;
    private List<File> imagesList = new ArrayList<>();
    private Handler handler;
    private Runnable runnable;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        handler = new Handler();
        // The runnable reads the helper field when it runs, not when it is created.
        runnable = () -> helper.getListImages(this);
        return inflater.inflate(R.layout.fragment_screenshots, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView =  view.findViewById(R.id.recycler_view);
        noImagesText = view.findViewById(R.id.text_no_images);
        noImagesText.setVisibility(View.VISIBLE);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getmActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Built around the current imagesList, but not attached until onFinishSearchFiles.
        screensRecyclerAdapter = new ScreenshotsRecyclerAdapter(imagesList, helper, mActivity);

        // Posting runs the search after the view setup finishes.
        handler.post(runnable);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        update();

        if (imagesList != null && imagesList.size() > 0)
            noImagesText.setVisibility(View.GONE);
        else
            noImagesText.setVisibility(View.VISIBLE);
        super.onResume();
    }

    /**
     * Merges the helper's image list into imagesList and redraws the adapter when anything
     * changed. A missing helper is created from the activity first.
     */
    private void update() {
        boolean isAdded = false;
        List<File> files;
        if (helper != null) {
            files = helper.getListImages();

        } else {
            helper = new MainActivityHelper(mActivity);
            files = helper.getListImages();
        }
        Uri uri = MediaStore.Files.getContentUri("external");

        if (imagesList != null && files != null)
            if (files.size() != imagesList.size()) isAdded = true;

        if (files != null && imagesList != null) {
            for (int i = 0; i < files.size(); i++) {


                // File.equals matches by path. New paths are appended and inserted into
                // MediaStore's external files table.
                if (!imagesList.contains(files.get(i))) {
                    imagesList.add(files.get(i));
                    ContentValues content = new ContentValues();
                    content.put(MediaStore.MediaColumns.DATA, String.valueOf(files.get(i)));
                    mActivity.getContentResolver().insert(uri, content);

                    isAdded = true;
                }
                // The entry found by path is replaced by the fresh File when their reported
                // lengths differ.
                if (imagesList.get(imagesList.indexOf(files.get(i))).length() != files.get(i).length())
                    imagesList.set(imagesList.indexOf(files.get(i)), files.get(i));
            }
        }
        assert files != null;
        // Files were removed, so the helper's list replaces the merged one. For example, 5 known
        // and 4 found leaves the 4.
        if (files.size() < imagesList.size()) {
            isAdded = true;
            imagesList = files;

        }
        // The adapter gets the current list and is redrawn only when something was added, removed
        // or the sizes differed.
        if (isAdded)
            if (screensRecyclerAdapter != null) {
                screensRecyclerAdapter.setImageFiles(imagesList);
                screensRecyclerAdapter.notifyDataSetChanged();
            }

        if (imagesList != null && imagesList.size() > 0)
            noImagesText.setVisibility(View.GONE);
        else
            noImagesText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCatalogChangeEvent(CatalogChangeEvent event) {
        if (event.isChange()) {
            // Runs a fresh asynchronous search, whose result goes to onFinishSearchFiles.
            handler.post(runnable);
        }
    }

    public static Fragment newInstance(){
        return new ScreenshotsFragment();
    }

    @Override
    public void onFinishSearchFiles(ArrayList<File> mInFiles) {

        // Takes the callback's list as its own, so later update calls work on it.
        imagesList = mInFiles;
        if (mInFiles.size() > 0)
            noImagesText.setVisibility(View.GONE);
        else
            noImagesText.setVisibility(View.VISIBLE);

        // The first result attaches the adapter. Later results swap its data and redraw it.
        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(screensRecyclerAdapter);
            screensRecyclerAdapter.setImageFiles(mInFiles);

        }else {
            screensRecyclerAdapter.setImageFiles(mInFiles);
            screensRecyclerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroy() {

        // Drops a search still queued on the handler.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
