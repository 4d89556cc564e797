/*
 * Binds an array of Comment objects to list rows, one row per array slot, numbered by slot index.
 * getView reuses convertView when one is given and inflates comment_list_row otherwise. It sets
 * every field on each call, including visibility, because a reused row still holds the previous
 * item's values.
 */
package edu.mit.media.ie.shair.filesharing_app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.object.Comment;
import edu.mit.media.ie.shair.filesharing_app.utility.TimeUtil;

public class CommentListAdapter extends BaseAdapter {

	private static LayoutInflater inflater = null;
	private Comment[] comments;

	private static final String TAG = "CommentListAdapter";
	
	public CommentListAdapter(Activity activity, Comment[] comments) {
		this.comments = comments;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return comments.length;
	}
	
	/**
	 * Returns the position itself as an Integer, not the Comment at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getView()");
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.comment_list_row, null);
		}		
		if (comments != null) {
			Comment c = comments[position];
			TextView textViewOrder = (TextView) vi.findViewById(R.id.textViewCommentListOrder);
			TextView textViewName = (TextView) vi.findViewById(R.id.textViewCommentListName);
			TextView textViewTime = (TextView) vi.findViewById(R.id.textViewCommentListTime);
			TextView textViewComment = (TextView) vi.findViewById(R.id.textViewCommentListComment);
			// The order shown is the zero-based position, so the first row shows 0.
			textViewOrder.setText(position+"");
			// A ranked peer whose comment has not arrived yet has a null slot: its row shows only
			// the order.
			textViewName.setText(c == null ? "" : c.name);
			textViewTime.setText(c == null ? "" : TimeUtil.format(c.time));
			// GONE hides the comment view and takes up no space. The else branch sets VISIBLE
			// again because a recycled row may have been hidden.
			if (c == null || c.comment.isEmpty()) {
				textViewComment.setVisibility(View.GONE);
			} else {
				textViewComment.setVisibility(View.VISIBLE);
				textViewComment.setText(c.comment);						
			}
		}
		return vi;
	}	
	
}
