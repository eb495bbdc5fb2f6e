/*
 * Callback through which CBCustomDialog reports the position of the tapped button.
 */
package com.brasanix.phone;

/**
 * CBCustomDialog的按钮点击，index为按钮在列表中的位置
 */
public interface CBCustomDialogListener {
	void clickItemAtIndex(int index);
}
