/*
 * Turns a photo file, or a frame taken from a video file, into a 96 by 96 JPEG held as bytes.
 * Thumbnails compare by those bytes, so two thumbnails made from the same picture, or one read
 * back after serialization, count as one value.
 */
package edu.mit.media.ie.shair.filesharing_app.object;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import edu.mit.media.ie.shair.filesharing_app.utility.CameraUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A small JPEG picture of a photo or of a video's frame, sent to peers inside the content header.
 */
public class Thumbnail implements Serializable {

	private static final long serialVersionUID = 6203967416297018254L;

	private static final int THUMBNAIL_SIZE = 96;
	private static final int JPEG_QUALITY = 80;

	private final byte[] bytes;

	/**
	 * Any other content type, or a null bitmap from either source, leaves the byte array at length
	 * zero instead of throwing.
	 */
	public Thumbnail(File file, int contentType) {
		Bitmap bitmap = null;
		if (contentType == CameraUtil.CONTENT_TYPE_PHOTO) {
			bitmap = CameraUtil.getBitmap(file);
		} else if (contentType == CameraUtil.CONTENT_TYPE_VIDEO) {
			bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
					MediaStore.Images.Thumbnails.MINI_KIND);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap != null) {
			// extractThumbnail scales the picture and crops it from the centre to a square, so a
			// 40 by 30 picture also comes out 96 by 96.
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			thumb.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		}
		this.bytes = out.toByteArray();
	}

	/**
	 * Returns the internal array itself, so changing it also changes this thumbnail's equality and
	 * hash.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Thumbnail && Arrays.equals(bytes, ((Thumbnail) obj).bytes);
	}
}
