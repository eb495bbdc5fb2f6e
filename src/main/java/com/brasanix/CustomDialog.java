/*
 * Builds the app's own dialog from the kc_myself_dialog layout, with a title, a message, two
 * buttons and a close button. The Builder collects texts and listeners. create() inflates the
 * layout, fills it and keeps the dialog in a field, so the button handlers and setExitBtnVisible
 * can reach it later. A button whose text was never set is hidden. Every button click dismisses
 * the dialog after its listener runs.
 */
package com.brasanix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bribevio.R;

/**
 * 应用统一样式的提示框（布局kc_myself_dialog）
 */
public class CustomDialog extends Dialog {
	private int mDialogId;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setDialogId(int dialogId) {
		mDialogId = dialogId;
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private OnCancelListener cancelListener;
		/**
		 * Null until create() runs. Each create() replaces it with a new dialog, so
		 * setExitBtnVisible and the click handlers act on the most recent one.
		 */
		private CustomDialog dialog;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**
		 * 显示或隐藏右上角的关闭按钮，在show()之后调用
		 */
		public void setExitBtnVisible(int visibility) {
			// Throws NullPointerException if create() has not run yet, because dialog is still
			// null.
			dialog.findViewById(R.id.exit_dialog_btn).setVisibility(visibility);
		}

		public CustomDialog create() {
			dialog = new CustomDialog(context, R.style.Dialog);
			dialog.setContentView(R.layout.kc_myself_dialog);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			// Each button passes its own DialogInterface constant as which, so one listener shared
			// by both buttons can tell them apart.
			bindButton(R.id.positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(R.id.negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.findViewById(R.id.exit_dialog_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses cancel() rather than dismiss(), so the cancel listener set below also
					// runs when the close button is tapped.
					dialog.cancel();
				}
			});
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		private void bindButton(int id, String text, final OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			// A null text hides the button with GONE, so a dialog built without setNegativeButton
			// shows only the positive button. An empty string still shows a blank button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					// Runs even when the listener is null, so such a button just closes the
					// dialog. dismiss() does not fire the cancel listener.
					dialog.dismiss();
				}
			});
		}
	}
}
