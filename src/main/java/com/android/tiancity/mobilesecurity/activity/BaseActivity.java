/*
 * Base for the app's screens. On create it restores the app key and stored token from the
 * "mobile_info" preferences, decrypting the token with the device id, and adds itself to a shared
 * list of live activities. Screen-off and Home events record in those preferences whether the app
 * was in front, and onResume reads the same flags to open LoadPasswordActivity when verification
 * is on. Subclasses send requests through common, which runs HttpAsyncTask off the main thread and
 * passes the reply to their setUI. It also offers an error dialog and a single loading dialog.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.service.HomeWatcher;
import com.android.tiancity.mobilesecurity.service.ScreenService;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.UmengUtils;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.LoadProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public abstract class BaseActivity  extends FragmentActivity{
	
	private static final String TAG = "BaseActivity";
	public static final boolean D = true;
	private HomeWatcher mHomeWatcher;
	private ScreenService mScreenService;
	/**
	 * Static, so every live instance in the process shares it; each activity adds itself in
	 * onCreate and removes itself in onDestroy.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	public String mDeviceId = "";
	public String mAppKey = "";
	public String mTokenDevice = "";
	public String mBaiDuAppId = "";
	public String mBaiDuChannelID = "";
	public String mBaiDuUserID = "";
	public boolean isScreenOn = false;
	public boolean isTopActivity = false;
	public boolean needVerify = false;
	/**
	 * The password check in onResume runs only while this is true.
	 */
	public boolean isTC = true;
	public LoadProgressDialog progressDialog = null;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both keys default to null, so a missing entry leaves mAppKey and mTokenDevice null
		// rather than the empty strings they start with.
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info",Context.MODE_PRIVATE);
		mAppKey = sharedPrefrences.getString("AppKey", null);
		mTokenDevice = sharedPrefrences.getString("Token", null);
		if(mTokenDevice != null){
			SIMCardInfo siminfo = new SIMCardInfo(this);
			// This local hides the field mDeviceId, which stays empty; the id serves only as the
			// key to decrypt the token.
			String mDeviceId = siminfo.getNativeDeviceId();
			mTokenDevice = Utils.decryption(mTokenDevice, mDeviceId);
		}
		isScreenOn = sharedPrefrences.getBoolean("TcScreen", false);
		activityList.add(this);
		mScreenService = new ScreenService(this);
		mScreenService.requestScreenStateUpdate(new ScreenService.ScreenStateListener(){

			@Override
			public void onScreenOn() {
				doSomethingOnScreenOn();
			}
			
			@Override
			public void onScreenOff() {
				doSomethingOnScreenOff();
			}}
		);
		mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
        @Override
            public void onHomePressed() {
            	homePressed();
            }
            @Override
                public void onHomeLongPressed() {
            }
        });
	}
	
	private void doSomethingOnScreenOn(){
	}
	
	/**
	 * If a class of this package was on top when the screen went off, both flags become true so
	 * the next onResume asks for the password; otherwise TopActivity keeps its stored value and
	 * TcScreen is cleared.
	 */
	private void doSomethingOnScreenOff() {
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
		isTopActivity = sharedPrefrences.getBoolean("TopActivity", false);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		if(isRunningForeground()){
			isTopActivity = true;
			isScreenOn = true;
		}else {
			isScreenOn = false;
		}
		editor.putBoolean("TopActivity", isTopActivity);
		editor.putBoolean("TcScreen", isScreenOn);
		editor.commit();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		UmengUtils.onResume(this);
		mHomeWatcher.startWatch();
		if(isTC){
			SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
			isTopActivity = sharedPrefrences.getBoolean("TopActivity", false);
			needVerify = sharedPrefrences.getBoolean("NeedVerify", false);
			isScreenOn = sharedPrefrences.getBoolean("TcScreen", false);
			if(needVerify){
				// Both branches do the same work, so in effect a stored TopActivity of true is
				// enough; for example, TopActivity true and TcScreen false reach the else branch.
				// The flags are cleared and committed before the launch so a second onResume does
				// not ask again.
				if(isTopActivity && isScreenOn){
					SharedPreferences.Editor editor = sharedPrefrences.edit();
					isScreenOn = isTopActivity = false;
					editor.putBoolean("TcScreen", isScreenOn);
					editor.putBoolean("TopActivity", isTopActivity);
					editor.commit();
					loadPasswrod();
				}else if(isTopActivity){
					SharedPreferences.Editor editor = sharedPrefrences.edit();
					isScreenOn = isTopActivity = false;
					editor.putBoolean("TcScreen", isScreenOn);
					editor.putBoolean("TopActivity", isTopActivity);
					editor.commit();
					loadPasswrod();
				}
			}
		}
	}
	
	private void loadPasswrod(){
		String topActivityClassName = getTopActivityName(BaseActivity.this);
		// Skips the launch when the password screen is already on top, so a second copy is not
		// stacked on it.
		if(!"com.android.tiancity.mobilesecurity.activity.LoadPasswordActivity".equals(topActivityClassName)){
			Intent intent = new Intent(BaseActivity.this,LoadPasswordActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("LoadPwd", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Marks the app as left by Home, so the next onResume with NeedVerify set asks for the
	 * password even if the screen never went off.
	 */
	private void homePressed(){
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		isTopActivity = true;
		editor.putBoolean("TopActivity", isTopActivity);
		editor.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.onPause(this);
		// Watching only between onResume and onPause limits Home detection to the time this screen
		// is visible.
		mHomeWatcher.stopWatch();
	}
	
	/**
	 * True when the top activity's class name starts with this package name; for example,
	 * "com.android.tiancity.mobilesecurity" matches
	 * "com.android.tiancity.mobilesecurity.activity.LoadPasswordActivity".
	 */
	public boolean isRunningForeground() {
		String packageName = getPackageName(this);
		String topActivityClassName = getTopActivityName(this);
		if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getTopActivityName(Context context) {
		String topActivityClassName = null;
		ActivityManager activityManager =
				(ActivityManager) (context.getSystemService(android.content.Context.ACTIVITY_SERVICE));
		// Asks for at most one task, the one in front, and returns the class name of its top
		// activity, or null when the manager gives no list.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1) ;
		if (runningTaskInfos != null) {
		topActivityClassName=runningTaskInfos.get(0).topActivity.getClassName();
		}
		return topActivityClassName;
	}
	
	public String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The values are joined as given, so josn must already be URL-encoded, as every caller does.
	 * For example, code "A1" and josn "%7B%7D" give "ky=<key>&cd=A1&pm=%7B%7D". The reply is
	 * passed to setUI.
	 */
	public void common(String code,String josn){
		String param = "ky="+mAppKey+"&cd="+code+"&pm="+josn;
		new HttpAsyncTask().execute(Const.TC_URL, param);
	}
	
	public abstract void setUI(String result);
	
	public class HttpAsyncTask extends AsyncTask<String, Integer, String>{
		
		private final static String TAG = "HttpAsyncTask";
		
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			// params[0] is the base URL and params[1] the query built by common, giving
			// url?ky=...&cd=...&pm=....
			String urlName = url+"?"+params[1];
			String str = "";
			HttpGet mHttpGet = new HttpGet(urlName);
			RequestLine requestLine = mHttpGet.getRequestLine();
			// The query carries the app key, so only method and base URL are logged
			Log.d(TAG, "RequestLine: " + requestLine.getMethod() + " " + url);
			HttpClient httpClient = new DefaultHttpClient();  
			// The same timeout bounds both connecting and waiting for data.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Const.TC_TIMEOUT);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Const.TC_TIMEOUT);
			try {
				HttpResponse httpResponse = httpClient.execute(mHttpGet);  
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a 200 reply is read, decoded as GBK; any other status, a protocol error
					// or an I/O error returns an empty string, which setUI has to handle.
					str = EntityUtils.toString(httpResponse.getEntity(), "GBK");
				}
			} catch(ClientProtocolException e){
			}catch (IOException e) {
				str = "";
				e.printStackTrace();
			}
			// Releases the connection, whether or not the reply was read.
			httpClient.getConnectionManager().shutdown();
			return str;
		}	
				
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so setUI may update views directly.
			setUI(result);
		}
	}
	
	/**
	 * The layout is set on the window after show(), so the dialog's own layout does not replace
	 * it. Any exception, for example from showing on a finishing activity, is dropped and no
	 * dialog appears.
	 */
	public void dialogError(final String errLog){
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.show();
			Window win = alertDialog.getWindow();
			win.setContentView(R.layout.tc_dialog_prompt);
			TextView mPromptTitle = (TextView) win.findViewById(R.id.tc_dialog_prompt_title);
			TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
			Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
			mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
			mPrompt.setText(errLog);
			mDialogOK.setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
		} catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the screen listener registered in onCreate before the activity leaves the shared
		// list.
		mScreenService.stopScreenStateUpdate();
		activityList.remove(this);
	}
	
	public void startProgressDialog(){
        // Closing any earlier dialog first means the null check below always passes and each
        // activity keeps at most one loading dialog.
        stopProgressDialog();
        if(progressDialog == null){
        	Context context;
        	// When this activity sits inside a parent activity, the dialog is created with the
        	// parent as its context.
        	if(getParent() == null){
        		context = this;
        	}else{
        		context = getParent();
        	}
        	progressDialog = LoadProgressDialog.createDialog(context);
        	progressDialog.setMessage(this.getResources().getString(R.string.tc_loading_progress));
        	progressDialog.setCanceledOnTouchOutside(false);
        	try {
				progressDialog.show();
			} catch (Exception e) {
				// If show fails, the field is reset so a later start or stop does not act on a
				// dialog that never appeared.
				progressDialog = null;
			}
        }
    }
    
    public void stopProgressDialog(){
        if (progressDialog != null){
          progressDialog.dismiss();
          progressDialog = null;
        }
    }

}
