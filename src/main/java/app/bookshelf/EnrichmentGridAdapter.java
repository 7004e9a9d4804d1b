/*
 * Supplies thumbnail cells for one topic's content items to the grid view inside an expanded
 * chapter row. getView first stores the item for the position in the shared currentItem field,
 * then creates or reuses a GridItemView; its setup and bindItem both read that field, so it must
 * be set before they run. Each cell observes the item it shows and stops observing the previous
 * one when it is rebound. Thumbnails are loaded through the activity's loadImage.
 */
package app.bookshelf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.book.data.ContentItem;
import events.DataEvent;

import com.tordenex.overview.tabsScreens.GalleryActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;

public class EnrichmentGridAdapter extends BaseAdapter {

	private int layoutId;
	private String topicName;
	private ArrayList<ContentItem> items;
	private Boolean isSample;

	//------------------------------------------------------
	//  Initialization
	//------------------------------------------------------

	private GalleryActivity activity;

	public EnrichmentGridAdapter(GalleryActivity _activity, int _layoutId, ArrayList<ContentItem> _list, String _topicName, Boolean _isSample) {

		layoutId = _layoutId;
		activity = _activity;
		items 	 = _list;
		topicName = _topicName;
		isSample  = _isSample;

	}


	//------------------------------------------------------
	//  Adapter Implementational Methods
	//------------------------------------------------------


	public int getCount() {

		int count = 0;

		// A null item list counts as empty, so the grid shows no cells.
		if (items == null) {		
			count = 0;
		}
		else {
			count = items.size();
		}

		return count;
	}


	public Object getItem(int position) {
		return items.get(position);
	}


	public long getItemId(int position) {
		// Ids are plain positions.
		return position;
	}


	public View getView(int position, View v, ViewGroup parent) {
		View view = v != null ? v : null;
		String viewId;
		// currentItem is shared by all cells; it has to hold this position's item before initItem
		// and bindItem run, because both read it.
		currentItem = items.get(position);
		viewId = currentItem.getId();

		// Recycled views are cast to GridItemView, so the grid must only pass back views this
		// adapter created.
		GridItemView itemView = (GridItemView) view;
		if (view == null) {

			itemView = new GridItemView(activity, parent);			
			itemView.initItem();
		}
		else {
			// A recycled cell is always set up again, which moves its observer from the old item
			// to the new one.
			itemView.initItem();
		}

		bindItem(itemView); 
		view = itemView;
		
		
		return (View) view;
	}

	private Bitmap loadImage(String url, ImageView imgView) {

		// Delegates to the activity, which also receives the ImageView; the returned bitmap is set
		// straight onto the thumbnail.
		return activity.loadImage(url, imgView);
	}


	private void bindItem(GridItemView itemView) {

		itemView.thumbnail.setImageBitmap(loadImage(currentItem.getThumb(), itemView.thumbnail));

	}

	//------------------------------------------------------
	//  Implementation of GridItemView class
	//------------------------------------------------------

	private ContentItem currentItem = null;

	/**
	 * Cell view that inflates the adapter's layout into itself and observes the ContentItem it
	 * currently shows.
	 */
	class GridItemView extends RelativeLayout implements Observer {

		ImageView thumbnail;
		private ContentItem observedItem;


		//------------------------------------------------------
		//  Initialization
		//------------------------------------------------------

		public GridItemView(Context context, ViewGroup parent) {

			super(context);
			((Activity)context).getLayoutInflater().inflate(layoutId, this);
		}


		private void initItem() {
			setupView();
		}


		private void setupView() {
			// Removes this cell from the old item before observing the new one, so one cell never
			// listens to two items.
			if (observedItem != null) {
				observedItem.deleteObserver(this);
			}
			observedItem = currentItem;
			currentItem.addObserver(this);
			findViews();
			refreshDownloadState(); 
			// The tag holds the shown item's id.
			setTag(currentItem.getId());
		}


		private void findViews() {

			thumbnail = (ImageView) findViewById(R.id.img_book_enrichment);
		}


		@TargetApi(17)
		private void refreshDownloadState() {

			currentItem.getType();

		}

		//------------------------------------------------------
		//  Observable implementational methods
		//------------------------------------------------------

		public void update(Observable observable, Object data) {

			// Events arrive as DataEvent objects identified by a name string; names other than the
			// two download events fall through both branches.
			DataEvent dataEvent = (DataEvent)data;
			String eventName = dataEvent.name;

			if (eventName.equals("assetDownloadStatusChanged")) {

				Integer status = (Integer) dataEvent.data;
			}

			else if (eventName.equals("assetDownloadProgressChanged")) {

				Integer progress = (Integer) dataEvent.data;

			}
		}

	}
}
