/*
 * Stand-in for the camera library's CameraListener (see CameraView here): the one callback the
 * app overrides.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    public void onCameraError(CameraException exception) {
    }
}
