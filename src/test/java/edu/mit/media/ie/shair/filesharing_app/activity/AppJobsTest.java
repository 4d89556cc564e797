package edu.mit.media.ie.shair.filesharing_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.mit.media.ie.shair.filesharing_app.AppReset;
import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		type(R.id.editTextNameSet, "Alice");
		phone.tap("buttonNameSet");
		contents = (ListView) main.findViewById(R.id.listViewContents);
	}

	@After
	public void tearDown() throws Exception {
		AppReset.reset();
	}

	private void type(int id, String text) {
		((EditText) phone.top().findViewById(id)).setText(text);
	}

	private void runUntil(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			phone.run(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void share(String button, String comment) {
		phone.tap(button);
		assertTrue(phone.top() instanceof CreationActivity);
		type(R.id.editTextMessage, comment);
		phone.tap("buttonShare");
		runUntil(() -> contents.getAdapter().getCount() > 0
				&& text(row(contents, 0), R.id.textViewContentListComment).equals("- " + comment));
	}

	@Test
	public void photoIsCapturedSharedAndListedFirst() {
		share("buttonCamera", "first");
		share("buttonCamera", "hello");
		View row = row(contents, 0);
		assertEquals("Alice", text(row, R.id.textViewContentListTitle));
		assertEquals("- hello", text(row, R.id.textViewContentListComment));
		assertTrue(text(row, R.id.textViewContentListTime).length() > 0);
		assertNotNull(((ImageView) row.findViewById(R.id.imageViewContentListThumbnail)).getDrawable());
		assertEquals(View.GONE, row.findViewById(R.id.imageViewContentListVideoIcon).getVisibility());
	}

	@Test
	public void videoIsCapturedAndShared() {
		share("buttonVideo", "clip");
		View row = row(contents, 0);
		assertEquals("- clip", text(row, R.id.textViewContentListComment));
		assertNotNull(((ImageView) row.findViewById(R.id.imageViewContentListThumbnail)).getDrawable());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewContentListVideoIcon).getVisibility());
	}

	@Test
	public void cancelledCaptureSharesNothing() {
		phone.camera.cancelNext = true;
		phone.tap("buttonCamera");
		assertEquals(main, phone.top());
		phone.run(500);
		assertEquals(0, contents.getAdapter().getCount());
	}
}
