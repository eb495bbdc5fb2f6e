/*
 * Two separate callbacks, one for the dial pad and one for the contacts keypad, each passed the
 * pad's new state.
 */
package com.brasanix.view;

/**
 * 拨号盘或联系人数字键盘弹出/收起时通知主界面（隐藏或显示底部标签栏）
 */
public interface IKcInputNumberListener {
	void OnInputNumber(boolean isOnInputNumber);

	void OnContactsInputNumber(boolean isOnContactsInputNumber);
}
