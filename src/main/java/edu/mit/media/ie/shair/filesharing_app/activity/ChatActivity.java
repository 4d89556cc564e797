/*
 * Shows the peers found by PeerUpdater as a list and sends the typed chat text to whichever peer
 * is tapped. The last incoming message is shown in a text box. Peer polling and event listening
 * run only between onResume and onPause. Peer lists arrive off the UI thread and are swapped in on
 * the UI thread together with the adapter rebuild.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.filesharing_app.thread.PeerUpdater;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;

import java.util.ArrayList;

public class ChatActivity extends Activity implements PeerUpdater.OnPeerUpdated {

	private static final String TAG = "ChatActivity";
	
	private ShAirManager shairManager;
	private EditText textViewIncoming;
	private EditText editTextOutgoing;
	private ListView listViewPeers;
	/**
	 * Latest list from PeerUpdater, null until the first update; row positions index straight into
	 * it.
	 */
	private ArrayList<Peer> peers;
	private PeerUpdater mPeerUpdater;

	/**
	 * A tap sends "creatorName: text" to that row's peer, then clears the input box.
	 */
	private AdapterView.OnItemClickListener onItemClickListenerPeerList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			Log.i(TAG, "list item clicked at " + position);
			// the "No peer found" placeholder has no peer behind it
			if (peers == null || position >= peers.size()) {
				return;
			}
			String text = shairManager.getCreatorName() + ": " + editTextOutgoing.getText().toString();
			SocialController sc = shairManager.getSocialController();
			Peer peer = peers.get(position);
			sc.sendChatMessage(peer, text);
			editTextOutgoing.setText("");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		
		// initialize components
		shairManager = ShAirManager.getInstance();
		textViewIncoming = (EditText) findViewById(R.id.textViewChatIncoming);
		editTextOutgoing = (EditText) findViewById(R.id.editTextChatOutgoing);
		listViewPeers = (ListView) findViewById(R.id.listViewChatPeers);
		listViewPeers.setOnItemClickListener(onItemClickListenerPeerList);
		// Created once per activity instance; it is started and stopped with resume and pause.
		mPeerUpdater = new PeerUpdater();
		mPeerUpdater.setOnPeerUpdated(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Polling and event registration both begin here; onPause undoes both, so no callbacks
		// arrive while the activity is in the background.
		mPeerUpdater.start();
		ShAirManager shairManager = ShAirManager.getInstance();
		shairManager.addEventListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mPeerUpdater.stop();
		ShAirManager shairManager = ShAirManager.getInstance();
		shairManager.removeEventListener(this);
	}

	@Override
	public void peerUpdated(final ArrayList<Peer> peers) {
		Log.i(TAG, "peerUpdated()");
		// Called off the UI thread, so the list is stored and the adapter is rebuilt together on
		// the UI thread; a tap then always reads the list that the rows show.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatActivity.this.peers = peers;
				updateAdapter();
			}
		});
	}
	
	@Subscribe
	public void notifyChatMessageReceived(final ChatMessageEvent e) {
		Log.i(TAG, "notifyChatMessageReceived()");
		// Bus handlers may run off the UI thread, so the view is updated through runOnUiThread.
		// The text is replaced, not appended, so only the newest message is shown.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textViewIncoming.setText(e.getText());				
			}
		});
	}
	
	private void updateAdapter() {
		// Names are built in the same order as peers, so row i is peers.get(i). With no peers, one
		// placeholder row is shown at position 0, and the click listener ignores it because 0 >=
		// size 0.
		int size = (peers == null) ? 0 : peers.size();
		String[] names;
		if (size == 0) {
			names = new String[] { "No peer found" };
		} else {
			names = new String[size]; 
			SocialController sc = shairManager.getSocialController();
			for (int i = 0; i < size; i++) {
				Peer peer = peers.get(i);
				String name = sc.getNickName(peer);
				// A missing nickname is shown as the literal text "null".
				if (name == null) {
					name = "null";
				}
				names[i] = name;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listViewPeers.setAdapter(adapter);
	}
}
