/*
 * One contact. phoneNumList and localNameList are index-aligned, and mContactPhoneNumber holds the
 * first number read for the contact.
 */
package com.keepc.base;

import java.util.ArrayList;

/**
 * 联系人
 */
public class KcContactItem {
	public String mContactId;
	public String mContactName;
	public String mContactPhoneNumber;
	public String mContactBelongTo;
	public String mContactFirstLetter;
	public ArrayList<String> phoneNumList = new ArrayList<String>();
	public ArrayList<String> localNameList = new ArrayList<String>();
}
