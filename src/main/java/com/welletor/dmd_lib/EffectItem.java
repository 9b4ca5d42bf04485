/*
 * Holds one effect entry's id, key, label, icon, image and priority as a plain value object.
 */
package com.welletor.dmd_lib;

import android.graphics.drawable.Drawable;

class EffectItem{

	private int mID;

	private String mKey;
	private String mText;
	private Drawable mIcon;
	private Drawable mImage;
	private int mPriority;

	/**
	 * Stores the arguments as given. Id, key and image have no setters, so only text, icon and
	 * priority can change after construction.
	 */
	public EffectItem(int _id, String _key, String _text, Drawable _icon, Drawable _image ,int _priority){
		this.mID = _id;
		this.mKey = _key;
		this.mText = _text;
		this.mIcon = _icon;
		this.mImage = _image;
		this.mPriority = _priority;
	}

	public int getID(){
		return mID;
	}

	public Drawable getIcon(){
		return mIcon;
	}

	public void setIcon(Drawable mIcon){
		this.mIcon = mIcon;
	}

	public Drawable getImage(){
		return mImage;
	}

	public String getKey(){
		return mKey;
	}

	public String getText(){
		return mText;
	}

	public void setText(String mText){
		this.mText = mText;
	}

	public int getPriority(){
		return mPriority;
	}

	public void setPriority(int mPriority){
		this.mPriority = mPriority;
	}
}
