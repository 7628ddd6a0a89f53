/*
 * Checks a server XML file for a newer version of the running app and, if one is found, offers it,
 * downloads the APK and starts its install. checkUpdate runs HttpAsyncTask, which fetches and
 * parses the XML into hashMap off the UI thread, then calls setUI, which compares version codes
 * and shows the update prompt or hands control to the login listener. Choosing to update opens the
 * progress dialog and starts a thread that builds a FileDownloader and launches a second download
 * thread. That thread posts byte counts to handler, which moves the bar and installs once it is
 * full. The fields loader, cancelUpdate, progressBar and fileSavePath are shared between the UI
 * thread and these threads.
 */
package com.android.tiancity.mobilesecurity.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.DownloadProgressListener;
import com.android.tiancity.mobilesecurity.uitl.FileDownloader;
import com.android.tiancity.mobilesecurity.uitl.TCCommplatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class UpdateVersionService {
	private String updateVersionXMLPath;
	private Context context;

	private InputStream inputStream = null;
	/**
	 * Holds the values parsed from the server XML (versionCode, updateName, newFeatures,
	 * features_1 to features_5, loadUrl, fileName); it stays null when the fetch fails.
	 */
	private HashMap<String, String> hashMap;
	/**
	 * When false, closing any of the dialogs goes on to tcLogin so the login flow continues.
	 */
	private boolean isSettingActivit = false;

	private TextView mLoadResult;
	private TextView mLoadResultPercentage;
	private Dialog downLoadDialog;
	private ProgressBar progressBar;
	/**
	 * Volatile because the download threads write it while the Cancel button reads it on the UI
	 * thread.
	 */
	private volatile FileDownloader loader;
	// Set by Cancel, which may come before the download thread has made its loader.
	private volatile boolean cancelUpdate = false;
	private String fileSavePath;
	/**
	 * A Handler built with no Looper argument binds to the thread that creates this service, so
	 * messages from the download thread run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 1 carries the bytes downloaded so far; with max 2,000,000 and size 500,000 the
			// ratio is 0.25 and both labels show 25.
			case 1:
				int size = msg.getData().getInt("size");

				progressBar.setProgress(size);

				// The cast makes this a float division; int division would give 0 until the
				// download finished.
				float result = (float) progressBar.getProgress()
						/ progressBar.getMax();

				int mPercentage = (int) (result * 100);
				mLoadResult.setText(mPercentage + "%");
				mLoadResultPercentage.setText(String.valueOf(mPercentage));
				// The bar is full only once the byte count reaches the total taken from
				// getFileSize, and only then is the install tried.
				if (progressBar.getProgress() == progressBar.getMax()) {
					installAPK();
				}
				break;
			// what -1 comes from downloadApkThread's catch; the message text shown comes from
			// resources, not from the "error" extra.
			case -1:
				String mLog = context.getResources().getString(
						R.string.tc_dialog_update_load_error);
				dialogError(mLog);
				downLoadDialog.dismiss();
				loader.setCancelUpdate(false);
				break;
			}
		};
	};
	
	public UpdateVersionService(String updateVersionXMLPath,
			boolean isSettingActivity, Context context) {
		this.updateVersionXMLPath = updateVersionXMLPath;
		this.context = context;
		this.isSettingActivit = isSettingActivity;
	}

	/**
	 * 更新版本的ui弹出传错
	 * 
	 */
	public void dialogError(String errLog) {
		// Any exception while building the dialog is swallowed, so no prompt appears in that case.
		try {
		// The custom layout is set on the window after show(), once the dialog's window content
		// exists.
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.show();		
		Window win = alertDialog.getWindow();
		win.setContentView(R.layout.tc_dialog_prompt);
		TextView mPromptTitle = (TextView) win.findViewById(R.id.tc_dialog_prompt_title);
		TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
		Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
		mPromptTitle.setText(context.getResources().getString(R.string.tc_dialog_prompt));
		mPrompt.setText(errLog);
		
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (!isSettingActivit) {
					tcLogin();
				}
			}
		});
		} catch (Exception e) {
			
		}
	}
	/**
	 * 检查更新
	 */
	public void checkUpdate() {
		// The network work runs in doInBackground; the UI step follows in onPostExecute through
		// setUI.
		HttpAsyncTask hAsyncTask = new HttpAsyncTask();
		hAsyncTask.execute();
	}
	
	/**
	 * 比较版本号
	 * 
	 * @return 是否更新
	 */
	private boolean isUpdate() {
		int versionCode = getVersionCode(context);
		// 把version.xml放到网络上，然后获取文件信息
		if (hashMap != null) {
			// 版本判断
			
			int serverCode = 0;
			// A missing or non-numeric versionCode leaves serverCode at 0, so no update is offered
			// for a positive local code; server "12" against local 11 returns true, an equal code
			// returns false.
			try {
				serverCode = Integer.valueOf(hashMap.get("versionCode"));
			} catch (Exception e) {
			}

			if (serverCode > versionCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取本地软件版本号
	 */
	private int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try {
			// 获取软件版本号
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 版本更新提示
	 */
	private void showUpdateVersionDialog() {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.tc_dialog_update_prompt, null);
		dialog.setContentView(layout);
		dialog.show();
		// Touches outside do not close the prompt; only its two buttons dismiss it.
		dialog.setCanceledOnTouchOutside(false);

		TextView mUpdateName = (TextView) layout
				.findViewById(R.id.tc_update_name);
		TextView mNewFeatures = (TextView) layout
				.findViewById(R.id.tc_new_features);

		TextView mFeatures1 = (TextView) layout.findViewById(R.id.tc_features_1);
		TextView mFeatures2 = (TextView) layout.findViewById(R.id.tc_features_2);
		TextView mFeatures3 = (TextView) layout.findViewById(R.id.tc_features_3);
		TextView mFeatures4 = (TextView) layout.findViewById(R.id.tc_features_4);
		TextView mFeatures5 = (TextView) layout.findViewById(R.id.tc_features_5);

		mUpdateName.setText(hashMap.get("updateName"));
		mNewFeatures.setText(hashMap.get("newFeatures"));
		
		String features1 = hashMap.get("features_1");
		String features2 = hashMap.get("features_2");
		String features3 = hashMap.get("features_3");
		String features4 = hashMap.get("features_4");
		String features5 = hashMap.get("features_5");
		
		// Each line is numbered by its key, not by how many are filled: with features_2 empty and
		// features_3 set, the third view shows "3." and the second keeps its layout text.
		if (features1 != null && !"".equals(features1)) {
			mFeatures1.setText("1." + features1);
		}
		
		if (features2 != null && !"".equals(features2)) {
			mFeatures2.setText("2." + features2);
		}
		
		if (features3 != null && !"".equals(features3)) {
			mFeatures3.setText("3." + features3);
		}
		
		if (features4 != null && !"".equals(features4)) {
			mFeatures4.setText("4." + features4);
		}
		
		if (features5 != null && !"".equals(features5)) {
			mFeatures5.setText("5." + features5);
		}

		
		Button mUpdate = (Button) layout.findViewById(R.id.tc_update);
		Button mLaterUpdate = (Button) layout.findViewById(R.id.tc_later_update);

		mUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 显示下载框程序,并且开启下载服务: the download thread fills the
				// dialog's progress bar, so the dialog comes first.
				showDownloadDialog();
				newFileDownloader();
			}
		});

		mLaterUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!isSettingActivit) {
					tcLogin();
				}
			}
		});
	}

	/**
	 * 显示下载的dialog
	 */
	protected void showDownloadDialog() {
		// progressBar and both labels are assigned here, and handler uses them, so this must run
		// before any what 1 message arrives.
		downLoadDialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.tc_dialog_download, null);

		downLoadDialog.setContentView(layout);
		downLoadDialog.show();
		downLoadDialog.setCanceledOnTouchOutside(false);

		progressBar = (ProgressBar) layout
				.findViewById(R.id.tc_update_progress);

		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(false);
		progressBar.setProgress(0);
		mLoadResult = (TextView) layout.findViewById(R.id.tc_result);
		mLoadResultPercentage = (TextView) layout
				.findViewById(R.id.tc_result_percentage);

		Button mUpdateCancel = (Button) layout
				.findViewById(R.id.tc_update_cancel);

		mUpdateCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downLoadDialog.dismiss();
				// The flag is set before the loader check so a download thread that has not built
				// its loader yet still sees the cancel.
				cancelUpdate = true;
				if (loader != null) {
					loader.setCancelUpdate(false);
				}
				if (!isSettingActivit) {
					tcLogin();
				}
			}
		});
	}

	private void newFileDownloader() {
		newFileDownloaderThread newFDThread = new newFileDownloaderThread();
		newFDThread.start();
	}

	/**
	 * 开线程下载文件
	 */
	private void downloadApk() {
		downloadApkThread dat = new downloadApkThread();
		dat.start();
	}

	/**
	 * 安装APK文件
	 */
	private void installAPK() {
		// With fileName "app" this resolves to app.apk inside fileSavePath, which
		// downloadApkThread set from the loader.
		File apkfile = new File(fileSavePath, hashMap.get("fileName")
				+ ".apk");
		if (!apkfile.exists()) {
			return;
		}
		// Install goes ahead only when the downloaded archive has this app's package name and the
		// same signatures as the installed copy.
		if (!hasSameSignature(apkfile)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A file URI with the package-archive MIME type opens the system package installer.
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		// 直接退出，安装完成不启动应用程序，重新启动的时候，强制修改改变更后的数据
		SharedPreferences sharedPrefrences = context.getSharedPreferences(
				"mobile_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		// The "Swtich" flag is written with commit() so it is stored before the process is killed.
		editor.putBoolean("Swtich", false);
		editor.commit();
		// The process ends right after the installer is launched, so the app does not keep running
		// on the old version.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 校验APK包名和签名与当前应用一致
	 */
	private boolean hasSameSignature(File apkfile) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(
					apkfile.getPath(), PackageManager.GET_SIGNATURES);
			// An unreadable archive, another package name or an archive with no signatures fails
			// the check before the installed signatures are read.
			if (archiveInfo == null
					|| !context.getPackageName().equals(archiveInfo.packageName)
					|| archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares both signature arrays element by element in order, so count
			// and order must match.
			return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 设置UI显示
	 */
	public void setUI() {
		if (isUpdate()) // 检查版本
		{
			showUpdateVersionDialog();
		} else {
			if (!isSettingActivit) {
				tcLogin();
			}
		}
	}

	private void tcLogin() {
		// With no listener registered, nothing happens.
		TCCommplatform.OnLoginProcessListener lister = TCCommplatform.getInstance()
				.getOnLoginProcessListener();
		if (lister != null) {
			lister.finishLoginProcess();
		}
	}

	public class newFileDownloaderThread extends Thread {
		@Override
		public void run() {
			super.run();
			// With external storage not mounted, nothing is started and the download dialog stays
			// at zero.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = Environment.getExternalStorageDirectory();
				String path = hashMap.get("loadUrl");
				loader = new FileDownloader(context, path, dir, 3);
				downloadApk();
			}
		}
	}
	
	public class downloadApkThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File dir = Environment.getExternalStorageDirectory();
					String path = hashMap.get("loadUrl");

					// A new loader is built here and replaces the one made by
					// newFileDownloaderThread.
					loader = new FileDownloader(context, path, dir, 3);

					fileSavePath = loader.getFilePath();
					int length = loader.getFileSize();

					// The bar's max is the file size in bytes, so progress values from the
					// listener are byte counts.
					progressBar.setMax(length);
					// A Cancel before this loader existed could not stop it.
					if (cancelUpdate) {
						return;
					}

					// Each progress callback becomes a what 1 message, so the UI is changed only
					// on the handler's thread.
					loader.download(new DownloadProgressListener() {

						public void onDownloadSize(int size) {
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							handler.sendMessage(msg);
						}
					});
				}
			} catch (Exception e) {
				// Any failure, including a network error mid-download, ends up as a what -1
				// message.
				Message msg = new Message();
				msg.what = -1;
				msg.getData().putString("error", "下载失败");
				handler.sendMessage(msg);
			}
		}
	}

	public class HttpAsyncTask extends AsyncTask<String, Integer, String> {

		private static final String TAG = "HttpAsyncTask";
		/**
		 * Never changed, so onPostExecute gets an empty string and does not use it.
		 */
		private String result = "";
		@Override
		protected String doInBackground(String... params) {
			
			try {
				URL url = new URL(updateVersionXMLPath);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(Const.TC_TIMEOUT);
				conn.setConnectTimeout(Const.TC_TIMEOUT);
				// On any status other than 200, inputStream keeps its old value, null on a first
				// run, so hashMap stays null and setUI offers no update.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
				}
				if (inputStream != null) {
					ParseXmlService service = new ParseXmlService();
					hashMap = service.parseXml(inputStream);
					inputStream.close();
				}
				conn.disconnect();
			} catch (ClientProtocolException e) {
				inputStream = null;
			} catch (IOException e) {
				inputStream = null;
				e.printStackTrace();
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// setUI runs even after a failed fetch; isUpdate then sees the null hashMap and moves
			// on to login.
			setUI();
		}
		
	}
}
