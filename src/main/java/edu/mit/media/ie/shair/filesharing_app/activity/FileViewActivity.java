/*
 * Shows one shared content item, chosen by the ContentId in the launching intent, with its
 * creator, a download percentage or the photo or video itself, and its comment list. onResume
 * renders the item and comments and then registers a receiver for service broadcasts, and onPause
 * saves the comment scroll position and unregisters it. While the item has not been rendered,
 * refresh broadcasts for this id rerun updateView until isContentShown becomes true, and each one
 * reloads the comments at the saved position. The decoded photo bitmap belongs to this activity
 * and is recycled when it is replaced or when the activity is destroyed.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.ShAirService;
import edu.mit.media.ie.shair.filesharing_app.adapter.CommentListAdapter;
import edu.mit.media.ie.shair.filesharing_app.imageviewtouch.ImageViewTouch;
import edu.mit.media.ie.shair.filesharing_app.imageviewtouch.ImageViewTouchBase;
import edu.mit.media.ie.shair.filesharing_app.object.Comment;
import edu.mit.media.ie.shair.filesharing_app.utility.CameraUtil;
import edu.mit.media.ie.shair.filesharing_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class FileViewActivity extends Activity {

	/**
	 * Intent extra key for the ContentId to show. onCreate reads it with extras.get and a cast, so
	 * the launcher must put a ContentId under this key, as MainActivity does.
	 */
	public static final String EXTRA_CONTENT_ID = "FileViewActivity_ExtraContentId";

	private static final String TAG = "FileViewActivity";

	private ContentId cid;
	private ImageViewTouch imageViewPhoto;
	private VideoView videoViewVideo;
	private TextView textViewNotReady;
	private Button buttonFullScreen;
	private TextView textViewCreator;
	private EditText editTextComment;
	private Button buttonCommentAdd;
	private ListView listViewComments;

	/**
	 * Local copy of the content, fetched by updateView once the header reports the content
	 * complete. The photo bitmap and the video path both come from it.
	 */
	private File file;
	private Bitmap bitmap;

	/**
	 * Becomes true after the first full render. From then on refresh broadcasts skip updateView,
	 * so the image or video is not reloaded.
	 */
	private boolean isContentShown;
	/**
	 * This device's entry in the ranking map read by the last updateComments, or null when that
	 * map has none. After a comment is added, it is the row the list jumps to.
	 */
	private Integer rank;
	/**
	 * First visible comment row and its pixel top. They are captured by updateListPosition and
	 * restored by setSelectionFromTop after each adapter rebuild.
	 */
	private int listIndex, listOffset;
	/**
	 * Null until updateView first reaches complete content.
	 */
	private String contentType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Define layout
		if (getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_PORTRAIT) {
			// The portrait and landscape layouts use different view ids, so each branch binds the
			// same fields. The rest of the class works only through these fields.
			setContentView(R.layout.fileview);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewFileViewPhoto);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewFileViewVideo);
			textViewNotReady = (TextView) findViewById(R.id.textViewContentNotReady);
			buttonFullScreen = (Button) findViewById(R.id.buttonFullScreen);
			textViewCreator = (TextView) findViewById(R.id.textViewFileViewCreator);
			editTextComment = (EditText) findViewById(R.id.editTextComment);
			buttonCommentAdd = (Button) findViewById(R.id.buttonCommentAdd);
			listViewComments = (ListView) findViewById(R.id.listViewComments);
		} else {
			setContentView(R.layout.fileview_land);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewFileViewPhotoLand);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewFileViewVideoLand);
			textViewNotReady = (TextView) findViewById(R.id.textViewContentNotReadyLand);
			buttonFullScreen = (Button) findViewById(R.id.buttonFullScreenLand);
			textViewCreator = (TextView) findViewById(R.id.textViewFileViewCreatorLand);
			editTextComment = (EditText) findViewById(R.id.editTextCommentLand);
			buttonCommentAdd = (Button) findViewById(R.id.buttonCommentAddLand);
			listViewComments = (ListView) findViewById(R.id.listViewCommentsLand);
		}

		// Set event listeners
		videoViewVideo.setOnTouchListener(onTouchListenerVideoPlay);
		buttonFullScreen.setOnClickListener(onClickListenerButtonFullScreen);
		buttonCommentAdd.setOnClickListener(onClickListenerButtonCommentAdd);

		// The id is not part of savedInstanceState. A recreated activity reads it again from the
		// same intent.
		Bundle extras = getIntent().getExtras();
		cid = (ContentId) extras.get(EXTRA_CONTENT_ID);
		// These starting values make the first onResume do a full render and open the comment list
		// at its top.
		isContentShown = false;
		rank = null;
		listIndex = 0;
		listOffset = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view and the comments are loaded before the receiver is registered. Each reads its
		// own fresh header.
		updateView();
		updateComments();
		// This is paired with unregisterReceiver in onPause, so broadcasts are handled only while
		// the activity is in the foreground.
		registerReceiver(broadcastReceiver, new IntentFilter(ShAirService.BROADCAST_ACTION));
		Log.i(TAG, "Broadcast receiver registered");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The position is captured before the activity leaves, so the adapter rebuilt in onResume
		// returns to the same row.
		updateListPosition();
		unregisterReceiver(broadcastReceiver);
		Log.i(TAG, "Broadcast receiver unregistered");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Release the bitmap memory
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Reads a fresh header on every call. For complete content it shows the comment input, fetches
	 * the file and picks a renderer by content type. Otherwise it hides the input and shows the
	 * percentage. If the header read fails, the views stay as they were and isContentShown stays
	 * false.
	 */
	private void updateView() {
		try {
			ContentHeader header = ContentUtil.getContentHeader(cid);

			// Set file creator
			textViewCreator.setText("Creator: " + ContentUtil.getCreatorName(header));

			if (ContentUtil.isContentComplete(header)) {
				editTextComment.setVisibility(View.VISIBLE);
				buttonCommentAdd.setVisibility(View.VISIBLE);

				try {
					// If this throws, nothing is shown yet, and the next update or resume tries
					// again.
					file = ContentUtil.getFile(this, cid);
				} catch (DataNotReadyException e) {
					Log.e(TAG, "data not ready: " + e.toString());
					e.printStackTrace();
					return;
				} catch (IOException e) {
					Log.e(TAG, "failed to get content: " + e.toString());
					e.printStackTrace();
					return;
				}

				// Show information based on file type
				contentType = ContentUtil.getContentType(header);
				// Any content type other than the photo and video constants goes to showNoContent.
				if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_PHOTO)) {
					showImage();
				} else if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_VIDEO)) {
					showVideo();
				} else { // no content
					showNoContent();
				}
				// This is also set after showNoContent, so an unknown type is not rendered again
				// on each refresh.
				isContentShown = true;
			} else {
				editTextComment.setVisibility(View.GONE);
				buttonCommentAdd.setVisibility(View.GONE);
				showProgress(header);
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to get content header: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the comment adapter from a fresh header and ranking map, then scrolls to listIndex
	 * and listOffset. It does not capture the position itself, so callers run updateListPosition
	 * first when the list is already on screen.
	 */
	private void updateComments() {
		try {
			ContentHeader header = ContentUtil.getContentHeader(cid);

			// Update comment list
			Map<String, Integer> ranking = ContentUtil.getRanking(header);
			// Map.get gives null when the local id has no entry. That leaves rank null, and the
			// add-comment handler then falls back to row 0.
			rank = ranking.get(ContentUtil.getLocalId());
			Comment[] comments = ContentUtil.getComments(header, ranking);
			listViewComments.setAdapter(new CommentListAdapter(this, comments));
			listViewComments.setSelectionFromTop(listIndex, listOffset);
		} catch (IOException e) {
			Log.e(TAG, "failed to get content header: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * getTop of the first child is negative when that row is partly scrolled off. For example, row
	 * 5 scrolled 30 px up gives listIndex 5 and listOffset -30, and setSelectionFromTop(5, -30)
	 * restores the same view. An empty list has no child, which gives offset 0.
	 */
	private void updateListPosition() {
		listIndex = listViewComments.getFirstVisiblePosition();
		View v = listViewComments.getChildAt(0);
		listOffset = (v == null) ? 0 : v.getTop();
	}

	/**
	 * On ACTION_DOWN over a rendered video it calls start() and consumes the event. Other actions,
	 * photos and unrendered content return false, so the touch is passed on.
	 */
	private View.OnTouchListener onTouchListenerVideoPlay = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.i(TAG, "video view touched: action = " + event.getAction());

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (isContentShown) {
					if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_VIDEO)) {
						videoViewVideo.start();
						return true;
					}
				}
			}
			return false;
		}
	};

	/**
	 * Opens the fetched file in another app with ACTION_VIEW. Uri.fromFile gives a file URI, and
	 * the MIME type is a wildcard chosen by the content type.
	 */
	private View.OnClickListener onClickListenerButtonFullScreen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "full screen button clicked");
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
                    	if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_PHOTO)) {
				intent.setDataAndType(Uri.fromFile(file), "image/*");
                    	} else if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_VIDEO)) {
				intent.setDataAndType(Uri.fromFile(file), "video/*");
                    	}
			startActivity(intent);
		}
	};
	
	/**
	 * Posts only text that is not blank after trimming. Text made only of whitespace is cleared,
	 * and an empty field does nothing. After a post the list is set straight to the rank row with
	 * offset 0 instead of the current position; for example, rank 3 reloads with row 3 at the top.
	 */
	private View.OnClickListener onClickListenerButtonCommentAdd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "comment add button clicked");
			String comment = editTextComment.getText().toString();

			if (!comment.trim().isEmpty()) {
				// Add comment to the content
				try {
					ContentHeader header = ContentUtil.getContentHeader(cid);
					ContentUtil.addComment(header, comment);
					editTextComment.setText("");
					listIndex = (rank != null) ? rank : 0;
					listOffset = 0;
					updateComments();
				} catch (IOException e) {
					Log.i(TAG, "failed to add comment: " + e.toString());
					e.printStackTrace();
				}
			} else if (!comment.isEmpty()) {
				// Comment is blank
				editTextComment.setText("");
			} 
		}
	};

	/**
	 * Acts only on REFRESH_CONTENT for this activity's id. Before the content is rendered it
	 * reruns updateView, which shows progress or the first render. In every matching case it
	 * captures the scroll position and then reloads the comments.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received an update");
			int notif = intent.getIntExtra(ShAirService.EXTRA_NOTIFICATION, ShAirService.EXTRA_NOTIFY_DEFAULT);
			switch (notif) {
				// Updates for other content ids are ignored.
				case ShAirService.EXTRA_NOTIFY_REFRESH_CONTENT:
					// This local cid hides the field, so the field is reached through
					// FileViewActivity.this. The field is the receiver of equals, so a broadcast
					// without the extra just fails to match.
					ContentId cid = (ContentId) intent.getSerializableExtra(ShAirService.EXTRA_CONTENT_ID);
					if (FileViewActivity.this.cid.equals(cid)) {
						if (!isContentShown) {
							updateView();
						}
						updateListPosition();
						updateComments();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The previous bitmap is recycled before a new one is decoded, so repeated renders do not keep
	 * two bitmaps. The display type is set before the image is handed to the view.
	 */
	private void showImage() {
		imageViewPhoto.setVisibility(View.VISIBLE);
		videoViewVideo.setVisibility(View.GONE);
		textViewNotReady.setText("");
		buttonFullScreen.setVisibility(View.VISIBLE);

		if (bitmap != null) bitmap.recycle();
		bitmap = CameraUtil.getBitmap(file);
		imageViewPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageViewPhoto.setImageBitmap(bitmap);
	}

	private void showVideo() {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.VISIBLE);
		textViewNotReady.setText("");
		buttonFullScreen.setVisibility(View.VISIBLE);
		// Playback starts as soon as the path is set. Later touches on the view call start() again
		// through the touch listener.
		videoViewVideo.setVideoPath(file.getAbsolutePath());
		videoViewVideo.start();
	}

	private void showNoContent() {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.GONE);
		textViewNotReady.setText("No content");
		buttonFullScreen.setVisibility(View.GONE);
	}

	/**
	 * Shows the percentage from the header followed by a percent sign; for example, 42 becomes
	 * "42%".
	 */
	private void showProgress(ContentHeader header) {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.GONE);
		textViewNotReady.setText(ContentUtil.getPercentangeDownloaded(header) + "%");
		buttonFullScreen.setVisibility(View.GONE);
	}
}
