// Stand-in for the panorama library's native HDR merger (libcorenew, com.nativesystem.DMDHDR), which no
// registry serves: only the members the library calls. It supports no HDR (handheld or on a rotator), so
// the library shoots one frame per photo; merging one bracket gives back its middle frame unchanged.
package com.nativesystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DMDHDR {
	private static final List<byte[]> frames = new ArrayList<byte[]>();

	public static boolean isHDRSupported() {
		return false;
	}

	public static boolean handheldHDR() {
		return false;
	}

	public static int getBracketedCount() {
		return 1;
	}

	/**
	 * Exposure, ISO and the compensation factor times 1,000,000 of one bracket: the only bracket is
	 * the base exposure and ISO, factor 1 (0 EV).
	 */
	public static long[] getExposureAndISO(long maxExposure, long minExposure, long exposure,
			int maxIso, int minIso, int iso, int index) {
		return new long[] { exposure, iso, 1000000 };
	}

	public static synchronized void init() {
		frames.clear();
	}

	public static synchronized void uninit() {
		frames.clear();
	}

	/** No GL is used here. */
	public static void createOpenGLContexts(int count) {
	}

	public static void clearOpenGLContexts(int count) {
	}

	/** Nothing is written for debugging. */
	public static void setDebugPath(String path) {
	}

	public static synchronized void processInput(byte[] image, int length, float[] rotationMatrix,
			float[] acceleration, int index) {
		frames.add(Arrays.copyOf(image, length));
	}

	/** Writes the middle frame to outPath and, when given, to outPathNonHDR (the library passes 0, 0). */
	public static synchronized void HDR(String outPath, String outPathNonHDR, int arg2, int arg3,
			long totalMemory, int exifOrientation) throws IOException {
		if (frames.isEmpty())
			return;
		final byte[] frame = frames.get((frames.size() - 1) / 2);
		for (final String path : new String[] { outPath, outPathNonHDR }) {
			if (path == null)
				continue;
			final FileOutputStream out = new FileOutputStream(path);
			out.write(frame);
			out.close();
		}
	}
}
