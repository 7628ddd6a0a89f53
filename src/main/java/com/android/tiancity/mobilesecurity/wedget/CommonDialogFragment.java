/*
 * Builds a reusable confirm dialog whose layout, texts and button mode travel in its arguments
 * Bundle, so the system can rebuild it with the same content. getInstance fills the Bundle, and
 * onCreateView inflates the given layout and copies the texts into views with fixed ids. onStart
 * widens the window to 90% of the screen, and onClick hands each button to its registered listener
 * or simply dismisses. Listeners are plain fields set after construction and are not kept in the
 * Bundle.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;

@SuppressLint("ValidFragment")
public class CommonDialogFragment extends DialogFragment implements
		View.OnClickListener {
	private onPositiveButtonClickListener p_listener;
	private onNegitiveButtonClickListener n_listener;

	public CommonDialogFragment() {
	}

	public void setOnPositiveButtonClickListener(
			onPositiveButtonClickListener p_listener) {
		this.p_listener = p_listener;
	}

	public void setOnNegitiveButtonClickListener(
			onNegitiveButtonClickListener n_listener) {
		this.n_listener = n_listener;
	}

	/**
	 * viewid must be a layout resource that contains the four ids looked up in onCreateView; with
	 * singlebtn true the negative text is still stored, but its button is hidden.
	 */
	public static CommonDialogFragment getInstance(int viewid, String title,
			String message, String positivemsg, String negativemsg,
			Boolean singlebtn) {
		CommonDialogFragment df = new CommonDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("common-dialog-title", title);
		bundle.putString("common-dialog-message", message);
		bundle.putBoolean("common-dialog-singlebtn", singlebtn);
		bundle.putString("common-dialog-positivemsg", positivemsg);
		bundle.putString("common-dialog-negativemsg", negativemsg);
		bundle.putInt("common-dialog-viewid", viewid);
		df.setArguments(bundle);
		return df;
	}

	/**
	 * Each getter reads back a key that getInstance wrote, so the fragment must be created through
	 * getInstance rather than the bare constructor.
	 */
	private String getTitle() {
		return getArguments().getString("common-dialog-title");
	}

	private String getMessage() {
		return getArguments().getString("common-dialog-message");
	}

	private Boolean getSingleBtn() {
		return getArguments().getBoolean("common-dialog-singlebtn");
	}

	private String getPositivemsg() {
		return getArguments().getString("common-dialog-positivemsg");
	}

	private String getNegativemsg() {
		return getArguments().getString("common-dialog-negativemsg");
	}

	private int getViewid() {
		return getArguments().getInt("common-dialog-viewid");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting the style in onCreate, before the dialog is built, drops the platform title bar
		// and applies CustomDialogStyle to the window.
		this.setStyle(DialogFragment.STYLE_NO_TITLE,
				R.style.CustomDialogStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(getViewid(), container);
		TextView common_dialog_title = (TextView) view
				.findViewById(R.id.common_dialog_title);
		common_dialog_title.setText(getTitle());

		TextView common_dialog_contentmsg = (TextView) view
				.findViewById(R.id.common_dialog_contentmsg);
		common_dialog_contentmsg.setText(getMessage());

		Button common_dialog_positivemsg = (Button) view
				.findViewById(R.id.common_dialog_positivemsg);
		common_dialog_positivemsg.setText(getPositivemsg());

		Button common_dialog_negativemsg = (Button) view
				.findViewById(R.id.common_dialog_negativemsg);
		common_dialog_negativemsg.setText(getNegativemsg());

		// In single-button mode the negative button gets no click listener, and GONE frees its
		// space so the positive button stands alone.
		if (getSingleBtn()) {
			common_dialog_negativemsg.setVisibility(View.GONE);
			common_dialog_positivemsg.setOnClickListener(this);
		} else {
			common_dialog_negativemsg.setVisibility(View.VISIBLE);
			common_dialog_positivemsg.setOnClickListener(this);
			common_dialog_negativemsg.setOnClickListener(this);
		}

		return view;
	}

	private int screenwidth;
	private int screenHeight;

	@Override
	public void onStart() {
		super.onStart();
		// This fills screenwidth, which the width below depends on, so it must run first.
		getScreenWidth();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// For example, a 1080-pixel-wide display gives a width of 972; the height follows the
			// content.
			int width = (int) (screenwidth * 0.9);
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	private void getScreenWidth() {
		WindowManager manager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		screenwidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A dialog the system restored (e.g. after a turn) has lost its listeners: it only closes.
		case R.id.common_dialog_positivemsg:
			// When a listener is set the dialog stays open, so that listener must dismiss it if
			// needed.
			if (p_listener == null) {
				dismiss();
			} else {
				p_listener.onPositiveButtonClick();
			}
			break;
		case R.id.common_dialog_negativemsg:
			if (n_listener == null) {
				dismiss();
			} else {
				n_listener.onNegitiveButtonClick();
			}
			break;
		default:
			break;
		}
	}

	public interface onPositiveButtonClickListener {
		public void onPositiveButtonClick();
	}

	public interface onNegitiveButtonClickListener {
		public void onNegitiveButtonClick();
	}

}
