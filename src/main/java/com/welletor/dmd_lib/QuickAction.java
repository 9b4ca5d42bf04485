package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu under a title. Each action item is a row: a horizontal LinearLayout container
 * holding the item's icon and a radio button with its text. The rows are not in a RadioGroup, so
 * the owner keeps the checked states in step; getListActionItems, getListRadioButtons and
 * getListContainers hold the items, their radio buttons and their rows in the same order. Picking
 * a row (or its radio button) tells the OnActionItemClickListener and closes the popup.
 */
class QuickAction {
	/** setAnimStyle value: the popup grows from its center */
	public static final int ANIM_GROW_FROM_CENTER = 3;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private PopupWindow mWindow;
	private LinearLayout mLinearLayoutRoot;
	private TextView mTextViewTitle;
	private int mTextColor;
	private List<ActionItem> mListActionItems = new ArrayList<ActionItem>();
	private List<RadioButton> mListRadioButtons = new ArrayList<RadioButton>();
	private List<LinearLayout> mListContainers = new ArrayList<LinearLayout>();
	private OnActionItemClickListener mListener;

	/**
	 * Its colors are the app's color/quick_action_background and color/quick_action_text.
	 */
	public QuickAction(Context context) {
		mContext = context;
		mTextColor = context.getResources().getColor(Globals.getResourseIdByName(
				context.getPackageName(), "color", "quick_action_text"));

		mLinearLayoutRoot = new LinearLayout(context);
		mLinearLayoutRoot.setOrientation(LinearLayout.VERTICAL);
		mTextViewTitle = new TextView(context);
		mTextViewTitle.setTextColor(mTextColor);
		mTextViewTitle.setPadding(20, 20, 20, 10);
		mLinearLayoutRoot.addView(mTextViewTitle);

		mWindow = new PopupWindow(mLinearLayoutRoot, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background a touch outside the popup closes it
		mWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
				Globals.getResourseIdByName(context.getPackageName(), "color",
						"quick_action_background"))));
		mWindow.setOutsideTouchable(true);
	}

	public void setTitle(String title) {
		mTextViewTitle.setText(title);
	}

	/**
	 * ANIM_GROW_FROM_CENTER shows and hides the popup growing from and shrinking to its center;
	 * other values keep the platform's default.
	 */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == ANIM_GROW_FROM_CENTER
				? android.R.style.Animation_Dialog : -1);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Adds the item's row at the end; its radio button starts checked if the item is selected.
	 */
	public void addActionItem(final ActionItem actionItem) {
		final int pos = mListActionItems.size();

		final LinearLayout container = new LinearLayout(mContext);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setPadding(20, 10, 20, 10);

		final ImageView icon = new ImageView(mContext);
		icon.setImageDrawable(actionItem.getIcon());
		container.addView(icon);

		final RadioButton radioButton = new RadioButton(mContext);
		radioButton.setText(actionItem.getText());
		radioButton.setTextColor(mTextColor);
		radioButton.setChecked(actionItem.isSelected());
		container.addView(radioButton);

		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, pos, actionItem.getActionId());
				mWindow.dismiss();
			}
		};
		container.setOnClickListener(onClickListener);
		radioButton.setOnClickListener(onClickListener);

		mLinearLayoutRoot.addView(container);
		mListActionItems.add(actionItem);
		mListRadioButtons.add(radioButton);
		mListContainers.add(container);
	}

	public ActionItem getActionItem(int pos) {
		return mListActionItems.get(pos);
	}

	public List<ActionItem> getListActionItems() {
		return mListActionItems;
	}

	public List<RadioButton> getListRadioButtons() {
		return mListRadioButtons;
	}

	public List<LinearLayout> getListContainers() {
		return mListContainers;
	}

	/**
	 * Removes every item and its row; the title stays.
	 */
	public void clearAll() {
		for (LinearLayout container : mListContainers)
			mLinearLayoutRoot.removeView(container);
		mListActionItems.clear();
		mListRadioButtons.clear();
		mListContainers.clear();
	}

	/**
	 * Shows the popup next to the anchor: below it, or above it when there is no room below.
	 */
	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
