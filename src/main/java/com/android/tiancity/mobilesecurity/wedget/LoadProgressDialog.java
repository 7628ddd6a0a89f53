/*
 * Provides a centred loading dialog: createDialog sets its layout and gravity, and setMessage
 * fills the text view in that layout. The frame animation of the image starts when the window
 * changes focus.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;

public class LoadProgressDialog extends Dialog {
	private Context context = null;

	public LoadProgressDialog(Context context) {
		super(context);
		this.context = context;

	}

	public LoadProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// This runs on every focus change, once the layout is attached; the image background must
		// be an AnimationDrawable.
		ImageView imageView = (ImageView) findViewById(R.id.tc_tv_loading_imageview);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	/**
	 * 
	 * [方法描述]：创建居中显示的加载对话框
	 * 
	 * @param context
	 * @return LoadProgressDialog
	 * 
	 */
	public static LoadProgressDialog createDialog(Context context) {
		LoadProgressDialog loadProgressDialog = new LoadProgressDialog(context,
				R.style.dialog);
		// Setting the content here lets setMessage find its text view; without it the lookup
		// returns null and the message is skipped.
		loadProgressDialog.setContentView(R.layout.tc_dialog_load_progress);
		loadProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return loadProgressDialog;
	}

	/**
	 * 
	 * [方法描述]：不设置标题，直接返回对话框
	 * 
	 * @param strTitle
	 * @return LoadProgressDialog
	 * 
	 */
	public LoadProgressDialog setTitile(String strTitle) {
		return this;
	}

	/**
	 * 
	 * [方法描述]：设置提示信息
	 * 
	 * @param strMessage
	 * @return LoadProgressDialog
	 * 
	 */
	public LoadProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.tc_tv_loading_msg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return this;
	}

}
