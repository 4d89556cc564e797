/*
 * Captures a photo or video with the camera app, shows a preview and returns the file together
 * with a comment to the calling activity. The flow runs as follows: onCreate reads EXTRA_MODE and
 * launches the camera, onActivityResult adds the capture to the gallery and shows it, and the
 * share button returns file, comment and mode with RESULT_OK. When the activity is recreated (for
 * example on rotation, which switches between the portrait and landscape layouts), the message,
 * mode and file are restored from saved state and the camera is not launched again. A cancelled
 * camera returns RESULT_CANCELED.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.imageviewtouch.ImageViewTouch;
import edu.mit.media.ie.shair.filesharing_app.imageviewtouch.ImageViewTouchBase;
import edu.mit.media.ie.shair.filesharing_app.utility.CameraUtil;

import java.io.File;

public class CreationActivity extends Activity {

	/**
	 * Creation modes. Only MODE_PHOTO and MODE_VIDEO lead to the camera; for the others
	 * launchCamera logs an error and returns without starting anything.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_MESSAGE = 1;
	public static final int MODE_PHOTO = 2;
	public static final int MODE_VIDEO = 3;
	
	/**
	 * Keys of the result extras; EXTRA_MODE is also read from the launching intent.
	 */
	public static final String EXTRA_FILE = "CreationActivity:ExtraFile";
	public static final String EXTRA_COMMENT = "CreationActivity:ExtraComment";
	public static final String EXTRA_MODE = "CreationActivity:ExtraMode";
	
	private static final String TAG = "CreationActivity";
	/**
	 * Request code that onActivityResult matches to recognise the camera's reply.
	 */
	private static final int REQUEST_CAMERA = 0;
	
	/**
	 * Keys under which the message, mode and file survive recreation.
	 */
	private static final String SAVED_MESSAGE = "CreationActivity:Message";
	private static final String SAVED_MODE = "CreationActivity:Mode";
	private static final String SAVED_FILE = "CreationActivity:File";
	
	private EditText editTextMessage;
	private ImageViewTouch imageViewPhoto;
	private Button buttonShare;
	private VideoView videoViewVideo;
	/**
	 * Decoded photo preview; it is recycled before being replaced and in onDestroy.
	 */
	private Bitmap bitmap;
	private int mode;
	/**
	 * File the camera writes to. It is set by launchCamera, restored from saved state and returned
	 * when sharing; it stays null if no camera was launched.
	 */
	private File file;
	
	private View.OnTouchListener onTouchListenerVideoPlay = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			Log.i(TAG, "video view touched: action = " + event.getAction());
			boolean done = false;
			// Only a touch-down in video mode starts playback and consumes the event; any other
			// event returns false so the view's default handling continues.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& mode == MODE_VIDEO) {
				videoViewVideo.start();
				done = true;
			}
			return done;
		}
	};
	
	private View.OnClickListener onClickListenerButtonShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "share button clicked");
			// The comment is trimmed of surrounding whitespace before it is returned.
			String comment = editTextMessage.getText().toString().trim();
			Bundle bundle = new Bundle();
			bundle.putSerializable(EXTRA_FILE, file);
			bundle.putString(EXTRA_COMMENT, comment);
			bundle.putInt(EXTRA_MODE, mode);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// find and attach UI components to the activity
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.creation);
			editTextMessage = (EditText) findViewById(R.id.editTextMessage);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewCreationPhoto);
			buttonShare = (Button) findViewById(R.id.buttonShare);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewCreationVideo);
		} else {
			setContentView(R.layout.creation_land);
			editTextMessage = (EditText) findViewById(R.id.editTextMessageLand);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewCreationPhotoLand);
			buttonShare = (Button) findViewById(R.id.buttonShareLand);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewCreationVideoLand);
		}
		
		videoViewVideo.setOnTouchListener(onTouchListenerVideoPlay);
		buttonShare.setOnClickListener(onClickListenerButtonShare);

		// restore content if there is an existing content
		if (savedInstanceState != null) {
			// restore the content
			editTextMessage.setText(savedInstanceState.getString(SAVED_MESSAGE));
			mode = savedInstanceState.getInt(SAVED_MODE);
			file = (File) savedInstanceState.getSerializable(SAVED_FILE);
			updateView();
		} else {
			// On first launch the mode comes from the caller's EXTRA_MODE.
			Bundle bundle = this.getIntent().getExtras();
			mode = bundle.getInt(EXTRA_MODE);
			// launch camera to create the content
			launchCamera();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// garbage collection
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the content
		outState.putString(SAVED_MESSAGE, editTextMessage.getText().toString());
		outState.putInt(SAVED_MODE, mode);
		outState.putSerializable(SAVED_FILE, file);
	}

	private void launchCamera() {
		Log.i(TAG, "launchCamera()");
		
		// content type passed to CameraUtil
		int cameraMode;
		switch (mode) {
		case MODE_PHOTO:
			cameraMode = CameraUtil.CONTENT_TYPE_PHOTO;
			break;
		case MODE_VIDEO:
			cameraMode = CameraUtil.CONTENT_TYPE_VIDEO;
			break;
		default:
			Log.e(TAG, "Unexpected mode: " + mode);
			return;
		}
		
		// determine the file, intent and directory
		file = CameraUtil.getFile(cameraMode);
		Intent intent = CameraUtil.getCameraLaunchIntent(file, cameraMode);
		// The result of mkdirs is not used; the isDirectory check covers both a newly made folder
		// and one that already existed. If it fails, the camera is not started.
		file.getParentFile().mkdirs();
		if (file.getParentFile().isDirectory()) {
			startActivityForResult(intent, REQUEST_CAMERA);
		} else {
			Log.e(TAG, "Failed to create directory: " + file.getParentFile());
		}
	}
	
	private void updateView() {
		// The default case hides both previews, for example when a message-only mode is restored.
		switch (mode) {
		case MODE_PHOTO:
			updateViewWithPhoto();
			break;
		case MODE_VIDEO:
			updateViewWithVideo();
			break;
		default:
			imageViewPhoto.setVisibility(View.GONE);
			videoViewVideo.setVisibility(View.GONE);
			break;
		}
	}
	
	private void updateViewWithPhoto() {
		imageViewPhoto.setVisibility(View.VISIBLE);
		videoViewVideo.setVisibility(View.GONE);
		if (bitmap != null) {
			// garbage collection
			bitmap.recycle();
		}
		bitmap = CameraUtil.getBitmap(file);
		imageViewPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageViewPhoto.setImageBitmap(bitmap);
	}

	private void updateViewWithVideo() {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.VISIBLE);
		videoViewVideo.setVideoPath(file.getAbsolutePath());
		// Playback starts at once; touching the video view starts it again.
		videoViewVideo.start();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult()");
		// Any other outcome, including a cancelled camera, finishes with RESULT_CANCELED.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			Log.i(TAG, "camera result");
    		// camera result
    		CameraUtil.addToGallery(this, file);
    		updateView();    		
    	} else {
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    }

}
