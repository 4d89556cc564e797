/*
 * Each test starts with a phone on the main screen and the creator name set to Alice, and ends
 * with AppCore.reset. Tests act through the phone's taps, typing, menus and dialog answers, and
 * inject other peers' messages onto the core's bus with AppCore.receive. share captures and posts
 * an item, open enters an item's detail screen, and the text helpers read views either from a
 * freshly built list row or from the top activity.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import edu.mit.media.ie.shair.filesharing_app.AppCore;
import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.filesharing_app.ShAirService;
import edu.mit.media.ie.shair.filesharing_app.object.Comment;
import edu.mit.media.ie.shair.filesharing_app.object.Timestamp;
import edu.mit.media.ie.shair.filesharing_app.utility.CameraUtil;
import edu.mit.media.ie.shair.filesharing_app.utility.ContentUtil;
import edu.mit.media.ie.shair.filesharing_app.utility.TimeUtil;
import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.PeerObjectInputStream;
import edu.mit.media.ie.shair.middleware.common.SetMultiMapTag;
import edu.mit.media.ie.shair.middleware.common.StreamInfo;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.message.ChatMessage;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.message.NickNameAssociationMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs as the user runs them, from its start with the name set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WifiRadio.class })
public class AppJobsTest {

	private Phone phone;
	private MainActivity main;
	private ListView contents;

	@Before
	public void setUp() {
		WifiRadio.offer("");
		phone = new Phone();
		main = phone.launch(MainActivity.class);
		// Sets the name before any test, so rows and messages made later carry "Alice".
		phone.type("editTextNameSet", "Alice");
		phone.tap("buttonNameSet");
		contents = (ListView) main.findViewById(R.id.listViewContents);
	}

	@After
	public void tearDown() throws Exception {
		AppCore.reset();
	}

	private void runUntil(BooleanSupplier done) {
		// Any wait longer than 10 seconds fails the test.
		assertTrue(phone.runUntil(done, 10000));
	}

	private View row(ListView list, int position) {
		// Builds a new row with no view to recycle, so each call reflects the adapter's current
		// data rather than a row already on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void share(String button, String comment) {
		// Tapping a capture button must bring up the creation screen. The wait then needs the
		// newest item in row 0, with its comment shown after a "- " prefix.
		phone.tap(button);
		assertTrue(phone.top() instanceof CreationActivity);
		phone.type("editTextMessage", comment);
		phone.tap("buttonShare");
		runUntil(() -> contents.getAdapter().getCount() > 0
				&& text(row(contents, 0), R.id.textViewContentListComment).equals("- " + comment));
	}

	@Test
	public void photoIsCapturedSharedAndListedFirst() throws Exception {
		share("buttonCamera", "first");
		share("buttonCamera", "hello");
		// The service's notice of a new item can come after the list was loaded with it, as it does
		// when the item is stored while the main screen resumes.
		main.sendBroadcast(new Intent(ShAirService.BROADCAST_ACTION)
				.putExtra(ShAirService.EXTRA_NOTIFICATION, ShAirService.EXTRA_NOTIFY_NEW_CONTENT)
				.putExtra(ShAirService.EXTRA_CONTENT_ID, header().getContentId()));
		phone.run(500);
		// Still two rows: the repeated notice for an item that is already listed adds no
		// duplicate.
		assertEquals(2, contents.getAdapter().getCount());
		View row = row(contents, 0);
		assertEquals("Alice", text(row, R.id.textViewContentListTitle));
		assertEquals("- hello", text(row, R.id.textViewContentListComment));
		assertTrue(text(row, R.id.textViewContentListTime).length() > 0);
		assertNotNull(((ImageView) row.findViewById(R.id.imageViewContentListThumbnail)).getDrawable());
		// The video badge stays hidden for photos.
		assertEquals(View.GONE, row.findViewById(R.id.imageViewContentListVideoIcon).getVisibility());
	}

	@Test
	public void videoIsCapturedAndShared() {
		share("buttonVideo", "clip");
		View row = row(contents, 0);
		assertEquals("- clip", text(row, R.id.textViewContentListComment));
		// The row shows the video's frame as a 96-pixel thumbnail (Robolectric decodes no bytes as 100 pixels).
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewContentListThumbnail)).getDrawable()).getBitmap();
		assertEquals(96, thumbnail.getWidth());
		// The video badge shows for a video item.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewContentListVideoIcon).getVisibility());
	}

	@Test
	public void cancelledCaptureSharesNothing() {
		// Makes the phone's camera cancel the next capture, so the main screen stays on top and no
		// item appears even after 500 ms.
		phone.camera.cancelNext = true;
		phone.tap("buttonCamera");
		assertEquals(main, phone.top());
		phone.run(500);
		assertEquals(0, contents.getAdapter().getCount());
	}

	private FileViewActivity open(int position) {
		// Clicks the row and pumps the looper so the started detail activity is on top. The cast
		// fails if any other screen opened.
		contents.performItemClick(row(contents, position), position, position);
		phone.pump();
		return (FileViewActivity) phone.top();
	}

	private String text(int id) {
		// Reads from whichever activity is on top, unlike the row-based text helper.
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	@Test
	public void itemIsViewedAndCommented() {
		share("buttonCamera", "hello");
		FileViewActivity view = open(0);
		ImageView photo = (ImageView) view.findViewById(R.id.imageViewFileViewPhoto);
		assertNotNull(photo.getDrawable());
		// The photo starts fitted to the view rather than zoomed.
		assertEquals(ImageView.ScaleType.FIT_CENTER, photo.getScaleType());
		assertEquals("Creator: Alice", text(R.id.textViewFileViewCreator));
		phone.run(1000); // comment times count in seconds
		phone.type("editTextComment", "nice");
		phone.tap("buttonCommentAdd");
		// Posting clears the input field.
		assertEquals("", text(R.id.editTextComment));
		View first = row((ListView) view.findViewById(R.id.listViewComments), 0);
		assertEquals("Alice", text(first, R.id.textViewCommentListName));
		// The first comment row is Alice's, and it joins her creation comment and the new comment
		// with a newline.
		assertEquals("hello\nnice", text(first, R.id.textViewCommentListComment));
	}

	@Test
	public void itemWhoseFilesAreGoneOpensWithNothingShown() throws Exception {
		share("buttonCamera", "hello");
		// Removes the captured photo, then every stored file whose name does not begin with a dot,
		// so dot files such as the content index survive and the item stays listed.
		new File(CameraUtil.getDir(CameraUtil.CONTENT_TYPE_PHOTO), ContentUtil.getFileName(header())).delete();
		for (File stored : main.getExternalFilesDir(null).listFiles()) {
			if (!stored.getName().startsWith(".")) {
				stored.delete();
			}
		}
		FileViewActivity view = open(0);
		assertEquals("Creator: Alice", text(R.id.textViewFileViewCreator));
		// The detail screen still opens and shows the creator, but with no picture.
		assertNull(((ImageView) view.findViewById(R.id.imageViewFileViewPhoto)).getDrawable());
	}

	@Test
	public void blankCommentIsClearedAndNotPosted() {
		share("buttonCamera", "hello");
		FileViewActivity view = open(0);
		phone.type("editTextComment", "   ");
		// A comment of spaces only is cleared from the field and adds nothing to the first row.
		phone.tap("buttonCommentAdd");
		assertEquals("", text(R.id.editTextComment));
		View first = row((ListView) view.findViewById(R.id.listViewComments), 0);
		assertEquals("hello", text(first, R.id.textViewCommentListComment));
	}

	private String notification() {
		// Reads the text of notification 0 through Robolectric's shadow, or returns null when none
		// was posted.
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void serviceForwardsEventsAndMarksArrivalsOnce() throws Exception {
		share("buttonCamera", "mine");
		// A middleware property change must reach the main screen's points view.
		ShAirManager.getInstance().getMiddlewareController().setProperty("score", 7);
		runUntil(() -> text(R.id.textViewShAirPoints).equals("7"));

		// Bob's phone announces a photo, then sends its one chunk.
		Peer bob = new Peer("bob");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40 by 30 JPEG small enough to travel as one chunk.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] data = jpeg.toByteArray();
		SetMultimap<String, Serializable> properties = HashMultimap.create();
		properties.put("creator_name", "Bob");
		properties.put("creator_comment", "from Bob");
		properties.put("content_type", "photo");
		properties.put("file_name", "bob.jpg");
		ContentId id = new ContentId("bob-photo", bob);
		// The checksum and length in the header come from the same bytes that the chunk sends, so
		// the received data can match them.
		String checksum = new StreamInfo(data).getStreamChecksum();
		ContentHeader header = new ContentHeaderImpl(id, new SetMultiMapTag(properties), System.currentTimeMillis(),
				data.length, checksum, FileInputStream.class,
				new TransferStatus(ContentManagerPlugin.CHUNK_SIZE_BYTES, data.length, true));
		AppCore.receive(bob, new ResourceAvailableMessage(header));
		// Two rows: this phone's own photo and Bob's announced one, with Bob's listed first.
		runUntil(() -> contents.getAdapter().getCount() == 2);
		assertEquals("Bob", text(row(contents, 0), R.id.textViewContentListTitle));
		// An announced item that has no data yet raises the arriving notice.
		assertEquals("New content is arriving.", notification());
		// A row recycled from a photo with a thumbnail shows none for Bob's, which has none.
		View recycled = contents.getAdapter().getView(0, row(contents, 1), contents);
		assertNull(((ImageView) recycled.findViewById(R.id.imageViewContentListThumbnail)).getDrawable());

		open(0);
		// Nothing has been received yet, so progress reads 0%.
		assertEquals("0%", text(R.id.textViewContentNotReady));
		try {
			ContentUtil.getFile(main, id);
			fail();
		} catch (DataNotReadyException e) {
			// the photo is still arriving
		}
		// The whole photo goes as the chunk at index 0.
		AppCore.receive(bob, new ChunkResponseMessage(new Chunk(id, data, 0)));
		// Arrival changes the notice and clears the progress text on the open item.
		runUntil(() -> "New content has arrived.".equals(notification()) && text(R.id.textViewContentNotReady).isEmpty());
		assertEquals(data.length, ContentUtil.getFile(main, id).length());
		phone.type("editTextComment", "thanks");
		phone.tap("buttonCommentAdd");
		phone.run(1000);
		int receipts = 0;
		String localId = ContentUtil.getLocalId();
		// Commenting after arrival must not add a second receipt for this phone, so exactly one
		// Timestamp carries the local id.
		for (Serializable receipt : ShAirManager.getInstance().getContentController().getContentHeader(id).getPropertySet("receipt_time")) {
			receipts += localId.equals(((Timestamp) receipt).id) ? 1 : 0;
		}
		assertEquals(1, receipts);
	}

	@Test
	public void chatListsPeersSendsAndShowsMessages() throws Exception {
		phone.menu("menu_chat");
		ChatActivity chat = (ChatActivity) phone.top();
		ListView peers = (ListView) chat.findViewById(R.id.listViewChatPeers);
		runUntil(() -> peers.getAdapter() != null);
		// With no peers known, the list shows a placeholder entry.
		assertEquals("No peer found", peers.getAdapter().getItem(0));

		Peer bob = new Peer("bob");
		// Bob's nickname message must register before the peer list can show his name.
		AppCore.receive(bob, new NickNameAssociationMessage("Bob"));
		runUntil(() -> "Bob".equals(ShAirManager.getInstance().getSocialController().getNickName(bob)));
		// Feeds the peer list directly, as a discovery update would.
		chat.peerUpdated(new ArrayList<Peer>(Arrays.asList(bob)));
		phone.pump();
		assertEquals("Bob", peers.getAdapter().getItem(0));

		List<String> sent = new ArrayList<String>();
		// Captures every chat message the core sends, so the test can read the text that went out.
		AppCore.bus().register(new Object() {
			@Subscribe
			public void messageSent(MessageSentEvent event) {
				if (event.getMessage() instanceof ChatMessage) {
					sent.add(((ChatMessage) event.getMessage()).getText());
				}
			}
		});
		phone.type("editTextChatOutgoing", "hello");
		// Clicking a peer sends the typed text to that peer, prefixed with this phone's name.
		peers.performItemClick(null, 0, 0);
		runUntil(() -> sent.contains("Alice: hello"));

		// An incoming chat message is shown exactly as it was received.
		AppCore.receive(bob, new ChatMessage("Bob: hi"));
		runUntil(() -> text(R.id.textViewChatIncoming).equals("Bob: hi"));
	}

	/** A header as Bob's phone reads it from the wire (through PeerObjectInputStream) and sends it back. */
	private static ContentHeader fromBob(ContentHeader header) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(header);
		}
		return (ContentHeader) new PeerObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	private static ContentHeader header() throws Exception {
		// Takes the first id that the controller's iterator yields, which is the only item in
		// tests that share once.
		ContentId id = ShAirManager.getInstance().getContentController().getAllContent().iterator().next();
		return ShAirManager.getInstance().getContentController().getContentHeader(id);
	}

	@Test
	public void headerSentBackUnchangedByAPeerKeepsOneThumbnail() throws Exception {
		share("buttonCamera", "hello");
		AppCore.receive(new Peer("bob"), new ResourceAvailableMessage(fromBob(header())));
		phone.run(500);
		// The thumbnail that comes back equals the stored one byte for byte, so the property set
		// still holds one.
		assertEquals(1, header().getPropertySet("thumbnail").size());
	}

	@Test
	public void peersReceiptBeforeItsCommentShowsOnTheOpenItem() throws Exception {
		share("buttonCamera", "hello");
		FileViewActivity view = open(0);
		ListView comments = (ListView) view.findViewById(R.id.listViewComments);
		phone.run(1000); // receipt times count in seconds
		Peer bob = new Peer("bob");
		// The receipt and the later comment carry the same peer id and time.
		long time = TimeUtil.getNowLong();
		AppCore.receive(bob, new ResourceAvailableMessage(fromBob(header().addPropertyValue("receipt_time", new Timestamp("bob", time)))));
		runUntil(() -> comments.getAdapter().getCount() == 2);
		// The receipt alone already adds a second row, with an empty name.
		assertEquals("", text(row(comments, 1), R.id.textViewCommentListName));
		AppCore.receive(bob, new ResourceAvailableMessage(fromBob(header().addPropertyValue("comments", new Comment("bob", "Bob", time, "")))));
		// Once Bob's comment arrives, the same row shows his name.
		runUntil(() -> text(row(comments, 1), R.id.textViewCommentListName).equals("Bob"));
	}

	private boolean checked(String idName) {
		// Resolves the view id from its name at run time, on whichever activity is on top.
		return ((ToggleButton) phone.top().findViewById(phone.top().getResources()
				.getIdentifier(idName, "id", main.getPackageName()))).isChecked();
	}

	@Test
	public void settingsSwitchTheNetworkAndHotspotRenameAndReset() throws Exception {
		ShAirManager manager = ShAirManager.getInstance();
		share("buttonCamera", "hello");
		runUntil(manager::isNetworkStarted);
		phone.menu("menu_settings");
		assertTrue(phone.top() instanceof SettingsActivity);

		phone.tap("toggleButtonShAir");
		runUntil(() -> !manager.isNetworkStarted());
		// Waits for the network to finish stopping before the settings screen is reopened and its
		// toggle is read.
		phone.run(2000); // the network finishes stopping
		phone.back();
		phone.menu("menu_settings");
		assertFalse(checked("toggleButtonShAir"));
		phone.tap("toggleButtonShAir");
		runUntil(manager::isNetworkStarted);
		assertTrue(manager.isNetworkMarkedOn());

		phone.tap("toggleButtonAP");
		// Declining the dialog leaves the access point off and the toggle unchecked.
		assertTrue(phone.answer(false));
		assertFalse(checked("toggleButtonAP"));
		assertFalse(manager.isEnabledAP());
		phone.tap("toggleButtonAP");
		// Accepting the dialog turns the access point on.
		assertTrue(phone.answer(true));
		assertTrue(manager.isEnabledAP());

		// Tapping the creator name opens the name screen with the current name filled in, and
		// saving there updates the settings field.
		phone.tap("editTextCreatorName");
		assertEquals("Alice", text(R.id.editTextNameSet));
		phone.type("editTextNameSet", "Bob");
		phone.tap("buttonNameSet");
		assertEquals("Bob", text(R.id.editTextCreatorName));

		File files = main.getExternalFilesDir(null);
		// Before reset, the content index file is present in the app's files folder.
		assertTrue(Arrays.asList(files.list()).contains(".shair-index.object"));
		phone.tap("buttonReset");
		assertTrue(phone.answer(true));
		phone.run(500);
		assertTrue(manager.getContentController().getAllContent().isEmpty());
		// Reset empties the controller and deletes every stored file, the index included.
		assertEquals(0, files.list().length);
	}
}
