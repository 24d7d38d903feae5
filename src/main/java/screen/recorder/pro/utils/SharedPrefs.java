/*
 * Persists the recorder's settings and state in one private preferences file through static
 * getters and setters that all share one static SharedPreferences handle. This covers button and
 * camera overlay positions, display size and dpi, the save folder, the resolution choice and
 * assorted on/off flags. The handle is set up once, by initSharedPreferences or the constructor,
 * before the plain accessors run. Each setter writes a single key and applies it. Each getter
 * reads one key and falls back to a fixed default when that key was never written, so a fresh
 * install reads those defaults.
 */
package screen.recorder.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;

public class SharedPrefs {
    /**
     * Shared by every method and set once. Accessors without a Context parameter assume it is
     * already set and throw NullPointerException otherwise; only the Context-taking methods, the
     * constructor and initSharedPreferences create it.
     */
    private static SharedPreferences sPref;

    /**
     * The file name is the class's simple name, so renaming the class would open a new, empty
     * file, and every getter would fall back to its default until values are written again.
     */
    private static final String APP_SHARED_PREFS = SharedPrefs.class
            .getSimpleName();

    /**
     * Keys are stored text, so changing one orphans its saved value. Each key must also keep one
     * value type, because SharedPreferences throws ClassCastException when a key written as one
     * type is read as another, such as getInt on a key saved with putFloat.
     */
    private static final String COUNT_RECORDED_VIDEOS = "COUNT_RECORDED_VIDEOS";
    private static final String LAST_BUTTON_POSITION_X = "LAST_BUTTON_POSITION_X";
    private static final String LAST_BUTTON_POSITION_Y = "LAST_BUTTON_POSITION_Y";
    private static final String LAST_CAMERA_POSITION_X = "LAST_CAMERA_POSITION_X";
    private static final String LAST_CAMERA_POSITION_Y = "LAST_CAMERA_POSITION_Y";
    private static final String BUTTON_GRAVITY = "BUTTON_GRAVITY";
    private static final String CAMERA_GRAVITY = "CAMERA_GRAVITY";
    private static final String SELECTED_RESOLUTION = "SELECTED_RESOLUTION";
    private static final String ORIENTATION = "ORIENTATION";
    private static final String  INSIDE_BUTTON_SHOW = "INSIDE_BUTTON_SHOW";
    private static final String  SHOW_WINDOW = "SHOW_WINDOW";
    private static final String CURRENT_SAVE_FOLDER = "CURRENT_SAVE_FOLDER";
    private static final String VIEW_SIZE = "VIEW_SIZE";
    private static final String IS_RATE_DIALOG_NO_SHOW = "IS_RATE_DIALOG_NO_SHOW";
    private static final String IS_BUTTON_ON = "IS_BUTTON_ON";
    private static final String DISPLAY_HEIGHT = "DISPLAY_HEIGHT";
    private static final String DISPLAY_WIDTH = "DISPLAY_WIDTH";
    private static final String DISPLAY_DPI = "DISPLAY_DPI";
    private static final String DISPLAY_SETTINGS_HEIGHT = "DISPLAY_SETTINGS_HEIGHT";
    private static final String DISPLAY_SETTINGS_WIDTH = "DISPLAY_SETTINGS_WIDTH";
    private static final String SHOW_TOUCHES = "SHOW_TOUCHES";



    private static final String IS_SOUNDS_ON = "IS_SOUNDS_ON";
    private static final String IS_CAMERA_ENABLED = "IS_CAMERA_ENABLED";
    private static final String IS_REC_RUNNING = "IS_REC_RUNNING";
    private static final String IS_SHOWED = "IS_SHOWED";
    private static final String IS_GETED = "IS_GETED";

    private static final String LAST_DESTROY = "LAST_DESTROY";

    public static void initSharedPreferences(Context context){
        // Only the first call does anything; later calls keep the existing handle even when given
        // another Context. A null Context on that first call throws NullPointerException.
        if (sPref == null){
            sPref = context.getSharedPreferences(APP_SHARED_PREFS,
                    Context.MODE_PRIVATE);
        }
    }
    /**
     * Has the same effect as initSharedPreferences; the instance itself holds no state, so
     * constructing it only initializes the shared field.
     */
    public SharedPrefs(Context context){
        if (sPref == null){
            sPref = context.getSharedPreferences(APP_SHARED_PREFS,
                    Context.MODE_PRIVATE);
        }
    }
    public static void setCountRecordedVideos(int countRecordedVideos){
        // The count is stored as given, not incremented, so raising it means reading
        // getCountRecordedVideos (0 on a fresh install) and writing back the sum.
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(COUNT_RECORDED_VIDEOS, countRecordedVideos);
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate getCountRecordedVideos already sees the new number; no success result is
        // returned.
        editor.apply();
    }
    public static int getCountRecordedVideos(){
        return sPref.getInt(COUNT_RECORDED_VIDEOS, 0);
    }
    public static void setSoundsOn(boolean isEnabled){
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(IS_SOUNDS_ON, isEnabled);
        ed.apply();
    }
    public static boolean isButtonOn(){
        // Defaults to true, so the button counts as on until setButtonOn(false) is stored;
        // isSoundsOn below likewise defaults to true.
        return sPref.getBoolean(IS_BUTTON_ON, true);
    }
    public static void setButtonOn(boolean isEnabled){
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(IS_BUTTON_ON, isEnabled);
        ed.apply();
    }
    public static boolean isSoundsOn(){
        return sPref.getBoolean(IS_SOUNDS_ON, true);
    }
    public static String getCurrentSaveFolder(){
        // The default is the external storage root plus a fixed subfolder ending in a slash; it is
        // rebuilt on each call and never written back. setCurrentSaveFolder stores its argument
        // exactly as given, with no check and no added slash.
        return sPref.getString(CURRENT_SAVE_FOLDER,Environment.getExternalStorageDirectory()+"/screenrecordJS/");
    }

    public static void setCurrentSaveFolder(String folder){
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(CURRENT_SAVE_FOLDER, folder);
        ed.apply();
    }



    public static float getLastButtonPositionX() {
        // A never-saved position reads 0, which cannot be told apart from a position stored as 0.
        return sPref.getFloat(LAST_BUTTON_POSITION_X, 0);
    }

    public static float getLastButtonPositionY() {
        return sPref.getFloat(LAST_BUTTON_POSITION_Y, 0);
    }
    public static void setLastButtonPositionX(float xPos) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_BUTTON_POSITION_X, xPos);
        ed.apply();
    }
    public static void setLastButtonPositionY(float yPos) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_BUTTON_POSITION_Y, yPos);
        ed.apply();
    }
    public static void setButtonGravity(int gravity) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BUTTON_GRAVITY, gravity);
        ed.apply();
    }
    public static int getButtonGravity() {
        // Gravity is an int stored unchanged and reads 0 until set; the camera's gravity lives
        // under its own key.
        return sPref.getInt(BUTTON_GRAVITY, 0);
    }

    public static void setDisplayDpi(int dpi){
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_DPI, dpi);
        editor.apply();
    }
    public static int getDisplayDpi(){
        // The display fallbacks describe a 720 by 1280 portrait screen at 320 dpi: height 1280
        // here, width 720 below, and the same pair for the settings size.
        return sPref.getInt(DISPLAY_DPI, 320);
    }
    public static void setDisplayHeight(int h){
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_HEIGHT, h);
        editor.apply();
    }
    public static int getDisplayHeight(){
        return sPref.getInt(DISPLAY_HEIGHT, 1280);
    }
    public static void setDisplayWidth(int w){
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_WIDTH, w);
        editor.apply();
    }
    public static int getDisplayWidth(){
        return sPref.getInt(DISPLAY_WIDTH, 720);
    }

    public static void setDisplaySettingsHeight(int w){
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_SETTINGS_HEIGHT, w);
        editor.apply();
    }

    public static int getDisplaySettingsHeight(){
        return sPref.getInt(DISPLAY_SETTINGS_HEIGHT, 1280);
    }
    public static void setDisplaySettingsWidth(int w){
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_SETTINGS_WIDTH, w);
        editor.apply();
    }
    public static int getDisplaySettingsWidth(){
        return sPref.getInt(DISPLAY_SETTINGS_WIDTH, 720);
    }



    public static int getSelectedResolution() {
        // Defaults to 0 before any choice is saved; the value is stored as given, with no range
        // check.
        return sPref.getInt(SELECTED_RESOLUTION, 0);
    }
    public static void setSelectedResolution(int selectedResolution) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(SELECTED_RESOLUTION, selectedResolution);
        editor.apply();
    }
    public static void setViewSize(int mNewSize){
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(VIEW_SIZE, mNewSize);
        editor.apply();
    }
    public static int getViewSize(){
        return sPref.getInt(VIEW_SIZE, 0);
    }

    public static void showTouches(boolean isShowing){
        // This method only stores the flag and does nothing else with it.
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(SHOW_TOUCHES, isShowing);
        editor.apply();
    }

    public static boolean isShowingTouches(){
        return sPref.getBoolean(SHOW_TOUCHES, false);
    }

    public static boolean isShowingWindow() {
        // Both the window and the inside button default to shown (true) until a false is stored.
        return sPref.getBoolean(SHOW_WINDOW, true);
    }
    public static void setShowWindow(boolean isShow) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(SHOW_WINDOW, isShow);
        editor.apply();
    }

    public static boolean isInsideButtonShow() {
        return sPref.getBoolean(INSIDE_BUTTON_SHOW, true);
    }
    public static void showInsideButton(boolean isShow) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(INSIDE_BUTTON_SHOW, isShow);
        editor.apply();
    }


    public static boolean isRateDialogNoShow(){
        return sPref.getBoolean(IS_RATE_DIALOG_NO_SHOW, false);
    }

    /**
     * This always writes true, and no method in this class writes false to this key, so once
     * called, isRateDialogNoShow stays true for as long as the stored data is kept.
     */
    public static void setRateDialogNoShow(){
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(IS_RATE_DIALOG_NO_SHOW, true);
        ed.apply();
    }

    public static String getLastDestroy() {
        return sPref.getString(LAST_DESTROY, "");
    }

    public static void setLastDestroy(String last) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(LAST_DESTROY, last);
        editor.apply();

    }

    /**************Camera*******************/

    public static float getLastCamPositionX() {
        // Camera overlay position and gravity use keys separate from the button's, with the same 0
        // fallbacks.
        return sPref.getFloat(LAST_CAMERA_POSITION_X, 0);
    }

    public static float getLastCamPositionY() {
        return sPref.getFloat(LAST_CAMERA_POSITION_Y, 0);
    }
    public static void setLastCamPositionX(float xPos) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_CAMERA_POSITION_X, xPos);
        ed.apply();
    }
    public static void setLastCamPositionY(float yPos) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_CAMERA_POSITION_Y, yPos);
        ed.apply();
    }
    public static void setCamGravity(int gravity) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(CAMERA_GRAVITY, gravity);
        ed.apply();
    }
    public static int getCamGravity() {
        return sPref.getInt(CAMERA_GRAVITY, 0);
    }
    public static boolean isCamEnabled() {
        // The camera is off by default, unlike the sound and button flags.
        return sPref.getBoolean(IS_CAMERA_ENABLED, false);
    }

    public static void setCameraEnabled(boolean camera) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_CAMERA_ENABLED, camera);
        editor.apply();
    }

    /**
     * Initializes the field from the given Context when needed, so it can run before
     * initSharedPreferences was called.
     */
    public static void setRecordRunning(boolean record, Context mContext) {
        if (sPref == null) {
            sPref = mContext.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_REC_RUNNING, record);
        editor.apply();
    }



    public static boolean isRecordRunning(Context mContext) {
        // Lazily creates the handle, like setRecordRunning. The flag is persisted, so it outlives
        // the process and reads its last written value (or false if never written) until
        // setRecordRunning changes it.
        if (sPref == null) {
            sPref = mContext.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        }

        return sPref.getBoolean(IS_REC_RUNNING, false);
    }


    public static boolean isShowed(Context mContext) {
        // Lazily creates the handle, but setShowed below does not, so calling setShowed first
        // still needs an earlier initialization.
        if (sPref == null) {
            sPref = mContext.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        }

        return sPref.getBoolean(IS_SHOWED, false);
    }

    public static void setShowed(boolean isShowed) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_SHOWED, isShowed);
        editor.apply();
    }

    /**
     * Reads false until setGeted(true) is stored.
     */
    public static boolean isGeted() {
        return sPref.getBoolean(IS_GETED, false);
    }

    public static void setGeted(boolean isGeted) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_GETED, isGeted);
        editor.apply();
    }

    public static int getLastOrientation() {
        // Falls back to Configuration.ORIENTATION_PORTRAIT when no orientation was saved; values
        // are stored as given, so other ints pass through unchanged.
        return sPref.getInt(ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
    }

    public static void setLastOrientation(int orientation) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(ORIENTATION, orientation);
        editor.apply();
    }
}
