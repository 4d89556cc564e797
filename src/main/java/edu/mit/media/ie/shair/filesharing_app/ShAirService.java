/*
 * Runs as a started Android service that keeps the middleware network running or stopped according
 * to ShAirManager's on/off flag, and passes middleware content events on to the UI as broadcasts.
 * Each broadcast carries BROADCAST_ACTION, an int EXTRA_NOTIFICATION saying what happened and,
 * when a content header is involved, its id under EXTRA_CONTENT_ID. The service registers as a
 * listener in onCreate and unregisters in onDestroy, so the @Subscribe handlers run only in
 * between. Content that arrives from other devices also raises system notifications through
 * NotificationUtil. Refresh broadcasts are rate-limited through prevUpdateTime, which
 * onStartCommand resets.
 */
package edu.mit.media.ie.shair.filesharing_app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.filesharing_app.utility.ContentUtil;
import edu.mit.media.ie.shair.filesharing_app.utility.NotificationUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.IOException;

public class ShAirService extends Service {

	/**
	 * Action shared by every broadcast sendNotification emits; receivers filter on it.
	 */
	public static final String BROADCAST_ACTION = "ShAirService_UpdateUI";
	/**
	 * Values of the EXTRA_NOTIFICATION int, one per event kind; no method here sends
	 * EXTRA_NOTIFY_DEFAULT.
	 */
	public static final int EXTRA_NOTIFY_DEFAULT = 0;
	public static final int EXTRA_NOTIFY_NEW_CONTENT = 1;
	public static final int EXTRA_NOTIFY_LOST_CONTENT = 2;
	public static final int EXTRA_NOTIFY_REFRESH_CONTENT = 3;
	public static final int EXTRA_NOTIFY_SHARED_CONTENT = 4;
	public static final int EXTRA_NOTIFY_UNSHARED_CONTENT = 5;
	public static final int EXTRA_NOTIFY_CHANGE_PROPERTY = 6;
	public static final String EXTRA_NOTIFICATION = "ShAirService_notification";
	public static final String EXTRA_CONTENT_ID = "ShAirService_contentId";
	
	private static final String TAG = "ShAirService";
	private static final long UPDATE_TIME_GAP = 1000; // 1 second
	
	/**
	 * Time in ms of the last refresh broadcast, read and written inside the synchronized
	 * notifyRefreshContent.
	 */
	private long prevUpdateTime;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused by returning null, so the service is only usable when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ShAirManager shairManager = ShAirManager.getInstance();
		// Hands this object to ShAirManager as an event listener, which is how the @Subscribe
		// methods below start receiving events.
		shairManager.addEventListener(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		
		// setup parameters
		prevUpdateTime = System.currentTimeMillis();

		// start up network if necessary
		ShAirManager shairManager = ShAirManager.getInstance();
		// Brings the actual network state in line with the marked state; if they already agree,
		// nothing is called.
		if (shairManager.isNetworkMarkedOn() && !shairManager.isNetworkStarted()) {
			shairManager.startNetwork();
		} else if (!shairManager.isNetworkMarkedOn() && shairManager.isNetworkStarted()) {
			shairManager.stopNetwork();
		}
		
		// START_STICKY lets the system restart the service after it is killed, which runs this
		// reconciliation again.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ShAirManager shairManager = ShAirManager.getInstance();
		// Unregisters so no events reach a destroyed service.
		shairManager.removeEventListener(this);
	}
	
	private void sendNotification(int type, ContentHeader content) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(EXTRA_NOTIFICATION, type);
		// The content id is added only when a header is given; notifyChangeProperty passes null,
		// so receivers must allow for a missing id.
		if (content != null) {
			intent.putExtra(EXTRA_CONTENT_ID, content.getContentId());
		}
		sendBroadcast(intent);
	}
	
	@Subscribe
	public void notifyNewContent(AddedContentEvent e) {
		Log.i(TAG, "notifyNewContent()");
		ContentHeader header = e.getContentHeader();
		// Content created on this device gets no system notification, but the UI broadcast below
		// is still sent.
		if (!ContentUtil.isCreatedBySelf(header)) {
			NotificationUtil.notifyNewContent(ShAirService.this);
		}
		sendNotification(EXTRA_NOTIFY_NEW_CONTENT, header);
	}

	@Subscribe
	public void notifyLostContent(RemovedContentEvent e) {
		Log.i(TAG, "nofityLostContent()");
		sendNotification(EXTRA_NOTIFY_LOST_CONTENT, e.getContentHeader());
	}
	
	@Subscribe
	public synchronized void notifyRefreshContent(UpdatedContentEvent e) {
		Log.i(TAG, "notifyRefreshContent()");
		ContentHeader header = e.getContentHeader();
		// mark receipt of complete content
		if (ContentUtil.isContentComplete(header) && !ContentUtil.isCreatedBySelf(header)) {
			// check the up-to-date content header because of update of a same
			// content in parallel
			try {
				ContentHeader latestHeader = ContentUtil.getContentHeader(header.getContentId());
				// The receipt mark makes the completion notification fire once per content, even
				// if several complete updates arrive; the method being synchronized keeps this
				// check and mark together.
				if (!ContentUtil.isReceiptMarked(latestHeader)) {
					ContentUtil.markReceipt(latestHeader);
					NotificationUtil.notifyCompleteContent(ShAirService.this);
				}
			} catch (IOException ioE) {
				// On failure only the receipt step is skipped; the UI update below still runs.
				Log.e(TAG, "failed to mark receipt of content: " + ioE.toString());
				ioE.printStackTrace();
			}
		}
		// update UI
		long updateTime = System.currentTimeMillis();
		// Example: with prev=10000, a partial update at 10600 (gap 600) is dropped, and one at
		// 11200 is sent and sets prev=11200. Complete updates always pass, so the final state is
		// never dropped.
		if (updateTime - prevUpdateTime > UPDATE_TIME_GAP 
				|| ContentUtil.isContentComplete(header)) {
			sendNotification(EXTRA_NOTIFY_REFRESH_CONTENT, header);
			prevUpdateTime = updateTime;
		}
	}

	@Subscribe
	public void notifySharedContent(SharedContentEvent e) {
		Log.i(TAG, "notifySharedContent()");
		sendNotification(EXTRA_NOTIFY_SHARED_CONTENT, e.getContentHeader());
	}

	@Subscribe
	public void notifyUnsharedContent(UnsharedContentEvent e) {
		Log.i(TAG, "notifyUnsharedContent()");
		sendNotification(EXTRA_NOTIFY_UNSHARED_CONTENT, e.getContentHeader());
	}
	
	@Subscribe
	public void notifyChangeProperty(UpdatePropertyEvent e) {
		Log.i(TAG, "notifyChangeProperty()");
		sendNotification(EXTRA_NOTIFY_CHANGE_PROPERTY, null);
	}

}
