/*
 * Lets the user enter a display name, and stores any non-blank entry in the shared ShAirManager as
 * the creator name and gives it to the social controller as the nickname, then finishes with
 * RESULT_OK. onCreate fills the field from the manager's stored name on a fresh start, or from the
 * bundle that onSaveInstanceState wrote if the activity is being recreated. A blank entry opens an
 * alert instead and leaves the activity open. Back sets RESULT_CANCELED.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.ShAirManager;

public class NameSetActivity extends Activity {

	private final static String TAG = "NameSetActivity";
	
	private EditText editTextNameSet;
	private Button buttonNameSet;

	// so that editing text survives device rotation
	private static final String SAVED_TEXT = "saved_text";
	
	private View.OnClickListener onClickListenerNameSet = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "set button clicked");
			
			// Trimmed, so an entry of only spaces counts as empty, and "  abc " is stored as
			// "abc".
			String name = editTextNameSet.getText().toString().trim();	
			if (name.isEmpty()) {
				pleaseInputName();
			} else {
				ShAirManager manager = ShAirManager.getInstance();
				// The same trimmed name goes to two places: the manager's creator name, which
				// onCreate here and SettingsActivity read back, and the social controller's
				// nickname.
				manager.setCreatorName(name);
				manager.getSocialController().setNickName(name);
				
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_set);

		editTextNameSet = (EditText) findViewById(R.id.editTextNameSet);
		// The stored name is loaded only on a fresh start. After recreation the saved bundle is
		// used instead, so edits the user had not submitted are not overwritten.
		if (savedInstanceState == null) {
			ShAirManager manager = ShAirManager.getInstance();
			if (manager.isCreatorNameSet()) {
				editTextNameSet.setText(manager.getCreatorName());
			}						
		} else {
			editTextNameSet.setText(savedInstanceState.getString(SAVED_TEXT));
		}

		buttonNameSet = (Button) findViewById(R.id.buttonNameSet);
		buttonNameSet.setOnClickListener(onClickListenerNameSet);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the raw, untrimmed text; trimming happens only when the name is submitted.
		savedInstanceState.putString(SAVED_TEXT, editTextNameSet.getText().toString());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();		
	}
	
	/**
	 * Shown when the submitted name is blank. It can only be closed with OK, and the field keeps
	 * its text so the user can retry.
	 */
	private void pleaseInputName() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		 builder.setIcon(android.R.drawable.ic_dialog_alert);		 
		 builder.setMessage("Please enter your name.");
		 builder.setCancelable(false);	
		 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 dialog.cancel();
			 }
		 });
		 
		 builder.show();
	}
}
