/*
 * A title-less Dialog with a title and cancel and confirm buttons, set up through chained setters
 * that each return the dialog. Both buttons report to this dialog's onClick, which calls the
 * matching listener or, when none is set, dismisses.
 */
package com.renlabex.weizixun.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renlabex.weizixun.R;

/**
 * 提示对话框：标题，取消和确定两个按钮；按钮没有监听时点击只关闭对话框。alertType 只有普通一种（0）
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
	private TextView mTitleTextView;
	private Button mConfirmButton;
	private Button mCancelButton;
	private OnSweetClickListener mCancelClickListener;
	private OnSweetClickListener mConfirmClickListener;

	public interface OnSweetClickListener {
		public void onClick(SweetAlertDialog sweetAlertDialog);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		// Requested before setContentView, as the window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mConfirmButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitleTextView.setText(text);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		mCancelButton.setText(text);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirmButton.setText(text);
		return this;
	}

	/**
	 * GONE removes the button from layout, so the other one takes the freed space as the layout
	 * allows.
	 */
	public SweetAlertDialog showCancelButton(boolean isShow) {
		mCancelButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog showConfirmButton(boolean isShow) {
		mConfirmButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	/**
	 * A listener replaces the default dismiss, so it must close the dialog itself if the dialog
	 * should go away.
	 */
	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// Any view other than the cancel button is treated as confirm.
		OnSweetClickListener listener = v == mCancelButton ? mCancelClickListener : mConfirmClickListener;
		if (listener != null) {
			listener.onClick(this);
		} else {
			dismiss();
		}
	}
}
