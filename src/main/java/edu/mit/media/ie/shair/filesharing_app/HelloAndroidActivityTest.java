/*
 * Activity that, when created, logs one line under the app tag and shows the main layout; it does
 * nothing more.
 */
package edu.mit.media.ie.shair.filesharing_app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class HelloAndroidActivityTest extends Activity {

	private static final String TAG = "shair_filesharing_app";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.i(TAG, "onCreate");
        setContentView(R.layout.main);

    }
}
