/*
 * Stand-in for the camera library's CameraException (see CameraView here).
 */
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
