/*
 * Background task that stores a local file as shared content. It puts the file through
 * ContentUtil, adds photo or video properties according to the mode, then records creation data
 * and shares the content. Errors are only logged, and the task returns nothing.
 */
package edu.mit.media.ie.shair.filesharing_app.thread;

import android.os.AsyncTask;
import android.util.Log;

import edu.mit.media.ie.shair.filesharing_app.activity.CreationActivity;
import edu.mit.media.ie.shair.filesharing_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public class PutContentTask extends AsyncTask<Serializable, Void, Void> {

	private static final String TAG = "PutContentTask";

	@Override
	protected Void doInBackground(Serializable... params) {
		File file = (File) params[0];
		String comment = (String) params[1];
		int mode = (Integer) params[2];

		try {
			ContentHeader contentHeader = ContentUtil.putFile(file);
			try {
				// Modes other than photo and video store the file with no content type or
				// thumbnail. Such content gets no download folder from ContentUtil.getFile.
				switch (mode) {
				case CreationActivity.MODE_PHOTO:
					ContentUtil.addPhotoProperties(contentHeader, file);
					break;
				case CreationActivity.MODE_VIDEO:
					ContentUtil.addVideoProperties(contentHeader, file);
					break;
				}
				ContentUtil.markCreationAndShare(contentHeader, comment,
						file.getName());
			} catch (IOException e) {
				Log.e(TAG, "failed to add content property and share: " + e.toString());
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "couldn't find file: " + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "failed to put file: " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
