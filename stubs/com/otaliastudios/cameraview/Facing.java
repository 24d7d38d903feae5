/*
 * Stand-in for the camera library's Facing (see CameraView here).
 */
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
