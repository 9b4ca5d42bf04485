/*
 * Copies EXIF metadata from one JPEG byte array onto another by staging both as files in the app's
 * external files directory, because ExifInterface is opened here from file paths. copyExif copies
 * every tag in DMDExifTags that is not also in DMDExifExcludeTags, saves the destination file and
 * reads it back as the result. The two tag arrays are public and non-final, so any change to them
 * affects every later call.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DMDExif{

	/**
	 * Returns the destination JPEG bytes with the source's tags merged in. If any step throws, the
	 * exception is swallowed and temp is still null, so the caller gets null. Both staging files
	 * are overwritten on every call.
	 */
	public static byte[] copyExif(Context pContext, byte[] pSrcBytes, byte[] pDstBytes){

		byte[] temp = null;
		try{
			// The source is written to disk first so ExifInterface can read its tags by path; the
			// finally block closes the stream even when the write fails.
			File eccImgSrcFile = new File(pContext.getExternalFilesDir(null) + "/srcimg" + ".jpg");
			FileOutputStream fos = new FileOutputStream(eccImgSrcFile);
			try {
				fos.write(pSrcBytes);
			} finally {
				fos.close();
			}

			File eccImgDstFile = new File(pContext.getExternalFilesDir(null) + "/dstimg" + ".jpg");
			fos = new FileOutputStream(eccImgDstFile);
			try {
				fos.write(pDstBytes);
			} finally {
				fos.close();
			}

			ExifInterface source = new ExifInterface(eccImgSrcFile.getAbsolutePath());
			ExifInterface dest = new ExifInterface(eccImgDstFile.getAbsolutePath());
			// Each tag is checked against the exclude list by a linear scan. For example, Make
			// matches nothing and is copied, while ImageWidth matches an entry and is skipped, so
			// the destination keeps its own dimensions.
			for (int i = 0; i < DMDExifTags.length; i++){
				boolean flag = false;

				for (int j = 0; j < DMDExifExcludeTags.length; j++){
					if (DMDExifTags[i].equals(DMDExifExcludeTags[j]))
					{
						flag = true;
						break;
					}
				}
				// skip excluded tags
				if (flag) continue;
				// copy from source to destination
				String tag_value = source.getAttribute(DMDExifTags[i]);
				// A tag absent from the source yields null and is left unchanged on the
				// destination rather than cleared.
				if (tag_value != null) dest.setAttribute(DMDExifTags[i], tag_value);
			}
			// Rewrites the destination file with the copied attributes; this must happen before
			// the read below, or the returned bytes would lack them.
			dest.saveAttributes();
			FileInputStream fis = new FileInputStream(eccImgDstFile);
			try {
				// The buffer is sized from available() on the freshly opened file and filled with
				// a single read.
				temp = new byte[fis.available()];
				fis.read(temp);
			} finally {
				fis.close();
			}

		} catch (Exception ignored){}

		return temp;
	}

	/**
	 * Tags for pixel dimensions, sample layout, strip offsets, resolution and thumbnail size,
	 * which stay as the destination already has them.
	 */
	public static String[] DMDExifExcludeTags = new String[]{
			"ImageLength",
			"ImageWidth",
			"BitsPerSample",
			"SamplesPerPixel",
			"StripByteCounts",
			"StripOffsets",
			"XResolution",
			"YResolution",
			"YResolution",
			"PixelXDimension",
			"PixelYDimension",
			"ThumbnailImageLength",
			"ThumbnailImageWidth"};

	/**
	 * Tag names passed to getAttribute and setAttribute; only entries that are not in the exclude
	 * list are copied.
	 */
	public static String[] DMDExifTags = new String[]{
			"Artist",
			"BitsPerSample",
			"Compression",
			"Copyright",
			"DateTime",
			"ImageDescription",
			"ImageLength",
			"ImageWidth",
			"JPEGInterchangeFormat",
			"JPEGInterchangeFormatLength",
			"Make",
			"Model",
			"Orientation",
			"PhotometricInterpretation",
			"PlanarConfiguration",
			"PrimaryChromaticities",
			"ReferenceBlackWhite",
			"ResolutionUnit",
			"RowsPerStrip",
			"SamplesPerPixel",
			"Software",
			"StripByteCounts",
			"StripOffsets",
			"TransferFunction",
			"WhitePoint",
			"XResolution",
			"YCbCrCoefficients",
			"YCbCrPositioning",
			"YCbCrSubSampling",
			"YResolution",
			"ApertureValue",
			"BrightnessValue",
			"CFAPattern",
			"ColorSpace",
			"ComponentsConfiguration",
			"CompressedBitsPerPixel",
			"Contrast",
			"CustomRendered",
			"DateTimeDigitized",
			"DateTimeOriginal",
			"DeviceSettingDescription",
			"DigitalZoomRatio",
			"ExifVersion",
			"ExposureBiasValue",
			"ExposureIndex",
			"ExposureMode",
			"ExposureProgram",
			"ExposureTime",
			"FNumber",
			"FNumber",
			"FileSource",
			"Flash",
			"FlashEnergy",
			"FlashpixVersion",
			"FocalLength",
			"FocalLengthIn35mmFilm",
			"FocalPlaneResolutionUnit",
			"FocalPlaneXResolution",
			"FocalPlaneYResolution",
			"GainControl",
			"ISOSpeedRatings",
			"ISOSpeedRatings",
			"ImageUniqueID",
			"LightSource",
			"MakerNote",
			"MaxApertureValue",
			"MeteringMode",
			"NewSubfileType",
			"OECF",
			"PixelXDimension",
			"PixelYDimension",
			"RelatedSoundFile",
			"Saturation",
			"SceneCaptureType",
			"SceneType",
			"SensingMethod",
			"Sharpness",
			"ShutterSpeedValue",
			"SpatialFrequencyResponse",
			"SpectralSensitivity",
			"SubfileType",
			"SubSecTime",
			"SubSecTimeDigitized",
			"SubSecTimeDigitized",
			"SubSecTimeOriginal",
			"SubSecTimeOriginal",
			"SubjectArea",
			"SubjectDistance",
			"SubjectDistanceRange",
			"SubjectLocation",
			"UserComment",
			"WhiteBalance",
			"GPSAltitude",
			"GPSAltitudeRef",
			"GPSAreaInformation",
			"GPSDOP",
			"GPSDateStamp",
			"GPSDestBearing",
			"GPSDestBearingRef",
			"GPSDestDistance",
			"GPSDestDistanceRef",
			"GPSDestLatitude",
			"GPSDestLatitudeRef",
			"GPSDestLongitude",
			"GPSDestLongitudeRef",
			"GPSDifferential",
			"GPSImgDirection",
			"GPSImgDirectionRef",
			"GPSLatitude",
			"GPSLatitudeRef",
			"GPSLongitude",
			"GPSLongitudeRef",
			"GPSMapDatum",
			"GPSMeasureMode",
			"GPSProcessingMethod",
			"GPSSatellites",
			"GPSSpeed",
			"GPSSpeedRef",
			"GPSStatus",
			"GPSTimeStamp",
			"GPSTrack",
			"GPSTrackRef",
			"GPSVersionID",
			"InteroperabilityIndex",
			"ThumbnailImageLength",
			"ThumbnailImageWidth",
			"DNGVersion",
			"DefaultCropSize",
			"ThumbnailImage",
			"PreviewImageStart",
			"PreviewImageLength",
			"AspectFrame",
			"SensorBottomBorder",
			"SensorLeftBorder",
			"SensorRightBorder",
			"SensorTopBorder",
			"ISO",
			"JpgFromRaw",
	};
}
