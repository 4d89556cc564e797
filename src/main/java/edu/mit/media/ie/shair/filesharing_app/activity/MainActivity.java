/*
 * Main screen that lists all known content newest first, shows the score and launches the capture
 * and detail screens. The first onCreate in a process creates the shared ShAirManager, subscribes
 * it, sets the access point once according to buildMode and starts the background service; later
 * creations reuse the existing instance. onResume loads and sorts the ids, builds the list adapter
 * and registers a broadcast receiver. Broadcasts then edit cids in place and rebuild the adapter
 * at the saved scroll position. Captured photos and videos come back through onActivityResult and
 * are published by a PutContentTask.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import edu.mit.media.ie.shair.filesharing_app.ContentFilterAny;
import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.filesharing_app.ShAirService;
import edu.mit.media.ie.shair.filesharing_app.adapter.ContentListAdapter;
import edu.mit.media.ie.shair.filesharing_app.thread.PutContentTask;
import edu.mit.media.ie.shair.filesharing_app.utility.NotificationUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	/**
	 * Bundle keys that carry the list scroll position across activity recreation.
	 */
	private static final String SAVED_LIST_INDEX = "MainActivity:Index";
	private static final String SAVED_LIST_OFFSET = "MainActivity:Offset";
	/**
	 * Request codes that tell onActivityResult which launched screen is returning.
	 */
	private static final int REQUEST_NAME_SET = 0;
	private static final int REQUEST_CREATION = 1;

	private static final int BUILD_MODE_MEDIA_LAB_DEMO = 0;
	private static final int BUILD_MODE_POST_ON_WEBSITE = 1;
	/**
	 * Fixed at compile time. It chooses whether a newly created manager enables or disables the
	 * access point, and which menu resource is inflated.
	 */
	private static final int buildMode = BUILD_MODE_POST_ON_WEBSITE;

	private ShAirManager shairManager;
	/**
	 * Backs the ContentListAdapter, so a row position is also an index here. updateContentList
	 * replaces it, and the receiver adds to and removes from it.
	 */
	private ArrayList<ContentId> cids;

	private TextView textViewPoints;
	private ListView listViewContents;
	private Button buttonCamera;
	private Button buttonVideo;

	// Restore position of listViewContents
	private int listIndex;
	/**
	 * Scroll state of listViewContents: the first visible row and its pixel top.
	 */
	private int listOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Set up widgets
		textViewPoints = (TextView) findViewById(R.id.textViewShAirPoints);
		listViewContents = (ListView) findViewById(R.id.listViewContents);
		listViewContents.setOnItemClickListener(onItemClickListenerListView);
		buttonCamera = (Button) findViewById(R.id.buttonCamera);
		buttonCamera.setOnClickListener(onClickListenerButtonCamera);
		buttonVideo = (Button) findViewById(R.id.buttonVideo);
		buttonVideo.setOnClickListener(onClickListenerButtonVideo);

		// Instantiate a manager if none exists yet. Show an error and quit
		// if the instantiation fails.
		shairManager = ShAirManager.getInstance();
		if (shairManager == null) {
			// A null result means the manager could not be created here. The dialog then ends the
			// activity, and the lifecycle methods below skip their work because shairManager stays
			// null.
			shairManager = ShAirManager.instantiate(this, ShAirManager.MODE_REAL_NETWORK_FILE_STORAGE_WITH_FLASHAIR);
			if (shairManager == null) {
				apologizeAndDie();
				return; // skip the rest of the setup
			}
			// The subscription is made only when this onCreate created the manager, so recreating
			// the activity does not subscribe again.
			shairManager.getContentController().subscribe(new ContentFilterAny());

			switch(buildMode) {
				case BUILD_MODE_MEDIA_LAB_DEMO:
					// Each branch calls setAPavailability and then enables or disables the access
					// point, but only while isAPavailabilitySet reports false.
					if (!shairManager.isAPavailabilitySet()) {
						shairManager.setAPavailability();
						shairManager.enableAP();
					}
					break;
				case BUILD_MODE_POST_ON_WEBSITE:
					if (!shairManager.isAPavailabilitySet()) {
						shairManager.setAPavailability();
						shairManager.disableAP();
					}
					break;
				default:
					if (!shairManager.isAPavailabilitySet()) {
						shairManager.setAPavailability();
						shairManager.disableAP();
					}
					break;
			}

			// The service is started only together with a newly created manager.
			Intent intent = new Intent(this, ShAirService.class);
			startService(intent);
		}
		// Runs on every creation and is paired with savePreferences in onStop.
		shairManager.restorePreferences(this);

		// Restore the saved states of the views
		if (savedInstanceState != null) {
			// The restored position is applied by the first updateAdapter in onResume.
			listIndex = savedInstanceState.getInt(SAVED_LIST_INDEX);
			listOffset = savedInstanceState.getInt(SAVED_LIST_OFFSET);
		} else {
			listIndex = 0;
			listOffset = 0;
		}

		// Fill in the creator name if not set
		if (!shairManager.isCreatorNameSet()) {
			// Launched when no creator name is set. If the user cancels it, onActivityResult
			// finishes this activity as well.
			Intent nameSetIntent = new Intent(this, NameSetActivity.class);
		    	startActivityForResult(nameSetIntent, REQUEST_NAME_SET);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no manager the apology dialog is showing and the activity is about to finish.
		if (shairManager == null) {
			return;
		}

		// Cancel the notification
		NotificationUtil.cancel(this);

		// Update the views
		updateScore();
		updateContentList(); // get cids
		updateAdapter(); // set the adapter using cids

		// Register the receiver
		registerReceiver(broadcastReceiver, new IntentFilter(ShAirService.BROADCAST_ACTION));
		Log.i(TAG, "Broadcast receiver registered");
	}

	@Override
	public void onPause() {
		super.onPause();
		// This mirrors the early return in onResume, so unregisterReceiver runs only for a
		// receiver that was registered.
		if (shairManager == null) {
			return;
		}
		updateListPosition();
		unregisterReceiver(broadcastReceiver);
		Log.i(TAG, "Broadcast receiver unregistered");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (shairManager != null) {
			shairManager.savePreferences(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the position last captured by updateListPosition, for example in onPause.
		outState.putInt(SAVED_LIST_INDEX, listIndex);
		outState.putInt(SAVED_LIST_OFFSET, listOffset);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With buildMode as set above, the main_no_chat menu is inflated.
		switch(buildMode) {
			case BUILD_MODE_MEDIA_LAB_DEMO:
				getMenuInflater().inflate(R.menu.main, menu);
				break;
			case BUILD_MODE_POST_ON_WEBSITE:
				getMenuInflater().inflate(R.menu.main_no_chat, menu);
				break;
			default:
				getMenuInflater().inflate(R.menu.main, menu);
				break;
		 }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the settings and chat items. Any other item id is passed to the
		// superclass.
		boolean processed = true;

		int itemId = item.getItemId();

		if (itemId == R.id.menu_settings) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
		} else if (itemId == R.id.menu_chat) {
			Intent chatIntent = new Intent(this, ChatActivity.class);
			startActivity(chatIntent);
		} else {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult()");
		
		if (requestCode == REQUEST_NAME_SET) {
			// An OK result needs no action. A cancel closes the main screen too.
			if (resultCode == RESULT_OK) {
				// Do nothing
			} else if (resultCode == RESULT_CANCELED) {
				Log.i(TAG, "name set cenceled");
				finish();
			}
		} else if (requestCode == REQUEST_CREATION) {
			// An OK result must carry the extras: the file as a Serializable, the comment as a
			// String and the mode as an int.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				File file = (File) extras.getSerializable(CreationActivity.EXTRA_FILE);
				String comment = extras.getString(CreationActivity.EXTRA_COMMENT);
				int mode = extras.getInt(CreationActivity.EXTRA_MODE);
				// The file, comment and mode go to a background task in this order.
				new PutContentTask().execute(file, comment, mode);
			}
		}
	}

	private View.OnClickListener onClickListenerButtonCamera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "camera button clicked");
			Intent showCameraIntent = new Intent(MainActivity.this,
								CreationActivity.class);
			// The same mode comes back in EXTRA_MODE and is passed on to PutContentTask.
			showCameraIntent.putExtra(CreationActivity.EXTRA_MODE, CreationActivity.MODE_PHOTO);
			MainActivity.this.startActivityForResult(showCameraIntent,
					REQUEST_CREATION);
		}
	};

	private View.OnClickListener onClickListenerButtonVideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "video button clicked");
			Intent recordVideoIntent = new Intent(MainActivity.this,
								CreationActivity.class);
			// The video button uses the same request code as the camera button, and the two are
			// told apart only by the mode extra.
			recordVideoIntent.putExtra(CreationActivity.EXTRA_MODE, CreationActivity.MODE_VIDEO);
			MainActivity.this.startActivityForResult(recordVideoIntent,
					REQUEST_CREATION);
		}
	};

	private AdapterView.OnItemClickListener onItemClickListenerListView =
						new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
			Log.i(TAG, "list item clicked at " + position);
			// The adapter was built from this same list, so the clicked position indexes the
			// matching id.
			ContentId cid = cids.get(position);

			Intent fileViewIntent = new Intent(MainActivity.this,
						FileViewActivity.class);
			fileViewIntent.putExtra(FileViewActivity.EXTRA_CONTENT_ID, cid);
			MainActivity.this.startActivity(fileViewIntent);
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received an update");
			int notif = intent.getIntExtra(ShAirService.EXTRA_NOTIFICATION, ShAirService.EXTRA_NOTIFY_DEFAULT);
			switch (notif) {
				// New content goes at index 0 to keep the newest-first order without sorting again,
				// unless the list was loaded with it already.
				case ShAirService.EXTRA_NOTIFY_NEW_CONTENT:
					ContentId cid = (ContentId) intent.getSerializableExtra(ShAirService.EXTRA_CONTENT_ID);
					if (!cids.contains(cid)) {
						cids.add(0, cid);
					}
					// The position is captured before the rebuild so the list does not jump to the
					// top. Because the index is kept while a row is inserted at 0, the rows on
					// screen shift down by one: if row 4 was at the top, the item that was at row
					// 3 is now there.
					updateListPosition();
					updateAdapter();
					break;
				// A removed id is taken out by equality, and nothing happens if it is missing.
				case ShAirService.EXTRA_NOTIFY_LOST_CONTENT:
					cid = (ContentId) intent.getSerializableExtra(ShAirService.EXTRA_CONTENT_ID);
					cids.remove(cid);
					updateListPosition();
					updateAdapter();
					break;	
				// For updated content the list stays the same and only the rows are redrawn.
				case ShAirService.EXTRA_NOTIFY_REFRESH_CONTENT:
					updateListPosition();
					updateAdapter();
					break;
				// A property change only refreshes the score; the list is left alone.
				case ShAirService.EXTRA_NOTIFY_CHANGE_PROPERTY:
					MainActivity.this.updateScore();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * A missing score property shows 0. Otherwise the value is cast to Integer and shown, so 15
	 * becomes "15".
	 */
	private void updateScore() {
		Serializable s = shairManager.getMiddlewareController()
						.getProperty(MiddlewareController.SCORE_PROPERTY);
		int points = (s == null) ? 0 : (Integer) s;
		textViewPoints.setText("" + points);
	}

	private void updateContentList() {
		Log.i(TAG, "refreshContentList()");

		// Declared final so the anonymous comparator can read it.
		final ContentController cc = shairManager.getContentController();

		// Get cids
		cids = (ArrayList<ContentId>) cc.getAllContent();
																						
		// Sort by content creation time
		Collections.sort(cids, new Comparator<ContentId>() {
			@Override
			public int compare(ContentId cid1, ContentId cid2) {
				// Descending order. The times are compared rather than subtracted, so that
				// Long.MIN_VALUE cannot overflow.
				long t1 = getTimestamp(cid1);
				long t2 = getTimestamp(cid2);
				return (t2 < t1) ? -1 : ((t2 == t1) ? 0 : 1);
			}

			// If a header read fails, this returns Long.MIN_VALUE, and that id sorts after every
			// readable one.
			private long getTimestamp(ContentId cid) {
				try {
					ContentHeader header = cc.getContentHeader(cid);
					return header.getCreationTimestamp();
				} catch (IOException e) {
					Log.e(TAG, "failed to get content header: " + e.toString());
					e.printStackTrace();
					return Long.MIN_VALUE;
				}
			}
		});
	}

	/**
	 * Builds a new adapter over the same cids list on each call, then restores the saved scroll
	 * position.
	 */
	private void updateAdapter() {
		Log.i(TAG, "updateAdapter()");
		listViewContents.setAdapter(new ContentListAdapter(this, cids));
		listViewContents.setSelectionFromTop(listIndex, listOffset);
	}

	/**
	 * Same capture as in FileViewActivity: for example, row 7 scrolled 12 px up gives index 7 and
	 * offset -12. An empty list gives offset 0.
	 */
	private void updateListPosition() {
		listIndex = listViewContents.getFirstVisiblePosition();
		View v = listViewContents.getChildAt(0);
		listOffset = (v == null) ? 0 : v.getTop();
	}

	/**
	 * The dialog cannot be cancelled, so its OK button is the only way out, and pressing it
	 * finishes this activity.
	 */
	private void apologizeAndDie()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Sorry!");
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder
				.setMessage(
					"Unfortunately, this device is not yet supported. We apologize for any inconvenience.")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int id) {
								MainActivity.this.finish();
		         			}
		         		});
		alertDialogBuilder.show();
	}

}
