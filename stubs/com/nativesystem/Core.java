// Stand-in for the panorama library's native stitching engine (libcorenew, com.nativesystem.Core), which no
// registry serves: only the members the library calls. It keeps what it is fed and answers from it. It does no
// real stitching: a panorama it writes is the loaded photos laid side by side by the yaw each was taken at.
package com.nativesystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.welletor.dmd_lib.DMD_Capture;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Angles are in degrees unless said otherwise. Headings grow clockwise (seen from above), so a turn
 * to the right raises them. getDirection answers -1 for a panorama shot turning right, 1 turning
 * left (Globals.CORE_DIRECTION_*), 0 until the second photo shows which.
 */
public class Core {
	public static Context mContext;
	/** Kept only: the stand-in detects no lens circles, so it never calls back. */
	public static DMD_Capture.CircleDetectionCallback circleCallback;

	private static final String TAG = "Core";

	// Last orientation: the up vector in device axes, the compass heading (NaN before any update) and
	// the heading summed over every turn, so a full turn counts 360 and not 0.
	private static double upX, upY = 1, upZ, heading = Double.NaN, yawTotal;
	// Field strength of the last compass update in microtesla, -1 when the orientation came from the
	// gyroscope.
	private static double fieldStrength = -1;

	// Settings fed by the library
	private static double f35 = 32, goodMax = 10, stopLimit = 30;
	private static double safeLower = Double.NaN, safeUpper = Double.NaN;
	private static boolean landscape, reducedShots, rotatorMode, is8K;
	private static int lensShots;
	private static Bitmap logo;
	private static float logoZenithDeg, logoNadirDeg;

	// Shooting: photos taken, their direction, the yaw of the first and last, the widest yaw
	// reached, the orientation noted when the last shot was triggered, and the last photo's angles.
	private static boolean shooting, triggered, resetDisabled;
	private static int photos, direction;
	private static double firstPhotoYaw, lastPhotoYaw, span;
	private static double shotYaw, shotHeading, shotRoll, shotPitch;
	private static double lastRoll, lastPitch, lastYaw1, lastYaw2;

	// The panorama: photos loaded for stitching, its largest field of view and default height.
	private static final List<Photo> loaded = new ArrayList<Photo>();
	private static int maxFov = 360, panoHeight = 2048;

	private static class Photo {
		final byte[] data;
		final int width, height;
		final double yaw;

		Photo(byte[] data, int width, int height, double yaw) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.yaw = yaw;
		}

		/** JPEG data comes with its byte length as width and height 0, NV21 with its pixel size. */
		Bitmap decode() {
			if (height == 0)
				return BitmapFactory.decodeByteArray(data, 0, width);
			final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(
					new Rect(0, 0, width, height), 90, jpeg);
			return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		}
	}

	public static synchronized void init2(int nccLevel, String engineFolder, boolean is8KAllowed) {
		is8K = is8KAllowed;
		clear();
	}

	/** Resets the panorama, unless disableReset asked to keep it for the next generation. */
	public static synchronized void set() {
		if (resetDisabled)
			resetDisabled = false;
		else
			clear();
	}

	public static synchronized void disableReset() {
		resetDisabled = true;
	}

	public static synchronized void clear() {
		loaded.clear();
		shooting = false;
		triggered = false;
		photos = 0;
		direction = 0;
		span = 0;
	}

	public static boolean isWhiteLabeled() {
		return false;
	}

	public static synchronized void setF35(double focalLength35) {
		if (focalLength35 > 0)
			f35 = focalLength35;
	}

	public static synchronized void setIsLandscapeShot(boolean isLandscape) {
		landscape = isLandscape;
	}

	/** With a lens the shot count sets the step; lensid names the lens and changes nothing here. */
	public static synchronized void setLens(int lensid, int nbShots) {
		lensShots = Math.max(nbShots, 0);
	}

	public static synchronized void setReducedShots(int mode) {
		reducedShots = mode != 0;
	}

	/** On a rotator the device's own turning is ignored; each forceShoot counts one step. */
	public static synchronized void setRotatorMode(boolean isRotator) {
		rotatorMode = isRotator;
	}

	/** Photos are only taken while the pitch stays within the bounds. */
	public static synchronized void setSafeZoneBounds(double lowerBound, double upperBound) {
		safeLower = lowerBound;
		safeUpper = upperBound;
	}

	public static synchronized void resetSafeZones() {
		safeLower = safeUpper = Double.NaN;
	}

	/**
	 * Roll and pitch must stay within goodMax for a photo (pitch only without safe zones), and the
	 * device counts as vertical while the pitch is within stopLimit. Refused unless
	 * 0 <= perfectMax <= goodMax <= stopLimit <= 90.
	 */
	public static synchronized boolean setIndicatorsLimit(double perfectMax, double goodMax,
			double stopLimit) {
		if (perfectMax < 0 || perfectMax > goodMax || goodMax > stopLimit || stopLimit > 90)
			return false;
		Core.goodMax = goodMax;
		Core.stopLimit = stopLimit;
		return true;
	}

	public static synchronized int setLogo(byte[] logoData, float minZenith, float minNadir) {
		logo = logoData == null ? null : BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
		logoZenithDeg = minZenith;
		logoNadirDeg = minNadir;
		return logo != null ? 1 : 0;
	}

	public static void printSDKLog() {
		Log.i(TAG, "heading " + heading + ", pitch " + getPitch() + ", roll " + getRoll()
				+ ", photos " + photos + ", loaded " + loaded.size() + ", fov " + fovX()
				+ ", step " + step());
	}

	/**
	 * rotMatrix is the transposed Android rotation matrix: its third column is the up vector in
	 * device axes, its third row the east and north parts of the device's z axis.
	 */
	public static synchronized void updateGyro(double[] gyro, double[] rotMatrix, double[] quat) {
		fieldStrength = -1;
		turnTo(rotMatrix[2], rotMatrix[5], rotMatrix[8], rotMatrix[6], rotMatrix[7]);
	}

	/** accel is the normalised acceleration pointing down; east = field x up, north = up x east. */
	public static synchronized void updateCompass(double[] accel, double[] magField, int mode) {
		final double ux = -accel[0], uy = -accel[1], uz = -accel[2];
		final double ex = magField[1] * uz - magField[2] * uy;
		final double ey = magField[2] * ux - magField[0] * uz;
		final double ez = magField[0] * uy - magField[1] * ux;
		final double e = Math.sqrt(ex * ex + ey * ey + ez * ez);
		fieldStrength = Math.sqrt(magField[0] * magField[0] + magField[1] * magField[1]
				+ magField[2] * magField[2]);
		if (e > 0)
			turnTo(ux, uy, uz, ez / e, (ux * ey - uy * ex) / e);
	}

	private static void turnTo(double ux, double uy, double uz, double eastZ, double northZ) {
		upX = ux;
		upY = uy;
		upZ = uz;
		final double h = (360 - Math.toDegrees(Math.atan2(eastZ, -northZ))) % 360;
		if (!rotatorMode && !Double.isNaN(heading))
			yawTotal += ((h - heading) % 360 + 540) % 360 - 180;
		heading = h;
	}

	public static synchronized double getPitch() {
		return Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -upZ))));
	}

	public static synchronized double getRoll() {
		return Math.toDegrees(Math.atan2(upX, upY));
	}

	public static synchronized boolean deviceVertical() {
		return Math.abs(getPitch()) <= stopLimit;
	}

	public static synchronized boolean deviceHorizontal() {
		return !deviceVertical();
	}

	/** Outside 20 to 70 microtesla the compass is disturbed; the gyroscope path has no field. */
	public static synchronized boolean CompassInterference() {
		return fieldStrength >= 0 && (fieldStrength < 20 || fieldStrength > 70);
	}

	/** Horizontal field of view of one photo: a 35 mm frame, 24 mm wide held upright. */
	private static double fovX() {
		if (lensShots > 0)
			return 720.0 / lensShots;
		return 2 * Math.toDegrees(Math.atan((landscape ? 18 : 12) / f35));
	}

	/** Turn between photos: half a photo (a quarter overlap with reduced shots), or 360 / shots. */
	private static double step() {
		if (lensShots > 0)
			return 360.0 / lensShots;
		return fovX() * (reducedShots ? 0.75 : 0.5);
	}

	/** Degrees turned since the last photo, toward the shooting direction once known. */
	private static double progress() {
		final double turned = yawTotal - lastPhotoYaw;
		return direction == 0 ? Math.abs(turned) : direction == -1 ? turned : -turned;
	}

	public static int getPanoHeight(boolean isLensSelected) {
		return is8K ? 4096 : 2048;
	}

	public static int getMaxFovX(int fovX) {
		return fovX <= 0 || fovX > 360 ? 360 : fovX;
	}

	public static synchronized void startShooting() {
		clear();
		shooting = true;
		firstPhotoYaw = lastPhotoYaw = yawTotal;
	}

	public static synchronized boolean isPreparingToShoot() {
		// A photo is taken as soon as it is due, so there is never a preparing phase to report.
		return false;
	}

	public static synchronized boolean cancelPreparingToShoot() {
		return false;
	}

	/** The first photo at once, each further one when the device turned one step since the last. */
	public static synchronized boolean canTakePhoto() {
		final double pitch = getPitch();
		if (!shooting || Math.abs(getRoll()) > goodMax)
			return false;
		if (Double.isNaN(safeLower) ? Math.abs(pitch) > goodMax
				: pitch < safeLower || pitch > safeUpper)
			return false;
		return photos == 0 || progress() >= step();
	}

	/** The rotator has turned the device one step to the right: the next photo is due. */
	public static synchronized void forceShoot() {
		yawTotal += step();
	}

	/** The shutter fires: the photo is placed where the device is now. */
	public static synchronized void takingPhoto() {
		triggered = true;
		shotYaw = yawTotal;
		shotHeading = Double.isNaN(heading) ? 0 : heading;
		shotRoll = getRoll();
		shotPitch = getPitch();
	}

	/** Exposure is not balanced between photos here. */
	public static void readExposure(byte[] data) {
	}

	public static synchronized void photoReady(boolean isFrontCamera) {
		if (!triggered)
			takingPhoto();
		triggered = false;
		if (photos == 0)
			firstPhotoYaw = shotYaw;
		else if (direction == 0)
			direction = shotYaw > firstPhotoYaw ? -1 : 1;
		photos++;
		lastPhotoYaw = shotYaw;
		lastRoll = shotRoll;
		lastPitch = shotPitch;
		lastYaw1 = shotYaw - firstPhotoYaw;
		lastYaw2 = shotHeading;
		span = Math.max(span, Math.abs(lastYaw1));
	}

	public static void photoReady1(boolean isFrontCamera, float exposureTime) {
		photoReady(isFrontCamera);
	}

	public static synchronized double getr() {
		return lastRoll;
	}

	public static synchronized double getp() {
		return lastPitch;
	}

	/** Yaw of the last photo from the first one, positive to the right. */
	public static synchronized double gety1() {
		return lastYaw1;
	}

	/** Compass heading of the last photo. */
	public static synchronized double gety2() {
		return lastYaw2;
	}

	public static synchronized double getPercentage() {
		return shooting && photos > 0 ? Math.max(0, Math.min(100, progress() / step() * 100)) : 0;
	}

	public static synchronized int getDirection() {
		return direction;
	}

	private static double covered() {
		return photos == 0 ? 0 : Math.min(360, span + fovX());
	}

	/** Field of view covered so far, in radians. */
	public static synchronized double getangle() {
		return Math.toRadians(covered());
	}

	public static synchronized boolean getMaxFxReached() {
		return photos > 0 && span + fovX() >= maxFov;
	}

	public static synchronized int getFx() {
		return (int) Math.round(covered());
	}

	/** The stand-in keeps the panorama in memory and writes no files of its own. */
	public static boolean canUseSavePath() {
		return false;
	}

	public static void setSavePath(String path) {
	}

	public static void initMak(String path, boolean isViewer) {
	}

	public static boolean exportNonHDR() {
		return false;
	}

	public static synchronized void beginStitching(int height, int fovxMax) {
		loaded.clear();
		panoHeight = height;
		maxFov = getMaxFovX(fovxMax);
	}

	public static synchronized void loadImage(byte[] data, int width, int height, double roll,
			double pitch, double yaw1, double yaw2) {
		loaded.add(new Photo(data, width, height, yaw1));
	}

	public static synchronized void finishStitching() {
		shooting = false;
	}

	/** The first photo is the panorama's centre, so its compass direction is the heading. */
	public static float getHeading(float firstShotDirection) {
		return (firstShotDirection % 360 + 360) % 360;
	}

	/**
	 * A full 360 panorama, centred on the first photo; width 0 means twice the height, and a wider
	 * one is scaled down to maxWidth. No photo-sphere metadata is written, spherical or not.
	 */
	public static void genEqui(String path, int height, int width, int maxWidth,
			boolean logoZenith, boolean logoNadir, boolean spherical) {
		genEqui1(path, height, width, maxWidth, 0, logoZenith, logoNadir, spherical);
	}

	/** As genEqui, centred centerDegrees to the right of the first photo. */
	public static synchronized void genEqui1(String path, int height, int width, int maxWidth,
			float centerDegrees, boolean logoZenith, boolean logoNadir, boolean spherical) {
		int h = height > 0 ? height : panoHeight;
		int w = width > 0 ? width : 2 * h;
		if (maxWidth > 0 && w > maxWidth) {
			h = Math.max(1, (int) ((long) h * maxWidth / w));
			w = maxWidth;
		}
		write(path, w, h, 360, centerDegrees - 180, logoZenith, logoNadir);
	}

	/** Only the covered part, at the scale of a full panorama of that height. */
	public static synchronized void genEquiRect(String path, int height) {
		final int h = height > 0 ? height : panoHeight;
		double min = 0, max = 0;
		for (int i = 0; i < loaded.size(); i++) {
			min = i == 0 ? loaded.get(i).yaw : Math.min(min, loaded.get(i).yaw);
			max = i == 0 ? loaded.get(i).yaw : Math.max(max, loaded.get(i).yaw);
		}
		final double covered = Math.min(360, max - min + fovX());
		write(path, Math.max(1, (int) Math.round(h * covered / 180)), h, covered,
				min - fovX() / 2, false, false);
	}

	/** Without HDR this is the same picture as genEquiRect. */
	public static void genEquiRectNonHDR(String path, int height) {
		genEquiRect(path, height);
	}

	/** Draws each loaded photo, full height, at its yaw; startDeg is the left edge. */
	private static void write(String path, int w, int h, double spanDeg, double startDeg,
			boolean logoZenith, boolean logoNadir) {
		final Bitmap pano = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(pano);
		canvas.drawColor(Color.BLACK);
		final int photoWidth = (int) Math.round(w * fovX() / spanDeg);
		for (final Photo photo : loaded) {
			final Bitmap bitmap = photo.decode();
			if (bitmap == null)
				continue;
			final int x = (int) Math.round((photo.yaw - startDeg) / spanDeg * w) - photoWidth / 2;
			// A full turn wraps around the edges
			for (int k = -1; k <= 1; k++)
				canvas.drawBitmap(bitmap, null, new Rect(x + k * w, 0, x + k * w + photoWidth, h), null);
		}
		if (logo != null && logoZenith)
			canvas.drawBitmap(logo, null, new Rect(0, 0, w, Math.round(h * logoZenithDeg / 180f)), null);
		if (logo != null && logoNadir)
			canvas.drawBitmap(logo, null, new Rect(0, h - Math.round(h * logoNadirDeg / 180f), w, h), null);
		try {
			final FileOutputStream out = new FileOutputStream(path);
			pano.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (final IOException e) {
			Log.e(TAG, "cannot write " + path, e);
		}
		pano.recycle();
	}
}
