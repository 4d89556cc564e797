/*
 * Binds a list of ContentIds to rows showing each item's creator, creation time, comment,
 * thumbnail, video marker and read/download state. For each row, getView reads the item's
 * ContentHeader through ContentUtil and derives every shown value from it. Rows are recycled, so
 * each property is set in both branches. If the header cannot be read, the texts and thumbnail are
 * cleared, while the background, typefaces, progress bar and video icon keep what the recycled row
 * had.
 */
package edu.mit.media.ie.shair.filesharing_app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.object.Thumbnail;
import edu.mit.media.ie.shair.filesharing_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;

import java.io.IOException;
import java.util.ArrayList;

public class ContentListAdapter extends BaseAdapter {

	private static LayoutInflater inflater = null;
	private ArrayList<ContentId> cids;

	private static final String TAG = "ContentListAdapter";

	public ContentListAdapter(Activity activity, ArrayList<ContentId> cids) {
		this.cids = cids;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return cids.size();
	}
	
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
			vi = inflater.inflate(R.layout.content_list_row, null);
		}		
		if (cids != null) {
			ContentId cid = cids.get(position);
			TextView textViewTitle = (TextView) vi.findViewById(R.id.textViewContentListTitle);
			TextView textViewTime = (TextView) vi.findViewById(R.id.textViewContentListTime);
			TextView textViewComment = (TextView) vi.findViewById(R.id.textViewContentListComment);
			ImageView imageViewThumbnail = (ImageView) vi.findViewById(R.id.imageViewContentListThumbnail);
			ImageView imageViewVideoIcon = (ImageView) vi.findViewById(R.id.imageViewContentListVideoIcon);
			ProgressBar progressBarDownload = (ProgressBar) vi.findViewById(R.id.progressBarContentListDownload);

			try {
				ContentHeader contentHeader = ContentUtil.getContentHeader(cid);		
				// Read items get the dark selector, normal type and no progress bar. Unread items
				// are bold and show the bar.
				if (ContentUtil.isContentRead(contentHeader)) {
					vi.setBackgroundResource(R.drawable.list_selector_dark);
					textViewTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					textViewComment.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					progressBarDownload.setVisibility(View.INVISIBLE);
				} else {
					vi.setBackgroundResource(R.drawable.list_selector);
					textViewTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					textViewComment.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					progressBarDownload.setVisibility(View.VISIBLE);
					// Complete but unread: both progress values are 100. Still downloading:
					// primary stays 0 and the secondary takes getPercentangeDownloaded's value, so
					// 40 gives a secondary fill of 40 with no primary fill.
					if (ContentUtil.isContentComplete(contentHeader)) {
						progressBarDownload.setProgress(100);
						progressBarDownload.setSecondaryProgress(100);
					} else {
						progressBarDownload.setProgress(0);
						progressBarDownload.setSecondaryProgress(ContentUtil.getPercentangeDownloaded(contentHeader));
					}
				}

				// The title line shows the creator's name.
				textViewTitle.setText(ContentUtil.getCreatorName(contentHeader));		
				textViewTime.setText(ContentUtil.getCreationTime(contentHeader));
				String comment = ContentUtil.getCreatorComment(contentHeader); 
				// A non-empty comment gets a "- " prefix, so "nice" shows as "- nice". An empty
				// one sets "" so a recycled row's old text does not linger.
				if (!comment.isEmpty()) {
					textViewComment.setText("- "+comment);
				} else {
					textViewComment.setText("");
				}
				String contentType = ContentUtil.getContentType(contentHeader);
				// A recycled row's image is cleared; a photo or video with a thumbnail sets its own.
				imageViewThumbnail.setImageDrawable(null);
				if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_PHOTO) || contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_VIDEO)) {
					Thumbnail thumb = ContentUtil.getThumbnail(contentHeader);
					if (thumb != null) {
						byte[] bytes = thumb.getBytes();
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						imageViewThumbnail.setImageBitmap(bitmap);
					}
				}
				// Set both ways on every row, because a recycled row keeps its last visibility.
				if (contentType.equals(ContentUtil.PROPERTY_CONTENT_TYPE_VIDEO)) {
					imageViewVideoIcon.setVisibility(View.VISIBLE);					
				} else {
					imageViewVideoIcon.setVisibility(View.GONE);
				}
			} catch (IOException e) {
				Log.e(TAG, "failed to get content header");
				// Clear what a recycled row showed of an earlier item.
				textViewTitle.setText("");
				textViewTime.setText("");
				textViewComment.setText("");
				imageViewThumbnail.setImageDrawable(null);
			}
		}
		return vi;
	}	
}
