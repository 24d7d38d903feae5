package screen.recorder.pro.utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Callback for the result of a file search.
 */

public interface OnFinishCallback {
    /**
     * Receives the files a finished search produced, as one ArrayList.
     */
    void onFinishSearchFiles(ArrayList<File> result);
}
