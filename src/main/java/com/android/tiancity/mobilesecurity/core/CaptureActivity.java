/*
 * Scans a QR code with the camera and starts the login screen for a chosen account. The camera
 * opens once onResume has run and the surface exists, and it closes in onPause. Frames are asked
 * for one at a time: each one-shot preview callback starts a DecodeTask on a thread pool, and a
 * miss re-arms the callback from onPostExecute. A hit stops the preview, keeps the text in mCode
 * and lists the bound accounts read from SharedPreferences. Picking an account builds the request
 * parameter and hands over to DimCodeLoginActivity; cancelling the list resumes scanning.
 */
package com.android.tiancity.mobilesecurity.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.activity.BaseActivity;
import com.android.tiancity.mobilesecurity.activity.DimCodeLoginActivity;
import com.android.tiancity.mobilesecurity.camera.OpenCameraManager;
import com.android.tiancity.mobilesecurity.executor.AsyncTaskExecManager;
import com.android.tiancity.mobilesecurity.executor.ResultHandler;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.SelectAdapter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描页面
 * Scans a QR code from the camera preview, lets the user pick a bound account and hands the
 * login request to DimCodeLoginActivity.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";
	private SurfaceView mPreviewView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether it can open
	 * the camera now or must wait for the callback.
	 */
	private boolean hasSurface = false;
	private Camera mCamera;
	/**
	 * Size of the frames the preview delivers; DecodeTask needs it to read the raw bytes.
	 */
	private Camera.Size mPreviewSize;
	// The frame being decoded. Null while paused, so a late result is dropped.
	private DecodeTask mTask;
	// The scanned text. While it is set no more frames are asked for.
	private String mCode;
	private Dialog mSelectDialog;
	private List<HashMap<String, String>> listData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_capture_activity);
		mPreviewView = (SurfaceView) findViewById(R.id.tc_preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = mPreviewView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// The camera opens in surfaceCreated.
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// While the surface exists the callback stays registered, so surfaceDestroyed can still
		// clear hasSurface.
		if (!hasSurface) {
			mPreviewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation opens the camera; initCamera also returns at once when a camera
		// is already open.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		// Both onResume and surfaceCreated can reach this; the second call finds the camera open
		// and does nothing.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = new OpenCameraManager().build().open();
			// Camera.open() gives null when there is no back camera.
			if (mCamera == null) {
				throw new RuntimeException("No camera");
			}
			// The preview needs its display surface before startPreview for frames to be shown.
			mCamera.setPreviewDisplay(holder);
			// The screen is portrait and the sensor landscape.
			mCamera.setDisplayOrientation(90);
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous focus is set only when the device lists it; otherwise the current focus
			// mode stays.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
			// Read back after setParameters, so the size matches the frames the camera will
			// deliver.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mCamera.startPreview();
			// While a scanned code waits in the account list, no frame is requested; the list's
			// cancel handler re-arms scanning.
			if (mCode == null) {
				mCamera.setOneShotPreviewCallback(this);
			}
		} catch (Exception e) {
			// Any failure, including the missing camera, releases what was opened and shows an
			// error dialog.
			closeCamera();
			dialogError(getString(R.string.tc_msg_camera_framework_bug));
		}
	}

	private void closeCamera() {
		// Clearing the task makes onPostExecute ignore a decode that is still running.
		mTask = null;
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera == null || data == null) {
			return;
		}
		// Each frame gets a new task; keeping it in mTask lets onPostExecute tell the current task
		// from an older one.
		mTask = new DecodeTask(mPreviewSize.width, mPreviewSize.height);
		new AsyncTaskExecManager().build().execute(mTask, data);
	}

	/** Decodes one preview frame; the result is null when it held no code. */
	private class DecodeTask extends AsyncTask<byte[], Void, Result> {
		private final int width;
		private final int height;

		DecodeTask(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		protected Result doInBackground(byte[]... params) {
			// The whole frame is the scan area, with no crop offset and no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(params[0], width, height,
					0, 0, width, height, false);
			try {
				return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// NotFoundException: no code in this frame yet, keep scanning.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// Drops results that arrive after closeCamera or that come from an older task.
			if (this != mTask || mCamera == null) {
				return;
			}
			mTask = null;
			if (result == null) {
				// This frame held no code, so the next one is requested.
				mCamera.setOneShotPreviewCallback(CaptureActivity.this);
				return;
			}
			// Freezes the picture on the frame that held the code while the user picks an account.
			mCamera.stopPreview();
			// The ZXing result is parsed by ResultParser, wrapped in ResultHandler, and its
			// display text is kept as the code to send.
			mCode = new ResultHandler(ResultParser.parseResult(result)).getDisplayContents().toString();
			selectUserPrompt();
		}
	}

	// 选择要登录的已绑定帐号
	private void selectUserPrompt() {
		listData = getBindUserList();
		// With no bound account there is nothing to log in with, so an error is shown and scanning
		// does not resume.
		if (listData.size() == 0) {
			dialogError(getString(R.string.tc_scan_failed));
			return;
		}
		mSelectDialog = new Dialog(this, R.style.dialog);
		View layout = LayoutInflater.from(this).inflate(R.layout.tc_dialog_select_user_prompt, null);
		mSelectDialog.setContentView(layout);
		// Only Back or a choice closes the list.
		mSelectDialog.setCanceledOnTouchOutside(false);
		// Back closes the list and scans again.
		mSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Clearing mCode also lets initCamera re-arm frames after a later resume.
				mCode = null;
				if (mCamera != null) {
					mCamera.startPreview();
					mCamera.setOneShotPreviewCallback(CaptureActivity.this);
				}
			}
		});
		ListView mListUser = (ListView) layout.findViewById(R.id.tc_dialog_list_user);
		mListUser.setAdapter(new SelectAdapter(this, listData, 1));
		mListUser.setOnItemClickListener(itemListener);
		mSelectDialog.show();
	}

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The request body holds the chosen account's token and the scanned code.
			JSONObject json = new JSONObject();
			try {
				json.put(Const.TC_USERTOKEN, listData.get(position).get("UserToken"));
				json.put(Const.TC_CODE, mCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON goes with mTokenDevice through Utils.encryption and is then URL-encoded, so
			// it can sit in the query string built next.
			String aes = URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
			String param = "ky=" + mAppKey + "&cd=" + Const.TC_MEMBER_QRCODE_LOGIN + "&pm=" + aes;
			mSelectDialog.dismiss();
			Intent intent = new Intent(CaptureActivity.this, DimCodeLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(Const.TC_PARAM, param);
			intent.putExtras(bundle);
			startActivity(intent);
			// The scan screen closes, so Back from the login screen does not return to it.
			finish();
		}
	};

	// 从本地配置读取已绑定帐号, as BindUserActivity keeps them in slots 0 to 4
	private List<HashMap<String, String>> getBindUserList() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
		// Five slots are read. A slot counts only when both its UserID and UserToken are
		// non-empty; UserNo may be null.
		for (int i = 0; i < 5; i++) {
			String userName = sharedPrefrences.getString("UserID" + i, null);
			String key = sharedPrefrences.getString("UserToken" + i, null);
			if (userName != null && !"".equals(userName) && key != null && !"".equals(key)) {
				HashMap<String, String> mMap = new HashMap<String, String>();
				mMap.put("UserID", userName);
				mMap.put("UserNo", sharedPrefrences.getString("UserNo" + i, null));
				mMap.put("UserToken", key);
				list.add(mMap);
			}
		}
		return list;
	}

	@Override
	public void setUI(String result) {
	}
}
