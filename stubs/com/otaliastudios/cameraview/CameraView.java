/*
 * Stand-in for the camera library's CameraView (com.otaliastudios.cameraview 1.x), which no
 * registry serves. A camera is a device, so this is a plain view with no preview: start() reports
 * to the listeners that no camera can be opened here. Only the members the app calls exist.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private final List<CameraListener> listeners = new ArrayList<>();
    private Facing facing = Facing.BACK;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void start() {
        for (CameraListener listener : listeners) {
            listener.onCameraError(new CameraException("No " + facing + " camera on this device"));
        }
    }

    public void stop() {
    }

    public void destroy() {
        listeners.clear();
    }
}
