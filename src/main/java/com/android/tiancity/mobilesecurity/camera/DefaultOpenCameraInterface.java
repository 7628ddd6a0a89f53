/*
 * Default OpenCameraInterface. It opens the first back-facing camera through Camera.open, which
 * returns null when the device has none.
 */
package com.android.tiancity.mobilesecurity.camera;

import android.hardware.Camera;

/**
 * This implementation delegates to android.hardware.Camera
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {

    @Override
    public Camera open() {
        return Camera.open();
    }
}
