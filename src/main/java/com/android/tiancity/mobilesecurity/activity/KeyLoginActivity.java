/*
 * Saves itself as the last activity in the mobile_info preferences, shows whether any network is
 * connected, and offers three buttons. Two of them replace the content of PasswordGroupTab.group
 * with the dynamic password or dimensional code activity. The third acts only while offline and
 * opens a dialog that leads to the Wi-Fi settings. A TimeRun thread posts message 1 every 5
 * seconds, and the handler answers with displayNetwork on the UI thread. onDestroy interrupts that
 * thread.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;

public class KeyLoginActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "KeyLoginActivity";
	
	private Button mConnNetwork;
	private Button mPassword;
	private Button mDimensionalCode;
	private TextView mNetwork;
	private int mLastActivity = 0;
	private TimeRun timeRun;
	private Thread thread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stores Const.TC_LAST_ACTIVITY_2 under LastActivity in mobile_info; commit writes it
		// synchronously before the layout is built.
		mLastActivity = Const.TC_LAST_ACTIVITY_2;
		SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefrences.edit();
		editor.putInt("LastActivity", mLastActivity);
		editor.commit();
		
		setContentView(R.layout.tc_key_login_activity);
		
		mConnNetwork = (Button) findViewById(R.id.tc_conn_network);
		mPassword = (Button) findViewById(R.id.tc_dynamic_code);
		mDimensionalCode = (Button) findViewById(R.id.tc_dimensional_code);
		mNetwork = (TextView) findViewById(R.id.tc_display_network);
		
		mConnNetwork.setOnClickListener(this);
		mPassword.setOnClickListener(this);
		mDimensionalCode.setOnClickListener(this);
		
		// Sets the indicator now; the timer thread then repeats this on each tick.
		displayNetwork();
		
		timeRun = new TimeRun();
		thread = new Thread(timeRun);
		thread.start();
	}
	
	/**
	 * Sets both the indicator and the connect button from one connectivity check. The button text
	 * also serves as state, because onClick compares it with tc_network_not_conn before acting.
	 */
	private void displayNetwork() {
		if (isConnectingToInternet()) {
			mNetwork.setBackgroundResource(R.drawable.tc_display_network_conn_s);
			// Disabled while connected, so tapping the button then produces no click.
			mConnNetwork.setEnabled(false);
			mConnNetwork.setText(getResources().getString(R.string.tc_network_conn));
			mConnNetwork.setTextColor(getResources().getColor(R.color.tc_green));
		} else {
			mNetwork.setBackgroundResource(R.drawable.tc_display_network_conn_f);
			mConnNetwork.setEnabled(true);
			mConnNetwork.setText(getResources().getString(R.string.tc_network_not_conn));
			mConnNetwork.setTextColor(getResources().getColor(R.color.tc_red));
		}
	}
	
	
	/**
	 * Returns true as soon as any network reports CONNECTED, whatever its type. A null service or
	 * a null info array gives false.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tc_dynamic_code:
				Intent intent = new Intent(KeyLoginActivity.this, PasswordSecurityActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Starts the activity through the group's LocalActivityManager under a fixed id
				// and shows its window's decor view in the group. The new screen therefore
				// replaces this one inside the same tab.
				Window w = PasswordGroupTab.group.getLocalActivityManager().startActivity("PasswordSecurityActivity", intent); 
				PasswordGroupTab.group.setContentView(w.getDecorView());
				break;
			case R.id.tc_dimensional_code:
				Intent cIntent = new Intent(KeyLoginActivity.this, DimensionalCodeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window window = PasswordGroupTab.group.getLocalActivityManager().startActivity("DimensionalCodeActivity", cIntent); 
				PasswordGroupTab.group.setContentView(window.getDecorView());
				break;
			case R.id.tc_conn_network:
				// Acts only if the button still shows the not-connected text and a fresh check
				// confirms there is no connection, since the label can be up to 5 seconds old.
				if (getResources().getString(R.string.tc_network_not_conn).equals(mConnNetwork.getText().toString())) {
					if (!isConnectingToInternet()) {
						settingNetwork();
					}
				}
				break;
		}
	}
	
	// Asks the user whether to open the Wi-Fi settings
	private void settingNetwork() {
		// Built on getParent(), the hosting group activity. The custom layout is set on the
		// dialog's window after show(), and both buttons are looked up in that window.
		final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
		Window win = alertDialog.getWindow();
		win.setContentView(R.layout.tc_dialog_setting_network);
		
		Button mDialogOK = (Button) win.findViewById(R.id.tc_confirm);
		Button mDialogCancel = (Button) win.findViewById(R.id.tc_cancel);
		mDialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// Dismisses first, then opens the system Wi-Fi settings; a later timer tick shows
				// any new connection.
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});
		mDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	// Refreshes the network state every 5 seconds until interrupted
	class TimeRun implements Runnable{
		/**
		 * Sends the first tick at once and then one every 5000 ms. The loop ends only when an
		 * interrupt during sleep throws InterruptedException.
		 */
		public void run() {
	        try {
	        	while (true) {
	        		Message msg = new Message();
	        		msg.what = 1;
	        		handler.sendMessage(msg);
	        		Thread.sleep(5000);
	        	}
	        }catch (InterruptedException e)
	        {
	        	e.printStackTrace();
	        } 
		}
	}
	
	/**
	 * Created with the no-argument constructor on the thread that builds the activity.
	 * displayNetwork therefore touches views on that thread, even though TimeRun sends from its
	 * own thread.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
           switch (msg.what) {
                case 1:
					displayNetwork();
                    break;
                default:
                    break;
           }
        };
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Interrupting ends the 5-second loop; without it the thread would keep posting to a
    	// destroyed activity.
    	if (thread != null) {
			thread.interrupt();
			thread = null;
		}
    }

	@Override
	public void setUI(String result) {
		
	}
	
}
