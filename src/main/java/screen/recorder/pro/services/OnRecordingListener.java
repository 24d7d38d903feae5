/*
 * Declares callbacks for screenshot, record start and stop, button toggling, gallery and close
 * actions.
 */
package screen.recorder.pro.services;

public interface OnRecordingListener {
     void screenshot();
     void startRecord();
     void stopRecord();
     void toggleButton();
     void gallery();
     void close();
     void changeButton();

}
