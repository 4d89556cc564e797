package edu.mit.media.ie.shair.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's camera app: it answers ACTION_IMAGE_CAPTURE and ACTION_VIDEO_CAPTURE by
 * writing a picture (a small JPEG made with Android's Bitmap API) or a short video to the
 * EXTRA_OUTPUT file and returning RESULT_OK, or RESULT_CANCELED when the user cancels. Robolectric
 * has no video codec: the video file holds its scene as a JPEG, and the host's media retriever,
 * which is what decodes a video on a phone, is given its size, length and a frame each tenth of it.
 */
public class Camera {

	/** The user cancels the next capture. */
	public boolean cancelNext;

	private int shots;

	/** A video lasts two seconds and shows the same scene throughout. */
	private static final long VIDEO_MILLIS = 2000;

	public static boolean handles(Intent intent) {
		return MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
				|| MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction());
	}

	/** Takes the picture or video that the intent asks for and answers the activity that asked. */
	public int capture(Intent intent) throws IOException {
		if (cancelNext) {
			cancelNext = false;
			return Activity.RESULT_CANCELED;
		}
		File file = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap frame = scene(++shots);
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
			String path = file.getAbsolutePath();
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(frame.getWidth()));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(frame.getHeight()));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(VIDEO_MILLIS));
			for (long micros = 0; micros <= VIDEO_MILLIS * 1000; micros += VIDEO_MILLIS * 100) {
				ShadowMediaMetadataRetriever.addFrame(path, micros, frame);
			}
		}
		return Activity.RESULT_OK;
	}

	/** What the lens sees: a sky and a ground whose line moves with each shot. */
	private static Bitmap scene(int shot) {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(90, 160, 230));
		Paint ground = new Paint();
		ground.setColor(Color.rgb(60, 140, 60));
		canvas.drawRect(0, 120 + (shot * 20) % 100, 320, 240, ground);
		return bitmap;
	}
}
