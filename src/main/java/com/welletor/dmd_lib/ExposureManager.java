package com.welletor.dmd_lib;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the exposure modes offered in the shooter's exposure menu.
 */
class ExposureManager {
	private static final int[] IDS = { Globals.EXPOSURE_AUTO, Globals.EXPOSURE_LOCKED,
			Globals.EXPOSURE_LOCKED_START, Globals.EXPOSURE_HDR };
	private static final String[] KEYS = { "exp_auto", "exp_locked", "exp_locked_start", "exp_hdr" };

	private Context mContext;

	public ExposureManager(Context context) {
		mContext = context;
	}

	/**
	 * The four modes in menu order (priority 0 to 3): auto (id 0), locked (1), locked on first shot
	 * (2) and HDR (3). Each key names the string (its text) and the drawable of the app's
	 * resources; icon and image are two drawables of that picture, because one drawable can only
	 * be shown in one view.
	 */
	public List<EffectItem> getListExposureItems() {
		final Resources res = mContext.getResources();
		final String pkg = mContext.getPackageName();
		final List<EffectItem> list = new ArrayList<EffectItem>();
		for (int i = 0; i < IDS.length; i++) {
			final int drawableId = Globals.getResourseIdByName(pkg, "drawable", KEYS[i]);
			list.add(new EffectItem(IDS[i], KEYS[i],
					res.getString(Globals.getResourseIdByName(pkg, "string", KEYS[i])),
					res.getDrawable(drawableId), res.getDrawable(drawableId), i));
		}
		return list;
	}
}
