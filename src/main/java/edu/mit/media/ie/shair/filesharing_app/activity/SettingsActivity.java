/*
 * Shows and changes the app's settings: ShAir network membership, the WiFi hotspot, the creator
 * name, and a reset that wipes the app's data. onCreate picks the portrait or landscape layout,
 * each with its own view ids, and wires the four controls. onResume then reloads their states from
 * the shared ShAirManager, so changes made in NameSetActivity show on return. Hotspot changes go
 * through a confirm dialog whose No reverts the toggle. Reset stops the service, deletes content
 * and middleware files, then kills the process.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.filesharing_app.ShAirService;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.control.ContentController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsActivity extends Activity {

	private final static String TAG = "SettingsActivity";
	private static final String MIDDLEWARE_DATA_FILE_PREFIX = ".shair-";
	
	private ToggleButton toggleButtonShAir;
	private ToggleButton toggleButtonAP;
	private EditText editTextCreatorName;
	private Button buttonReset;

	private View.OnClickListener onClickListenerToggleShAir = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "ShAir toggle button clicked");
			ShAirManager manager = ShAirManager.getInstance();
			
			// The toggle has already flipped when onClick runs, so isChecked is the new state:
			// checked means join. The on/off mark is stored with each start or stop so that
			// onResume can restore the toggle.
			if (toggleButtonShAir.isChecked()) {
				Toast.makeText(getApplicationContext(), "Joined the ShAir network", Toast.LENGTH_SHORT).show();
				manager.startNetwork();
				manager.markNetworkOnOff(true);
			} else {
				Toast.makeText(getApplicationContext(), "Left the ShAir network", Toast.LENGTH_SHORT).show();
				manager.stopNetwork();
				manager.markNetworkOnOff(false);
			}
		}
		
	};

	private View.OnClickListener onClickListenerToggleAP = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "AP toggle button clicked");
			// isChecked is the new state, but nothing changes unless the dialog's Yes is picked.
			if (toggleButtonAP.isChecked()) {
				alertEnableAP();
			} else {
				alertDisableAP();
			}
		}
		
	};

	private View.OnClickListener onClickListenerSetName = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "edit text clicked");
			// Clicking the name field opens NameSetActivity. The new name shows up here when
			// onResume runs on return.
			Intent intent = new Intent(SettingsActivity.this, NameSetActivity.class);
			startActivity(intent);
		}
		
	};

	private View.OnClickListener onClickListenerReset = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			Log.i(TAG, "reset button clicked");
			resetAll();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any orientation other than portrait, including undefined, uses settings_land and its
		// Land ids.
		int orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.settings);
			toggleButtonShAir = (ToggleButton) findViewById(R.id.toggleButtonShAir);
			toggleButtonAP = (ToggleButton) findViewById(R.id.toggleButtonAP);
			editTextCreatorName = (EditText) findViewById(R.id.editTextCreatorName);
			buttonReset = (Button) findViewById(R.id.buttonReset);
		} else {
			setContentView(R.layout.settings_land);
			toggleButtonShAir = (ToggleButton) findViewById(R.id.toggleButtonShAirLand);
			toggleButtonAP = (ToggleButton) findViewById(R.id.toggleButtonAPLand);
			editTextCreatorName = (EditText) findViewById(R.id.editTextCreatorNameLand);
			buttonReset = (Button) findViewById(R.id.buttonResetLand);			
		}

		toggleButtonShAir.setOnClickListener(onClickListenerToggleShAir);
		toggleButtonAP.setOnClickListener(onClickListenerToggleAP);
		editTextCreatorName.setOnClickListener(onClickListenerSetName);
		buttonReset.setOnClickListener(onClickListenerReset);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();		

		ShAirManager manager = ShAirManager.getInstance();
		
		// Set on every resume, not only in onCreate, so the toggles match the stored state after
		// returning from another screen.
		toggleButtonShAir.setChecked(manager.isNetworkMarkedOn());
		toggleButtonAP.setChecked(manager.isEnabledAP());
		if (manager.isCreatorNameSet()) {
			editTextCreatorName.setText(manager.getCreatorName());
		}
		
	}
	
	/**
	 * Asks for confirmation. On Yes the steps run in order: stop ShAirService, delete every
	 * content item, stop the network, remove the prefixed files, then finish and kill the process.
	 */
	private void resetAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		 builder.setTitle("Reset");		 
		 builder.setIcon(android.R.drawable.ic_dialog_alert);		 
		 builder.setMessage("Delete all the data from this app? The photos/videos will stay in the device.");
		 builder.setCancelable(false);	
		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 Log.i(TAG, "remove the data");

				 Intent intent = new Intent(SettingsActivity.this, ShAirService.class);
				 stopService(intent);
				 
				 ShAirManager shairManager = ShAirManager.getInstance();
				 
				 ContentController cc = shairManager.getContentController();
				 
				 ArrayList<ContentId> cids = (ArrayList<ContentId>) cc.getAllContent();
				 for (ContentId cid : cids) {
					 // A failed delete is logged and the loop goes on, so one bad item does not
					 // stop the rest of the reset.
					 try {
						cc.delete(cid);
					 } catch (IOException e) {
						 Log.e(TAG, "failed to delete content: " + e.toString());
						 e.printStackTrace();
					 }
				 }					 
				
				 shairManager.stopNetwork();
				 File extDir = getExternalFilesDir(null);
				 // external storage may be unavailable
				 File[] files = (extDir != null) ? extDir.listFiles() : null;
				 if (files != null) {
					 for (File file : files) {				 
						 // Only top-level files with the prefix are removed. Other files stay, and
						 // subdirectories are not searched.
						 if (file.getName().startsWith(MIDDLEWARE_DATA_FILE_PREFIX)) {
							 file.delete();
						 }
					 }
				 }
				 				 
				 finish();
				 android.os.Process.killProcess(android.os.Process.myPid());

			 }
		 });

		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {				 
				 dialog.cancel();
			 }
		 });

		 builder.show();
	}
	
	private void alertEnableAP() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		 builder.setTitle("Enabling WiFi hotspot");		 
		 builder.setIcon(android.R.drawable.ic_dialog_alert);		 
		 builder.setMessage("ShAir works better with more hotspot-enabled devices, "
		 		+ "but there is a chance that other apps happen to use your data plan via the ShAir network. "
		 		+ "Please answer yes only if you have an unliminted data plan. Enable hotspot?");
		 // Not cancelable, so the dialog must end in Yes or No and a back press cannot leave the
		 // toggle out of step with the hotspot.
		 builder.setCancelable(false);	
		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 Log.i(TAG, "enable AP");
				 ShAirManager.getInstance().enableAP();
			 }
		 });

		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 // Turns the toggle back off to match the hotspot, which stays off.
				 toggleButtonAP.setChecked(false);
				 dialog.cancel();
			 }
		 });

		 builder.show();
	}
	
	private void alertDisableAP() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		 builder.setTitle("Disabling WiFi hotspot");		 
		 builder.setIcon(android.R.drawable.ic_dialog_alert);		 
		 builder.setMessage("ShAir works better with more hotspot-enabled devices."
		 		+ " Please keep this on if you have an unliminted data plan. Disable anyway?");
		 builder.setCancelable(false);	
		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 Log.i(TAG, "disable AP");
				 ShAirManager.getInstance().disableAP();
			 }
		 });

		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 // Turns the toggle back on to match the hotspot, which stays on.
				 toggleButtonAP.setChecked(true);
				 dialog.cancel();
			 }
		 });

		 builder.show();
	}
}
