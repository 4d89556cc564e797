/*
 * An Android screen for a peer storage network: it lists the files on a discovered storage peer
 * and lets the user download, delete or upload them. A toggle starts and stops MP2PFlashAir.
 * Events on a Guava EventBus set or clear the current peer and refill the list. Each file
 * operation shows a spinner dialog and runs the network call in an AsyncTask. Back on the UI
 * thread it dismisses the dialog and, for list, delete and upload, swaps in a new adapter with
 * fresh file names. The shared state is currentPeer, which every operation reads, and the app's
 * external files directory, which serves as the local folder; failures are logged and shown as an
 * empty list.
 */
package edu.mit.media.ie.shair.flashair;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TestActivity extends Activity {

	static final private String TAG = "TestActivity";
	
	private MP2PNetwork mMP2PNetwork;
	/**
	 * Built in onCreate on top of mMP2PNetwork and the external files directory; every list, get,
	 * put and delete call in this class goes through it.
	 */
	private MP2PFlashAir mMP2PFlashAir;
	private EventBus bus;
	
	/**
	 * Set by notifyNewStoragePeer and cleared by notifyLostStoragePeer; every file operation
	 * targets whatever peer it holds at that moment.
	 */
	private Peer currentPeer;

	private ToggleButton onOffButton;
	private Button listButton;
	private Button uploadButton;
	private TextView textView;
	private ListView listView;
	
	private View.OnClickListener onOffButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The toggle has already flipped when onClick runs, so checked means the user just
			// switched it on.
			if (onOffButton.isChecked()) {
				mMP2PFlashAir.start();
			} else {
				mMP2PFlashAir.stop();
			}
		}
	};
	
	private View.OnClickListener listButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final ProgressDialog waitDialog;
			waitDialog = new ProgressDialog(TestActivity.this);
			waitDialog.setMessage("Getting file list...");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.show();

			new AsyncTask<Peer, Void, ArrayList<String>>() {
				@Override
				protected ArrayList<String> doInBackground(Peer... peers) {
					ArrayList<String> fileList;
					try {
						// peers[0] is the currentPeer captured when execute was called, so a peer
						// change after the click does not affect this listing.
						fileList = (ArrayList<String>) mMP2PFlashAir.listFiles(peers[0]);
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
						// An empty list still lets onPostExecute dismiss the dialog and clear the
						// view.
						fileList = new ArrayList<String>();
					}
					return fileList;
				}
	
				@Override
				protected void onPostExecute(ArrayList<String> fileNames) {
					
					waitDialog.dismiss();
					
					ArrayAdapter<String> listAdapter;
					listAdapter = new ArrayAdapter<String>(TestActivity.this, android.R.layout.simple_list_item_1, fileNames);
					
					listView.setAdapter(listAdapter);

					// onCreate never sets these listeners, so taps only do something once a list
					// has been filled; setting the same objects again on each refresh is harmless.
					listView.setOnItemClickListener(listViewListener);
					listView.setOnItemLongClickListener(listViewLongListener);
				}
			}.execute(currentPeer);
		}
	};
	
	private View.OnClickListener uploadButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends the file with this fixed name from the external files directory to the current
			// peer.
			uploadFile("AHO.JPG");
		}
	};
	
	// A tap on a list entry downloads that file
	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// The adapters here only hold Strings, so the item is the file name shown in the row.
			if (item instanceof String) {
				downloadFile((String)item);
			}
	    }
	};
	
	// A long press on a list entry deletes that file
	private AdapterView.OnItemLongClickListener listViewLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			boolean status = false;
			Object item = parent.getItemAtPosition(position);
			if (item instanceof String) {
				myDeleteFile((String)item);
				// Returning true consumes the long press, so the same gesture does not also fire
				// onItemClick and start a download.
				status = true;
			}
			return status;
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mMP2PNetwork = new MP2PNetwork(this);
		mMP2PFlashAir = new MP2PFlashAir(mMP2PNetwork, getExternalFilesDir(null).getAbsolutePath());

		// The activity subscribes before the bus is handed to MP2PFlashAir, so events posted right
		// away are not missed.
		bus = new EventBus();
		bus.register(this);
		mMP2PFlashAir.addEventBus(bus);
		
		currentPeer = null;
		
		onOffButton = (ToggleButton) findViewById(R.id.onOffButton);
		onOffButton.setOnClickListener(onOffButtonListener);
		
		listButton = (Button) findViewById(R.id.listButton);
		listButton.setOnClickListener(listButtonListener);
		
		uploadButton = (Button) findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(uploadButtonListener);
		
		textView = (TextView) findViewById(R.id.textView);
		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void downloadFile(String fileName) {
		final ProgressDialog waitDialog;
		waitDialog = new ProgressDialog(TestActivity.this);
		waitDialog.setMessage("Downloading...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				// The order of params is fixed by the execute call below: directory first, then
				// file name.
				final String dirName = params[0];
				final String baseName = params[1];
				
				byte[] buf = new byte[1024];
				try {
					File file = new File(dirName, baseName);
					// Rejects names that resolve outside the download folder, for example one
					// containing "../".
					if (!isInsideDirectory(new File(dirName), file)) {
						Log.e(TAG, "Invalid file name: " + baseName);
						return null;
					}
					// Unlike the listing task, this reads currentPeer on the background thread
					// when the task runs.
					InputStream is = mMP2PFlashAir.getFile(currentPeer, baseName);
					OutputStream os = null;
					boolean copied = false;
					// read returns -1 at end of stream, and only the n bytes actually read are
					// written. For example, a 2500-byte file is copied as 1024, 1024 and then 452
					// bytes. A failed copy deletes the partly written file, so no later upload sends
					// it.
					try {
						os = new FileOutputStream(file);
						while (true) {
							int n = is.read(buf);
							if (n == -1) {
								break;
							} else {
								os.write(buf, 0, n);
							}
						}
						copied = true;
					} finally {
						is.close();
						if (os != null) {
							os.close();
							if (!copied) {
								file.delete();
							}
						}
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
				// The result is always null, so the dialog is dismissed whether or not the copy
				// succeeded.
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				waitDialog.dismiss();
			}

		}.execute(getExternalFilesDir(null).getAbsolutePath(), fileName);
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. For example, with dir
	 * "/data/files" and name "../x", the file resolves to "/data/x", which does not start with
	 * "/data/files/", so the result is false.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/files2/x" from passing as being
		// inside "/data/files".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	private void myDeleteFile(String fileName) {
		final ProgressDialog waitDialog;
		waitDialog = new ProgressDialog(TestActivity.this);
		waitDialog.setMessage("Deleting...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		
		new AsyncTask<String, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				final String baseName = params[0];
				
				try {
					mMP2PFlashAir.deleteFile(currentPeer, baseName);
					// The folder is listed again after the delete so the view reflects the
					// removal; if either call throws, an empty list is shown instead.
					return (ArrayList<String>) mMP2PFlashAir.listFiles(currentPeer);
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
				return new ArrayList<String>();
			}

			@Override
			protected void onPostExecute(ArrayList<String> fileNames) {
				waitDialog.dismiss();
				
		    	ArrayAdapter<String> listAdapter;
				listAdapter = new ArrayAdapter<String>(TestActivity.this, android.R.layout.simple_list_item_1, fileNames);
				
				listView.setAdapter(listAdapter);

				listView.setOnItemClickListener(listViewListener);
				listView.setOnItemLongClickListener(listViewLongListener);
			}

		}.execute(fileName);
	}
	
	void uploadFile(String fileName) {
		final ProgressDialog waitDialog;
		waitDialog = new ProgressDialog(TestActivity.this);
		waitDialog.setMessage("Uploading...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		
		new AsyncTask<String, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				final String dirName = params[0];
				final String baseName = params[1];
				
				try {
					// The local path is built by joining the directory and the name with "/", and
					// the open stream is handed to putFile.
					InputStream is = new FileInputStream(dirName + "/" + baseName);
					mMP2PFlashAir.putFile(currentPeer, baseName, is);
					// The list is fetched again after the put so the uploaded file appears in the
					// view.
					return (ArrayList<String>) mMP2PFlashAir.listFiles(currentPeer);
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
				return new ArrayList<String>();
			}

			@Override
			protected void onPostExecute(ArrayList<String> fileNames) {
				waitDialog.dismiss();
				
				ArrayAdapter<String> listAdapter;
				listAdapter = new ArrayAdapter<String>(TestActivity.this, android.R.layout.simple_list_item_1, fileNames);
				
				listView.setAdapter(listAdapter);

				listView.setOnItemClickListener(listViewListener);
				listView.setOnItemLongClickListener(listViewLongListener);
			}

		}.execute(getExternalFilesDir(null).getAbsolutePath(), fileName);
	}
	

	@Subscribe
	public void notifyNewStoragePeer(NewStoragePeerEvent event) {
		Log.i(TAG, "notifyNewStoragePeer()");
		currentPeer = event.getStoragePeer();
		
		ArrayList<String> fileNames;
		try {
			// The listing runs here on the posting thread, before the UI update is queued.
			fileNames = (ArrayList<String>) mMP2PFlashAir.listFiles(event.getStoragePeer());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			fileNames = new ArrayList<String>();
		}
		
		final String peerId = event.getStoragePeer().getPeerId();
		// Copied into a final local because the anonymous Runnable can only capture final
		// variables.
		final ArrayList<String> finalFileNames = fileNames;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textView.setText("Connected to FlashAir: " + peerId);

				ArrayAdapter<String> listAdapter;
				listAdapter = new ArrayAdapter<String>(TestActivity.this, android.R.layout.simple_list_item_1, finalFileNames);
				
				listView.setAdapter(listAdapter);

				listView.setOnItemClickListener(listViewListener);
				listView.setOnItemLongClickListener(listViewLongListener);
			}
		});
	}

	@Subscribe
	public void notifyLostStoragePeer(LostStoragePeerEvent event) {
		Log.i(TAG, "notifyLostStoragePeer()");
		// From now on, file operations pass null to MP2PFlashAir until a new peer arrives.
		currentPeer = null;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textView.setText("Not connected to FlashAir");
				
				ArrayAdapter<String> listAdapter;
				// An adapter over an empty array clears the visible list; the item listeners stay
				// attached but have no rows to act on.
				listAdapter = new ArrayAdapter<String>(TestActivity.this, android.R.layout.simple_list_item_1, new String[]{});
				
				listView.setAdapter(listAdapter);
			}
		});
	}
	
	@Subscribe
	public void notifyNetworkStorageIsStarted(NetworkStorageStartedEvent event) {
		Log.i(TAG, "notifyNetworkStorageIsStarted()");
		// The toast is shown through runOnUiThread because this event may arrive off the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Joined the ShAir network", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Subscribe
	public void notifyNetworkStorageIsStopped(NetworkStorageStoppedEvent event) {
		Log.i(TAG, "notifyNetworkStorageIsStopped()");
		// Like the start notice, this toast is queued on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Left the ShAir network", Toast.LENGTH_SHORT).show();
			}
		});
	}
	

}
