/*
 * Shows a styled dialog whose original button row is replaced by one full-width button per item,
 * stacked vertically. Subclasses supply clickItemAtIndex, which receives the tapped item's
 * position and runs before the dialog closes. callNumber is kept for their use. Each showDialog
 * call builds a new dialog from the stored title, message and items.
 */
package com.brasanix.phone;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevio.R;

import java.util.ArrayList;

/**
 * 应用样式（kc_myself_dialog）的多按钮提示框：每个选项一个按钮，竖直排列。
 * 点击第i个按钮时调用子类的clickItemAtIndex(i)，然后关闭
 */
public abstract class CBCustomDialog implements CBCustomDialogListener {
	/** 相关的电话号码，如客服电话 **/
	protected String callNumber;
	private String mTitle;
	private String mMessage;
	private ArrayList<String> mItems;
	private Context mContext;

	public CBCustomDialog(String pNumber, String title, String message, ArrayList<String> items, Context context) {
		callNumber = pNumber;
		mTitle = title;
		mMessage = message;
		mItems = items;
		mContext = context;
	}

	public void showDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.Dialog);
		dialog.setContentView(R.layout.kc_myself_dialog);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(mTitle);
		((TextView) dialog.findViewById(R.id.message)).setText(mMessage);
		// 用按钮行放下全部选项
		LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.positiveButton).getParent();
		// This removes the layout's own buttons, including positiveButton, so only the item
		// buttons remain.
		buttons.removeAllViews();
		buttons.setOrientation(LinearLayout.VERTICAL);
		// A null or empty item list shows the dialog with no buttons.
		for (int i = 0; mItems != null && i < mItems.size(); i++) {
			// The index is copied into a final local so that each listener reports its own
			// position.
			final int index = i;
			Button button = new Button(mContext);
			button.setText(mItems.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickItemAtIndex(index);
					// The dialog is dismissed after the callback, so it is still open while
					// clickItemAtIndex runs.
					dialog.dismiss();
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		dialog.show();
	}
}
