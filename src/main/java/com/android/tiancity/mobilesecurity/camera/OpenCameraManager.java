/*
 * Ties the camera-opening interface to DefaultOpenCameraInterface; CaptureActivity calls
 * build().open() on a new instance to get a Camera.
 */
package com.android.tiancity.mobilesecurity.camera;

import com.android.tiancity.mobilesecurity.executor.PlatformSupportManager;

/**
 * Public way to get an OpenCameraInterface from outside this package.
 */
public final class OpenCameraManager extends PlatformSupportManager<OpenCameraInterface> {

	public OpenCameraManager() {
		super(OpenCameraInterface.class, new DefaultOpenCameraInterface());
	}
}
