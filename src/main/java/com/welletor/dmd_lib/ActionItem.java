package com.welletor.dmd_lib;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction menu: its action id, key, text, the icon shown in the menu row and the
 * image shown on the button once the entry is chosen. Items sort by priority, lowest first.
 */
class ActionItem implements Comparable<ActionItem> {
	private int mActionId;
	private String mKey;
	private String mText;
	private Drawable mIcon;
	private Drawable mImage;
	private boolean mIsSelected;
	private int mPriority;

	public ActionItem(int actionId, String key, String text, Drawable icon, Drawable image) {
		mActionId = actionId;
		mKey = key;
		mText = text;
		mIcon = icon;
		mImage = image;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getText() {
		return mText;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public Drawable getImage() {
		return mImage;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected(boolean selected) {
		mIsSelected = selected;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	@Override
	public int compareTo(ActionItem other) {
		return Integer.compare(mPriority, other.mPriority);
	}
}
