/*
 * Shows one news item in a WebView and, for items opened from the stored list, lets the user
 * delete that item from the "mobile_public_news" preferences. The intent supplies "PushMessage",
 * "Title" and "Url", plus "No" when the item is not a push message; push items hide the delete
 * button. The stored list keeps each item's fields under keys suffixed with its index, from 0 up
 * to "CountNews", and a delete rebuilds that numbering without gaps. Back starts MainTabActivity
 * first when AppInfo.isFinish returns true, and in either case closes this screen.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsWebContentActivity extends BaseActivity implements View.OnClickListener{
	@SuppressWarnings("unused")
	private final static String TAG = "NewsWebContentActivity";
	
	/**
	 * Identifier of the shown item, matched against the stored "No" keys; it stays empty for push
	 * messages.
	 */
	private String no="";
	private String title="";
	private String contentUrl="";
	private WebView mContent;
	private Button mBack,mDelete;
	private boolean isPushMessage = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras=this.getIntent().getExtras();
		isPushMessage = extras.getBoolean("PushMessage");
		if(!isPushMessage){
			no = extras.getString("No");
		}
		title = extras.getString("Title");
		contentUrl = extras.getString("Url");
		setContentView(R.layout.tc_news_web_content_activity);
		mContent=(WebView)findViewById(R.id.tc_new_content);
		mBack=(Button)findViewById(R.id.tc_back);
		mDelete=(Button)findViewById(R.id.tc_delete);
		mBack.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		init();
	}
	
	private void init(){
		mContent.loadUrl(contentUrl);
		// Push messages have no stored entry to remove.
		if(isPushMessage) {
			mDelete.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tc_back:
			if(AppInfo.isFinish(NewsWebContentActivity.this,MainTabActivity.class)){
				Intent intent=new Intent();
				intent.setClass(NewsWebContentActivity.this, MainTabActivity.class);
				startActivity(intent);
				this.finish();
			}else{
				this.finish();
			}
			
			break;
		case R.id.tc_delete:
			SharedPreferences publicSharedPrefrences=this.getSharedPreferences("mobile_public_news", this.MODE_PRIVATE);
			// CountNews is the highest used index, or -1 for an empty list. MaxNews and MinNews
			// are read now because clear() below erases them.
			int publicCountNews = publicSharedPrefrences.getInt("CountNews", -1);
			
			long max = publicSharedPrefrences.getLong("MaxNews", -1);
			long min = publicSharedPrefrences.getLong("MinNews", -1);
			String publicNo;
			List<HashMap<String, String>> listPublicNews =new ArrayList<HashMap<String,String>>();
			// Walks from the highest index down and keeps every entry whose No differs, so the
			// list ends in descending index order and every entry sharing this No is dropped.
			for(int i=publicCountNews;i>=0;i--){
				HashMap<String, String> mMap = new HashMap<String, String>();
				publicNo = publicSharedPrefrences.getString("No"+i, "");

				if(!no.equals(publicNo)){
					mMap.put("Code", publicSharedPrefrences.getString("Code"+i, ""));
					mMap.put("No", publicNo);
					mMap.put("Title", publicSharedPrefrences.getString("Title"+i, ""));
					mMap.put("Pic", publicSharedPrefrences.getString("Pic"+i, ""));
					mMap.put("Url", publicSharedPrefrences.getString("Url"+i, ""));
					mMap.put("Status", publicSharedPrefrences.getString("Status"+i, ""));
					mMap.put("Type", publicSharedPrefrences.getString("Type"+i, ""));
					mMap.put("Date", publicSharedPrefrences.getString("Date"+i, ""));
					listPublicNews.add(mMap);
				}
			}
			
			SharedPreferences.Editor editor = publicSharedPrefrences.edit();
			// Wiping the file also drops CountNews, so the read below gives -1 and renumbering
			// starts at 0.
			editor.clear().commit();

			// Store the remaining news again from index 0, keeping their original order
			publicCountNews = publicSharedPrefrences.getInt("CountNews", -1);
			// Example: CountNews 3 and this item at index 1 give a list of indices 3, 2, 0;
			// walking it backwards writes them to 0, 1 and 2, and CountNews becomes 2.
			for(int i=listPublicNews.size()-1;i>=0;i--){
				publicCountNews++;
				// At most 100 entries, at indices 0 to 99, are written.
				if(publicCountNews>=100){
					break;
				}
				HashMap<String, String> mMap = listPublicNews.get(i);
				editor.putString("Code"+publicCountNews,  mMap.get("Code"));
				editor.putString("No"+publicCountNews,  mMap.get("No"));
				editor.putString("Title"+publicCountNews,  mMap.get("Title"));
				editor.putString("Pic"+publicCountNews,  mMap.get("Pic"));
				editor.putString("Url"+publicCountNews,  mMap.get("Url"));
				editor.putString("Type"+publicCountNews,  mMap.get("Type"));
				editor.putString("Date"+publicCountNews,  mMap.get("Date"));
				editor.putString("Status"+publicCountNews,  mMap.get("Status"));
			}
			// When the loop ends without the break, this is the last index written, or -1 when no
			// entry was kept.
			editor.putInt("CountNews", publicCountNews);
			// The bounds read before clear() are put back unchanged.
			editor.putLong("MaxNews", max);
			editor.putLong("MinNews", min);
			editor.commit();
			Toast.makeText(this,this.getResources().getString(R.string.tc_news_delete_success), Toast.LENGTH_SHORT).show();
			this.finish();

			break;
		}
	}

	/**
	 * No server request is made here, so there is no reply to handle.
	 */
	@Override
	public void setUI(String result) {

	}
}
