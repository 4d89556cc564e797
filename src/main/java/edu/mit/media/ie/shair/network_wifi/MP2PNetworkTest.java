/*
 * Runs a test screen for the Wi-Fi peer network: it saves a few settings, creates the network with
 * this activity as its status listener, and registers a private EventBus for peer, message and
 * start/stop events. Peers that are found are kept in two maps and in the spinner, and the chosen
 * spinner entry sets the peer that images go to. Photos come from JPEG files under the DCIM
 * folder. The local button sends the photo it shows and then loads another; the remote button
 * sends back the last image received. The listener callbacks and bus handlers change views only
 * through Runnables posted to handler.
 */
package edu.mit.media.ie.shair.network_wifi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManagerDebugListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MP2PNetworkTest extends Activity implements MP2PWifiManagerDebugListener {
	
	static final String TAG = "MP2PNetworkTest";

	/**
	 * Created in onCreate and stopped in onDestroy if it is still running.
	 */
	private MP2PNetwork network; 
	private MP2PNetworkConfig config;
	
	private TextView nodeIDText;
	private TextView modeText;
	private TextView ssidText;
	private TextView ipAddrText;
	private TextView stateText;
	private TextView logText;
	private TextView apSupportedText;
	private ToggleButton testToggleButton; 
	private ProgressBar lifeProgress;
	private ProgressBar stateProgress;
	private Spinner peerSpinner;
	private ArrayAdapter<String> peerAdapter;
	private ImageButton localImageButton; 
	private ImageButton remoteImageButton; 
	private CheckBox apSupportCheckBox; 
	private CheckBox reconfigLockCheckBox; 

	private Handler handler;
	/**
	 * Peer ID chosen in the spinner; while it is null or matches no current peer, sendImage sends
	 * nothing.
	 */
	private String targetPeerID;
	
	/**
	 * Maps a peer ID to its spinner label, and peerMenuRevMap maps it back; both are changed only
	 * while holding the lock on peerMenuMap, and the label is currently the ID itself.
	 */
	private HashMap<String, String> peerMenuMap;
	private HashMap<String, String> peerMenuRevMap;

	/**
	 * Sequence number put in each outgoing message; it goes up after every send attempt, even when
	 * no peer matched.
	 */
	private int pingCnt = 0;

	/**
	 * Absolute paths of the JPEG files found under DCIM, filled once in onCreate.
	 */
	private List<String> imgFileList;
	/**
	 * Bytes of the photo shown on the local button; it stays null until a photo loads and decodes.
	 */
	private byte[] currentLocalImage = null;
	/**
	 * Copy of the last non-null payload received; the remote button shows and re-sends it.
	 */
	private byte[] currentRemoteImage = null;
	private EventBus localBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		DEBUG("onCreate");
		DEBUG("setContentView");
        setContentView(R.layout.activity_networktest);
		DEBUG("find views");
		nodeIDText 	= (TextView) findViewById(R.id.nodeIDText);
		modeText 	= (TextView) findViewById(R.id.modeText);
		ssidText 	= (TextView) findViewById(R.id.ssidText);
		ipAddrText 	= (TextView) findViewById(R.id.ipAddrText);
		stateText 	= (TextView) findViewById(R.id.stateText);
		apSupportedText = (TextView) findViewById(R.id.apSupportedText);
		logText 	= (TextView) findViewById(R.id.logText);
		testToggleButton = (ToggleButton) findViewById(R.id.testToggleButton);
		lifeProgress = (ProgressBar) findViewById(R.id.lifeProgress);
		stateProgress = (ProgressBar) findViewById(R.id.stateProgress);
		peerSpinner = (Spinner) findViewById(R.id.peerSpinner);
		localImageButton = (ImageButton) findViewById(R.id.localImageButton);
		remoteImageButton = (ImageButton) findViewById(R.id.remoteImageButton);
		apSupportCheckBox = (CheckBox) findViewById(R.id.apSupportCheckBox);
		reconfigLockCheckBox = (CheckBox) findViewById(R.id.reconfigLockCheckBox);

		//init config
		config = new MP2PNetworkConfig(this);
		// These settings are stored and saved before MP2PNetwork is created.
		config.storeS(MP2PNetwork.NETWORK_LOCAL_NODE_NAME, Build.MODEL);
		config.storeS(MP2PWifiManager.WIFI_SSID_BASE, "mp2pnw");
		config.storeI(MP2PWifiManager.WIFI_NODE_LIFE_MIN, 60);
		config.save();
		//init network
		DEBUG("create MP2PNetwork");
		// The activity is passed twice, so the update* and show* overrides below receive its
		// status reports.
		network = new MP2PNetwork(this, this);
		localBus = new EventBus();
		localBus.register(this);
		// The bus is registered before it is attached, so its handlers are in place when events
		// begin.
		network.addEventBus(localBus);

		//show node ID
		DEBUG("show Node ID");
		Peer localPeer = network.getLocalPeer();
		String localID = localPeer.getPeerId();
		nodeIDText.setText(localID);

		
		//init widgets
		DEBUG("init widgets");
		modeText.setText("");
		ssidText.setText("");
		ipAddrText.setText("");
		stateText.setText("");
		logText.setText("");
		apSupportedText.setText("");
		
		// list featured images in the device
		imgFileList = new ArrayList<String>();
		getCurrentImgFileList();

		// update current local image
		for (int i=0; i<10; i++) {
			// Tries up to ten random files and stops at the first that reads and decodes; with no
			// images found, all ten fail and the button keeps its layout image.
			boolean rc = updateLocalImageButton();
			if (rc == true) {
				break;
			}
		}
		
		testToggleButton.setTextOff("OFF");
		testToggleButton.setTextOn("ON");
		stateProgress.setVisibility(View.INVISIBLE);

		// Set before the change listener is attached below, so it cannot start or stop the
		// network.
		testToggleButton.setChecked(false);
		
		// Bound to the thread running onCreate, so posted Runnables run on the UI thread.
		handler = new Handler();
		
		peerMenuMap = new HashMap<String, String>();
		peerMenuRevMap = new HashMap<String, String>();
		peerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		peerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		peerSpinner.setAdapter(peerAdapter);
		peerSpinner.setPrompt("No Peer");

		peerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
 
		    public void onItemSelected(android.widget.AdapterView<?> parent, 
		            View view, 
		            int position, 
		            long id) {
		        Spinner spinner = (Spinner) parent;
		        String selectedItem = (String) spinner.getSelectedItem();
		        // Turns the shown label back into a peer ID for sendImage.
		        targetPeerID = peerMenuRevMap.get(selectedItem);
		    }
		 
		public void onNothingSelected(AdapterView<?> parent) {
		}
 
		});

		testToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Calls start or stop, then spins with Thread.yield until isStarted reports the
                // new state, so the listener returns only after the change.
                if(isChecked) {
                	Log.d("MP2P","start service");
                	network.start();
                	while (network.isStarted() != true) {
                		Thread.yield();
                	}
                } else {
                	Log.d("MP2P","stop service");
                	network.stop();
                	while (network.isStarted() != false) {
                		Thread.yield();
                	}
                }
            }
        });

		localImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLocalImage();
			}
		});

		remoteImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendRemoteImage();
			}
		});

		// Enable AP 
		boolean apSupport = config.loadB(MP2PWifiManager.WIFI_AP_SUPPORT);
		// The box starts from the saved flag; updateAPEnabled can overwrite it later.
		if (apSupport == true) {
			apSupportCheckBox.setChecked(true);
		}
		apSupportCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click saves the new flag at once.
				config.storeB(MP2PWifiManager.WIFI_AP_SUPPORT, apSupportCheckBox.isChecked());
				config.save();
			}
		});

		reconfigLockCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked asks the network to stop reconfiguring; unchecked asks it to start
				// again.
				if (reconfigLockCheckBox.isChecked()) {
					//Lock reconfig
					network.suggestStopReconfiguration();
				} else {
					//UnLock reconfig
					network.suggestStartReconfiguration();
				}
			}
		});

		DEBUG("onCreate done");
		DEBUG("--------------------------------");
	}

	/**
	 * The network goes with the screen: it is stopped, and this screen's bus is detached from it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (network.isStarted()) {
			network.stop();
		}
		network.removeEventBus(localBus);
	}

	/**
	 * Returns null if the path is missing or is not a directory; otherwise returns bare file
	 * names, not full paths, which File.list can also return as null.
	 */
	private String[] getJpegFiles(String dirPath)
	{
		File dirFile = new File(dirPath);
		if (dirFile.exists() == false) {
			return null;
		}
		if (dirFile.isDirectory() == false) {
			return null;
		}
		String[] files = dirFile.list(new FilenameFilter()
		{
		    // Skips subdirectories and empty files, and accepts only .jpg, .JPG, .jpeg or .JPEG,
		    // so a mixed-case name like a.Jpg is left out.
		    public boolean accept(File dir, String name) {
				File tmpfile = new File(dir, name);
				if (tmpfile.isDirectory() == true) {
					return false;
				}
				if (tmpfile.length() == 0) {
					return false;
				}

		    	if (name.endsWith(".jpg") == true) {
		    		return true;
		    	}
				if (name.endsWith(".JPG") == true) {
		    		return true;
		    	}
		    	if (name.endsWith(".jpeg") == true) {
		    		return true;
		    	}
				if (name.endsWith(".JPEG") == true) {
		    		return true;
		    	}
		        return false;
		    }
		});
		return files;
	}
	
	/**
	 * Adds each match as dirPath + "/" + name; a missing directory or one with no matches adds
	 * nothing.
	 */
	public void appendImageInPath(String dirPath) {
		final String targetPath = dirPath;
		DEBUG("search " + targetPath);
		String[] imgFiles = getJpegFiles(targetPath);
		if (imgFiles == null) {
			return;
		}
		if (imgFiles.length <= 0) {
			return;
		}
		for (int i=0; i<imgFiles.length; i++) {
			String imgFilePath = targetPath + "/" + imgFiles[i];
			imgFileList.add(imgFilePath);
		}
	}

	/**
	 * Scans the DCIM root and its direct subfolders only; deeper folders are not searched.
	 */
	private void getCurrentImgFileList() {
		File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		DEBUG("DCIM dir: " + dcimFile.getAbsolutePath());
		if (dcimFile.exists() == false) {
			return;
		}
		if (dcimFile.isDirectory() == false) {
			return;
		}
		String dcimDirPath = dcimFile.getAbsolutePath();
		appendImageInPath(dcimDirPath);

		// list the subfolders
		String[] imgDirs = dcimFile.list(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        File tmpfile = new File(dir, name);
				DEBUG("name: " + name);
				if (tmpfile.isDirectory() == true) {
					return true;
				}
		        return false;
		    }
		});
		// File.list gives null on an I/O error, and nothing more is scanned then.
		if (imgDirs == null) {
			return;
		}
		DEBUG("imgDirs.length: " +imgDirs.length);
		for (int i=0; i<imgDirs.length; i++) {
				String dcimSubDirPath = dcimDirPath + "/" + imgDirs[i];
				appendImageInPath(dcimSubDirPath);
		}
	}

	private File getRandomPhotoFile() {
		if (imgFileList.size() == 0) {
			ERROR("no image in this device");
			return null;
		}
		// Math.random() is in [0,1), so the index is in [0, size); e.g. size 5 and 0.93 give 4.65,
		// truncated to 4.
		int randomIndex = (int)(Math.random() * imgFileList.size());
		String path = imgFileList.get(randomIndex);
		File randomImgFile = new File(path);
		return randomImgFile;
	}

	/**
	 * Scales both sides so the shorter one becomes 128 px; e.g. 256x192 gives a ratio of 128/192 ≈
	 * 0.667 and about 171x128.
	 */
	private Bitmap getPreview(Bitmap bitmapSrc) {
		int height = bitmapSrc.getHeight();
		int width = bitmapSrc.getWidth();

		final float ratio = 128.0f / Math.min(height, width);

		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		
		Bitmap bitmapPreview = Bitmap.createBitmap(bitmapSrc, 0, 0, width, height, matrix, true);
		return bitmapPreview;	
	}

	private Bitmap getPreviewFromByteArray(byte[] imgBuf) {
		DEBUG("log img from byte array");

		BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
	    // This first pass reads only the image bounds into bmfOptions and returns no bitmap.
	    bmfOptions.inJustDecodeBounds = true;
	    bmfOptions.inPurgeable = true;
		BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length, bmfOptions);

	    // Decodes at a quarter of each side, e.g. 1024x768 to 256x192, before getPreview scales it
	    // to 128 px.
	    bmfOptions.inSampleSize = 4;

	    bmfOptions.inJustDecodeBounds = false;
	    Bitmap bitmap = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length, bmfOptions);
		if (bitmap == null) {
			return null;
		}
	    bitmap = getPreview(bitmap);
	    return bitmap;
	}
	
	private byte[] getByteArrayFromFile(File imgFile) {
		// The buffer is sized to the file length, filled by a single read, and null is returned on
		// an open or read error, after logging it.
		int targetFileSize = (int)imgFile.length();
		byte[] imgBuf = new byte[targetFileSize];
		try {
			FileInputStream fis = new FileInputStream(imgFile);
			fis.read(imgBuf);
			fis.close();
		} catch (FileNotFoundException ex) {
			ERROR("File not found: " + ex);
			return null;
		} catch (IOException ex) {
			ERROR("File IO Exception: " + ex);
			return null;
		}
		return imgBuf;
	}

	/**
	 * Sends to the first peer in network.getPeers() whose ID equals targetPeerID; with no match,
	 * nothing is sent.
	 */
	private void sendImage(MP2PNetworkTestMessage testMsg) {
		List<Peer> peerList = network.getPeers();
		for (Peer peer: peerList) {
			String peerID = peer.getPeerId();
			if (peerID.equals(targetPeerID)) {
				network.sendToOne(peer, testMsg);
				break;
			}
		}
	}

	private boolean updateLocalImageButton() {
		//get image file
		File imgFile = getRandomPhotoFile();
		if (imgFile == null) {
			return false;
		}
		//get image bytes
		byte[] newImage = getByteArrayFromFile(imgFile);
		if (newImage == null) {
			return false;
		}
		//get preview bitmap
		Bitmap bitmapPreview = getPreviewFromByteArray(newImage);
		if (bitmapPreview == null) {
			return false;
		}
		currentLocalImage = newImage;
		localImageButton.setImageBitmap(bitmapPreview);
		return true;
	}

	private void sendLocalImage() {
		//prepare test message
		MP2PNetworkTestMessage testMsg = new MP2PNetworkTestMessage(pingCnt, "PING");
		// Sends the photo shown before the click, then shows a new one; if the new one fails to
		// load, the old one stays as the next payload.
		testMsg.dat = currentLocalImage;

		//send PING message
		sendImage(testMsg);

		pingCnt++;

		//update local image
		updateLocalImageButton();
	}
	
	private void sendRemoteImage() {
		//prepare test message
		MP2PNetworkTestMessage testMsg = new MP2PNetworkTestMessage(pingCnt, "PING");
		// Re-sends the last received image to the chosen peer; before anything arrives, dat is
		// null.
		testMsg.dat = currentRemoteImage;

		//send PING message
		sendImage(testMsg);

		pingCnt++;

		//NO update remote image
	}
	
	@Subscribe
	public void notifyReceived(MessageReceivedEvent event) {
		Peer sender = event.getSender();
		RawMessage msg = event.getMessage();
		String peerID = sender.getPeerId();
		// Expects every message on this bus to be an MP2PNetworkTestMessage; any other type throws
		// ClassCastException here.
		MP2PNetworkTestMessage testMsg = (MP2PNetworkTestMessage) msg;
		DEBUG("notifyReceived from: " + peerID);
		updatePeer("Receive message(" + testMsg.num + ") from " + peerID);

		if (testMsg.dat != null) {
			// A message with no payload keeps the earlier remote image, which is still redrawn
			// below.
			currentRemoteImage = testMsg.dat.clone();
		}
		if (currentRemoteImage != null) {
			updateRemoteImageButton();
		}
	}

	@Subscribe
	public void notifyNewPeer(NewPeerEvent event) {
		Peer peer = event.getPeer();
		String peerID = peer.getPeerId();
		DEBUG("notifyNewPeer: " + peerID);
		// A repeated event for a known ID adds nothing, so the spinner holds no duplicates.
		synchronized(peerMenuMap) {
			if (peerMenuMap.get(peerID) == null) {
				String menuItem = peerID;
				//add to MenuMap
				peerMenuMap.put(peerID, menuItem);
				peerMenuRevMap.put(menuItem, peerID);
				//update peers
				addPingPeer(peerMenuMap.get(peerID));
			}
		}
	}
	
	@Subscribe
	public void notifyLostPeer(LostPeerEvent event) {
		Peer peer = event.getPeer();
		String peerID = peer.getPeerId();
		DEBUG("notifyLostPeer: " + peerID);
		synchronized(peerMenuMap) {
			// An unknown ID is ignored; otherwise the spinner entry goes first, then both map
			// entries, with the label from peerMenuMap used as the key in peerMenuRevMap.
			String val = peerMenuMap.get(peerID);
			if (val == null) {
				//no definition;
			} else {
				//remove the peer from peer list
				removePingPeer(peerMenuMap.get(peerID));
				//remove from MenuMap
				peerMenuMap.remove(peerID);
				peerMenuRevMap.remove(val);
			}
		}
	}

	@Subscribe
	public void notifyNetworkIsStarted(NetworkStartedEvent event) {
		DEBUG("notifyNetworkIsStarted");
	}
	
	@Subscribe
	public void notifyNetworkIsStopped(NetworkStoppedEvent event) {
		DEBUG("notifyNetworkIsStopped");
		synchronized(peerMenuMap) {
			// Keys are copied first because entries are removed during the loop, and removing
			// while iterating keySet would throw ConcurrentModificationException.
			List<String> peerIDList = new ArrayList<String>(peerMenuMap.keySet());
			for (String peerID: peerIDList) {
				String val = peerMenuMap.get(peerID);
				if (val == null) {
					//no definition;
				} else {
					//remove the peer from peer list
					removePingPeer(peerMenuMap.get(peerID));
					//remove from MenuMap
					peerMenuMap.remove(peerID);
					peerMenuRevMap.remove(val);
				}
			}
		}
	}

	public void addPingPeer(final String menuItem) {
		// Called from bus handlers, so the adapter change is posted to the UI thread.
		handler.post(new Runnable() {
			public void run() {
				peerAdapter.add(menuItem);
			   	peerSpinner.setPrompt("Select Peer");
			}});
	}

	public void removePingPeer(final String menuItem) {
		handler.post(new Runnable() {
			public void run() {
				// Removes only the first matching label, then shows the "no peer" prompt once the
				// list is empty.
				for (int i=0; i<peerAdapter.getCount(); i++) {
					String item = peerAdapter.getItem(i);
					if (item.equals(menuItem)) {
						peerAdapter.remove(item);
						break;
					}
				}
				if (peerAdapter.getCount() == 0) {
				   	peerSpinner.setPrompt("no peer");
				}
			}});
	}

	@Override
	public void updateMode(final String mode) {
		handler.post(new Runnable() {
			public void run() {
				modeText.setText(mode);
			}});
	}

	@Override
	public void updateSSID(final String ssid) {
		handler.post(new Runnable() {
			public void run() {
				ssidText.setText(ssid);
			}});
	}

	@Override
	public void updateIPAddress(final String ipAddr) {
		handler.post(new Runnable() {
			public void run() {
				ipAddrText.setText(ipAddr);
			}});
	}

	@Override
	public void updateState(final String state) {
		handler.post(new Runnable() {
			public void run() {
				stateText.setText(state);
			}});
	}

	@Override
	public void updateLifeTime(final int cur, final int max, final int second) {
		handler.post(new Runnable() {
			public void run() {
				// The maximum is set before the progress values because ProgressBar clamps them to
				// its current maximum; e.g. with an old max of 100, setting 1800 first would leave
				// 100.
				lifeProgress.setMax(max);
				lifeProgress.setProgress(cur);
				lifeProgress.setSecondaryProgress(second);
			}});
	}

	@Override
	public void showStateProgress(final boolean visible) {
		handler.post(new Runnable() {
			public void run() {
				if (visible) {
					stateProgress.setVisibility(View.VISIBLE);
				} else {
					stateProgress.setVisibility(View.INVISIBLE);
				}
			}});
	}

	@Override
	public void updatePeer(final String peer) {
		handler.post(new Runnable() {
			public void run() {
				logText.setText(peer);
			}});
	}

	@Override
	public void updateAPEnabled(final boolean val) {
		handler.post(new Runnable() {
			public void run() {
				// The reported state replaces both the label and the checkbox, but this does not
				// write to config.
				if (val == true) {
					apSupportedText.setText("supported");
					apSupportCheckBox.setChecked(true);
				} else {
					apSupportedText.setText("unsupported");
					apSupportCheckBox.setChecked(false);
				}
			}});
	}

	public void updateRemoteImageButton() {
		handler.post(new Runnable() {
			public void run() {
				// Reads currentRemoteImage when the Runnable runs, so a payload that arrives
				// before then is the one drawn.
				Bitmap bitmapPreview = getPreviewFromByteArray(currentRemoteImage);
				remoteImageButton.setImageBitmap(bitmapPreview);
			}});
	}

	public void updateTestToggleButton(final String text) {
		handler.post(new Runnable() {
			public void run() {
				testToggleButton.setTextOn(text);
				// Setting checked fires the toggle's listener when its state changes, which calls
				// network.start() and waits for it.
				testToggleButton.setChecked(true);
			}});
	}

	private void DEBUG(String msg) {
		Log.d(TAG, msg);		
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);		
	}
	
}
