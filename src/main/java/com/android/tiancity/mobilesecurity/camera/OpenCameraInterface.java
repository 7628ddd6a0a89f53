/*
 * Abstraction over how a Camera is opened, so another implementation can replace the default one.
 */
package com.android.tiancity.mobilesecurity.camera;

import android.hardware.Camera;

/**
 * This interface is used to delegate which Camera is being opened.
 */
public interface OpenCameraInterface {
  Camera open();
}
