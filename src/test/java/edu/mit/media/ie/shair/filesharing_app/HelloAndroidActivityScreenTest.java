/*
 * Launches HelloAndroidActivityTest on a simulated phone under Robolectric and checks that the
 * camera button of its layout reads "Photo".
 */
package edu.mit.media.ie.shair.filesharing_app;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import edu.mit.media.ie.shair.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelloAndroidActivityScreenTest {

	@Test
	public void showsTheMainLayout() {
		HelloAndroidActivityTest screen = new Phone().launch(HelloAndroidActivityTest.class);
		assertEquals("Photo", ((Button) screen.findViewById(R.id.buttonCamera)).getText().toString());
	}
}
