/*
 * Displays one help page. onCreate reads the title and address that HelpActivity put in the
 * extras, shows the title in the header and loads the address into a WebView with JavaScript on,
 * zoom off and app cache off. The back button finishes the activity.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;

public class HelpHtmlActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "HelpHtmlActivity";
	
	private String title = "";
	private Button mBack;
	private TextView mTitle;
	private WebView mWebView;
	private String mHtml = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read before the layout is set; the keys are the ones HelpActivity writes.
		Bundle extras = getIntent().getExtras();
		title = extras.getString("HelpHtmlTitle");
		mHtml = extras.getString("HelpHtml");
		setContentView(R.layout.tc_help_html_activity);
		
		mBack = (Button) findViewById(R.id.tc_back);
		mTitle = (TextView) findViewById(R.id.tc_title);
		mWebView = (WebView) findViewById(R.id.tc_webview); 
		
		mBack.setOnClickListener(this);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setAllowFileAccess(true);
		
		mTitle.setText(title);
		// Loading comes last, so the WebView settings above already apply to the first page.
		mWebView.loadUrl(mHtml);
	}

	@Override
	public void setUI(String result) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tc_back:
				finish();
				break;
		}
	}
	
}
