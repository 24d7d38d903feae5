/*
 * Lists recorded videos and drives a start/stop record button. The list comes from two sources.
 * helper.getListVideos(this) runs a search that reports back through onFinishSearchFiles, and
 * update() pulls a synchronous list and merges new entries into filesList. Refreshes are triggered
 * on resume, by a local "record stop" broadcast, by the button's stop branch and by catalog-change
 * events from EventBus. onCreateView must create the handler and runnable before onViewCreated
 * posts the runnable. The receiver registered in onViewCreated is removed in onDestroy.
 */
package screen.recorder.pro.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.pro.R;
import screen.recorder.pro.adapters.ListFilesAdapter;
import screen.recorder.pro.dialogs.RateUsDialog;
import screen.recorder.pro.helpers.MainActivityHelper;
import screen.recorder.pro.utils.CatalogChangeEvent;
import screen.recorder.pro.utils.OnFinishCallback;
import screen.recorder.pro.utils.SharedPrefs;

public class RecordedVideoFragment extends BaseFragment implements OnFinishCallback {
    private TextView noVideoText;
    private LinearLayout listView;
    private ListFilesAdapter filesAdapter;
    private ImageView startBtn;
    private Handler handler;
    private Runnable runnable;
    /**
     * update appends to this list, and onFinishSearchFiles replaces it with the list from the
     * search callback.
     */
    private List<File> filesList = new ArrayList<>();
    private static final String RECEIVE_STOP = "screen.recorder.pro.RECORD_STOP";
    LocalBroadcastManager bManager;

    /**
     * Refreshes the list when the recorder broadcasts that a recording has stopped.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), RECEIVE_STOP))
                update();
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created in onCreateView, so it is bound to the main thread's looper.
        handler = new Handler();

        // Falls back to a new helper when the activity did not supply one on attach.
        if (helper == null)
            helper = new MainActivityHelper(mActivity);
        // Passes this fragment as the callback, so the search result arrives in
        // onFinishSearchFiles.
        runnable = () -> helper.getListVideos(this);

        return inflater.inflate(R.layout.fragment_recorded_video, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        startBtn = view.findViewById(R.id.start_record);
        helper.initService(startBtn);
        startBtn.setOnClickListener(v -> {

            if (SharedPrefs.isRecordRunning(v.getContext())) {
                helper.stopRecord();
                // Refreshes at once after stopping, without waiting for the stop broadcast.
                update();
            } else {
                helper.startRecord();
            }


        });

        listView = view.findViewById(R.id.list_view);

        // The adapter fills the plain LinearLayout container rather than a RecyclerView.
        filesAdapter = new ListFilesAdapter(mActivity);
        filesAdapter.setContainer(listView);
        noVideoText = view.findViewById(R.id.text_no_video);
        noVideoText.setVisibility(View.VISIBLE);
        // Posting runs the search after the view setup finishes.
        handler.post(runnable);


        bManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_STOP);
        bManager.registerReceiver(bReceiver, intentFilter);
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Merges the helper's current video list into filesList. If the sizes differ, the adapter is
     * refreshed even when nothing new is found. Each file not yet in the list is appended and
     * registered in MediaStore by path. For example, with 2 known and 3 found, only the third is
     * appended and inserted.
     */
    private void update() {

        boolean isAdded = false;
        List<File> files = helper.getListVideos();
        Uri uri = MediaStore.Files.getContentUri("external");
        if (files.size() != filesList.size()) {

            isAdded = true;
        }
        for (int i = 0; i < files.size(); i++) {

            // File.equals compares pathnames, so this matches by path.
            if (!filesList.contains(files.get(i))) {
                filesList.add(files.get(i));
                isAdded = true;
                ContentValues content = new ContentValues();
                content.put(MediaStore.MediaColumns.DATA, String.valueOf(files.get(i)));
                try {
                    ContentResolver cr = mActivity.getContentResolver();
                    // A failed MediaStore insert is swallowed and the file stays in the list.
                    cr.insert(uri, content);

                } catch (Exception e) {

                }
            }

            // The entry found by path is replaced by the fresh File when their reported lengths
            // differ.
            if (filesList.get(filesList.indexOf(files.get(i))).length() != files.get(i).length())
                filesList.set(filesList.indexOf(files.get(i)), files.get(i));

        }

        if (isAdded)
            if (filesAdapter != null)
                filesAdapter.setVideoFiles(filesList);

        // The empty-list message tracks the merged list, whether or not the adapter was refreshed.
        if (filesList != null && filesList.size() > 0)
            noVideoText.setVisibility(View.GONE);
        else
            noVideoText.setVisibility(View.VISIBLE);

    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so catalog events arrive only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCatalogChangeEvent(CatalogChangeEvent event) {
        if (event.isChange()) {
            handler.post(runnable);
            // Offers the rate dialog on every third recording, for example at counts 3, 6 and 9.
            // It is skipped at 0 and whenever the user opted out.
            if (!SharedPrefs.isRateDialogNoShow() && SharedPrefs.getCountRecordedVideos() % 3 == 0 && SharedPrefs.getCountRecordedVideos() != 0) {
                RateUsDialog.showDialog(getmActivity());

            }
        }
    }

    @Override
    public void onResume() {
        update();

        toggleButton();
        if (filesList != null && filesList.size() > 0)
            noVideoText.setVisibility(View.GONE);
        else
            noVideoText.setVisibility(View.VISIBLE);
        super.onResume();
    }

    /**
     * startBtn exists only after onViewCreated, so this must not be called earlier.
     */
    public void toggleButton() {
        if (SharedPrefs.isInsideButtonShow())
            startBtn.setVisibility(View.VISIBLE);
        else
            startBtn.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        bManager.unregisterReceiver(bReceiver);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    public static Fragment newInstance() {
        return new RecordedVideoFragment();
    }

    @Override
    public void onFinishSearchFiles(ArrayList<File> mInFiles) {
        // Takes the callback's list as its own, so later update calls append to it.
        filesList = mInFiles;
        if (mInFiles.size() > 0)
            noVideoText.setVisibility(View.GONE);
        else
            noVideoText.setVisibility(View.VISIBLE);

        // Covers a callback arriving when no adapter exists yet. The adapter is built and bound to
        // the container here.
        if (filesAdapter == null) {
            filesAdapter = new ListFilesAdapter(getmActivity());
            filesAdapter.setContainer(listView);
            filesAdapter.setVideoFiles(mInFiles);

        } else {
            filesAdapter.setVideoFiles(mInFiles);
        }


    }
}
