/*
 * Builds file locations and camera intents for photos and videos taken by the app, and loads
 * photos as bitmaps that are scaled down and turned upright. getFile picks an unused path in the
 * public Pictures or Movies folder, getCameraLaunchIntent asks a camera app to write to that path,
 * and addToGallery has the media scanner index the result. The two content-type constants select
 * the folder, the extension and the intent action throughout.
 */
package edu.mit.media.ie.shair.filesharing_app.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.File;
import java.io.IOException;

public class CameraUtil {

	public static final int CONTENT_TYPE_PHOTO = 1;
	public static final int CONTENT_TYPE_VIDEO = 2;

	private static final String FILENAME_PREFIX = "ShAir";

	private static final int maxBitmapWidth = 1000;
	private static final int maxBitmapHeight = 1000;

	// Duration Limit (seconds)
	private static final int VIDEO_DURATION_LIMIT = 10;
	// Video quality: high
	private static final int VIDEO_QUALITY_HIGH = 1;
	// Size Limit (bytes)
	// 10 * 1024 * 1024
	private static final int VIDEO_SIZE_LIMIT = 10485760;

	/**
	 * Returns null for any content type other than photo or video.
	 */
	public static File getDir(int contentType) {
		File dir = null;
		switch (contentType) {
		case CONTENT_TYPE_PHOTO:
			dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			break;
		case CONTENT_TYPE_VIDEO:
			dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			break;
		}
		return dir;
	}

	/**
	 * The name is built from the prefix, the local peer id and the current time in
	 * TimeUtil.getNowString form. For an unknown type it returns null before building any path.
	 */
	public static File getFile(int contentType) {
		// Generate basic file name
		ShAirManager shairManager = ShAirManager.getInstance();
		Peer localPeer = shairManager.getMiddlewareController().getLocalPeer();
		String basename = FILENAME_PREFIX + "_" + localPeer.getPeerId() + "_"
				+ TimeUtil.getNowString();
		String ext = null;
		switch (contentType) {
		case CONTENT_TYPE_PHOTO:
			ext = ".jpg";
			break;
		case CONTENT_TYPE_VIDEO:
			ext = ".mp4";
			break;
		default:
			return null;
		}

		File file = new File(getDir(contentType), basename + ext);
		// If the file already exists, append a different number so that a
		// unique
		// name be generated.
		int n = 1;
		// If "ShAir_<id>_<time>.jpg" exists, the loop tries "_1", then "_2", and so on until it
		// finds a name that is free.
		while (file.exists()) {
			file = new File(getDir(contentType), basename + "_" + n + ext);
			n++;
		}
		return file;
	}

	/**
	 * The output path, quality, duration and size extras are set for both types, so only the
	 * action decides whether a photo or a video app responds. Returns null for other types.
	 */
	public static Intent getCameraLaunchIntent(File file, int contentType) {
		Intent intent = createIntent(file);
		switch (contentType) {
		case CONTENT_TYPE_PHOTO:
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			break;
		case CONTENT_TYPE_VIDEO:
			intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
			break;
		default:
			return null;
		}
		return intent;
	}

	public static void addToGallery(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		context.sendBroadcast(intent);
	}

	/**
	 * First decodes only the bounds to choose a sample size, then decodes the pixels and rotates
	 * them by the EXIF orientation. When a rotated copy is made, the unrotated bitmap is recycled.
	 */
	public static Bitmap getBitmap(File file) {
		// Decode the file and get bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int bmh = options.outHeight;
		int bmw = options.outWidth;
		if (bmh > maxBitmapHeight || bmw > maxBitmapWidth) {
			// The smaller of the two rounded ratios is used, so the larger side can stay above
			// 1000. For 3000 high by 2000 wide, t rounds to 3 and r to 2, giving 2. For 1400 by
			// 800, both round to 1 and no reduction happens.
			float t = (float) bmh / maxBitmapHeight;
			float r = (float) bmw / maxBitmapWidth;
			int s = Math.round(t);
			int sr = Math.round(r);
			if (s > sr) {
				s = sr;
			}
			options.inSampleSize = s;
		}
		options.inJustDecodeBounds = false;
		Bitmap src = BitmapFactory
				.decodeFile(file.getAbsolutePath(), options);

		// Rotate the bitmap if necessary
		Bitmap dst = src;
		int d = getPhotoOrientation(file);
		if (d > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(d);
			dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
			src.recycle();
		}
		return dst;
	}

	// Private methods

	private static Intent createIntent(File file) {
		Intent intent = new Intent();
		Uri uri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, VIDEO_QUALITY_HIGH);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_DURATION_LIMIT);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_SIZE_LIMIT);
		return intent;
	}

	/**
	 * Only the three plain rotation values map to degrees. Any other orientation, including
	 * mirrored ones, and any read failure give 0, so no rotation is applied.
	 */
	private static int getPhotoOrientation(File file) {
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int degree = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}
		return degree;
	}
}
