/*
 * Supplies rows for one topic's content items to the list view inside an expanded chapter row,
 * showing a title, a type icon, the file size, an indent and a download status icon or progress
 * control. getView sets the shared currentItem, reuses a ListItemView as is when its tag matches
 * the item id, and otherwise rebuilds it and moves its observer to the new item. Rows then follow
 * their item through Observer callbacks, where status and progress events update the status icon
 * and progress button on the UI thread. In sample chapters, clicks on the status icon or progress
 * area are resolved by tag and turned into numeric action codes for onItemAction, which subclasses
 * override.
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
import android.widget.TextView;

import app.book.data.ContentItem;
import app.book.reader.AppUtils;
import events.DataEvent;

import com.taldatra.customviews.ProgressButton;
import com.tordenex.overview.tabsScreens.GalleryActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;

public class EnrichmentListAdapter extends BaseAdapter {

	private int layoutId;
	private String topicName;
	ArrayList<ContentItem> items;
	private Boolean isSample;
	

	//------------------------------------------------------
	//  Initialization
	//------------------------------------------------------
	
	private GalleryActivity activity;
	
	public EnrichmentListAdapter(GalleryActivity _activity, int _layoutId, ArrayList<ContentItem> _list, String _topicName,  Boolean _isSample) {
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
		
		// A null item list counts as empty, so the list shows no rows.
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
		return position;
	}


	public View getView(int position, View v, ViewGroup parent) {
		View view = v != null ? v : null;
		String viewId;
		// currentItem must hold this position's item before initItem or bindThumbnail, which read
		// it.
		currentItem = items.get(position);
		viewId = currentItem.getId();

		ListItemView itemView = (ListItemView) view;
		if (view == null) {
			itemView = new ListItemView(activity, parent);
			itemView.initItem();
		}
		else {
			// A recycled row is rebuilt only when its tag, the id of the item it last showed,
			// differs; on a match, setup is skipped and the existing observer and child bindings
			// are kept.
			if (!viewId.equals(itemView.getTag())) {
				itemView.detachObserver();
				itemView.initItem();
			}
		}

		// Status is applied on every call, including for matched recycled rows whose setup was
		// skipped.
		itemView.refreshDownloadState();
		
		bindItem(itemView, position);
		bindThumbnail(itemView);
		view = itemView;
		return view;
	}


	//------------------------------------------------------
	//  Item click preprocessing
	//------------------------------------------------------


	private ContentItem findItemByTag(View view) {
		// Linear search that compares the view's tag with each item id and returns null when none
		// matches; the view needs a tag, or getTag().equals throws.
		ContentItem item = null;

		for (int i = 0 ; i < items.size() ; i++) {
			ContentItem el = items.get(i);
			if (view.getTag().equals(el.getId())) {
				item = el;
				break;
			}
		}

		return item;
	}


	// Maps the item's download status to an action code
	private void handleItemClick(ContentItem item) {
		// Status 0 sends action 4, status 3 sends action 5, and status 1 goes through
		// onDownloadRequested as action 6; status 2, other values and non-downloadable items do
		// nothing.
		int action = item.getDownloadStatus();

		if (item.isDownloadable()) {
			if (action == 0) {
				onItemAction(4, item);
			}
			else if (action == 3) {
				onItemAction(5, item);
			}
			else if (action == 1) {
				onDownloadRequested(item);
			}
		}
	}

	private Bitmap loadImage(String url, ImageView imgView) {
		
		return activity.loadImage(url, imgView);
	}

	private void bindItem(ListItemView itemView, int position) {

		// Sets currentItem again so bindThumbnail, called right after, reads this position's item.
		currentItem = items.get(position);

		// The listeners do not capture the item; they find it from the clicked view's tag, so the
		// tags set in findViews have to match the shown item.
		if(isSample){
			View.OnClickListener statusClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentItem item = findItemByTag(v);
					handleItemClick(item);
				}
			};
			itemView.statusIcon.setOnClickListener(statusClickListener);

			View.OnClickListener pauseButtonClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentItem item = findItemByTag(v);
					onDownloadRequested(item);
				}
			};
			// Tapping the progress area always requests a download, whatever the status, and
			// reaches onItemAction with 6.
			itemView.progressLayout.setOnClickListener(pauseButtonClickListener);
		}

	}


	/**
	 * No-op hook; EnrichmentChapterAdapter overrides it to forward actions to SearchCallbacks.
	 */
	public void onItemAction(int action, ContentItem item) {}

	private void bindThumbnail(ListItemView itemView) {

		itemView.thumbnail.setImageBitmap(loadImage(currentItem.getThumb(), itemView.thumbnail));
	}
	
	public void onDownloadRequested(ContentItem item) {
		onItemAction(6, item);
	}

	//------------------------------------------------------
	//  Implementation of ListItemView class
	//------------------------------------------------------

	ContentItem currentItem = null;

	/**
	 * Row view that inflates the adapter's layout into itself, caches its child views and observes
	 * one ContentItem at a time.
	 */
	class ListItemView extends RelativeLayout implements Observer {		

		ImageView thumbnail;
		TextView titleText;
		ImageView statusIcon;
		TextView cancelText;
		TextView sizeText;		
		ProgressButton progressButton;
		RelativeLayout progressLayout;
		ContentItem observedItem;
		/**
		 * -1 means no value yet; applyIndent records the thumbnail's first left padding here, so
		 * each later bind adds the level padding to the same base instead of stacking it.
		 */
		int baseLeftPadding = -1;
		
		//------------------------------------------------------
		//  Initialization
		//------------------------------------------------------
		
		public ListItemView(Context context, ViewGroup parent) {
			super(context);
			((Activity)context).getLayoutInflater().inflate(layoutId, this);
			// observedItem is still null in a new row, so this call does nothing here.
			detachObserver();
		}


		private void initItem() {

			setupView();
		}

		
		private void setupView() {
			// Starts observing the new item; callers must detach the old observer first, as
			// getView does for recycled rows.
			currentItem.addObserver(this);
			observedItem = currentItem;
			findViews();
			bindData();

			// Hides both the status icon and the progress area, with icon 0, until
			// refreshDownloadState applies the real status.
			this.setVisibilities(View.GONE, View.GONE, 0);
			this.setTag(currentItem.getId());
		}


		private void findViews() {

			thumbnail  = (ImageView) findViewById(R.id.img_book_enrichment);
			titleText  = (TextView) findViewById(R.id.txt_enrichment_listcontent);
			statusIcon = (ImageView) findViewById(R.id.img_enrichment_download);
			// The status icon and progress layout carry the item id as their tag so the click
			// listeners can find the item.
			statusIcon.setTag(currentItem.getId());
			progressButton = (ProgressButton) findViewById(R.id.progressBarEnrichment);
			progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
			progressLayout.setTag(currentItem.getId());
			cancelText = (TextView) findViewById(R.id.txtProgressCancel);
			sizeText = (TextView) findViewById(R.id.txt_download_size);
		}



		public void detachObserver() {

			if (observedItem != null)
				observedItem.deleteObserver(this);
		}
		
		private void refreshDownloadState() {

			// Non-downloadable items show the online icon with the status icon and progress area
			// hidden.
			if (currentItem.isDownloadable()) {
				applyStatus(currentItem.getDownloadStatus());
			}
			else {
				setVisibilities(View.GONE, View.GONE, R.drawable.enrichment_status_online);
			}
		}

				
		//------------------------------------------------------
		//  View state management
		//------------------------------------------------------
		
		
		private void applyStatus(int status) {

			// Status 0 and 3 reset progress and show the download or downloaded icon, 1 shows the
			// queued icon, and 2 hides the icon and shows the progress area; any other value
			// changes nothing.
			switch (status) {
			
			case 0:
				setProgress(0);
				setVisibilities(View.VISIBLE, View.GONE, R.drawable.enrichment_status_download);
				break;
				
			case 1:
				setVisibilities(View.VISIBLE, View.GONE, R.drawable.enrichment_status_queued);
				break;
				
			case 2:
				setVisibilities(View.GONE, View.VISIBLE, R.drawable.enrichment_status_download);
				break;
				
			case 3:
				setProgress(0);
				setVisibilities(View.VISIBLE, View.GONE, R.drawable.enrichment_status_downloaded);
				break;
			}
		}
		
		
		private void applyProgress(int progress) {
			setProgress(progress);
		}
		
		
		private void setIconForType(String type, boolean downloadable) {
			if (type.equals("audio")) {
					thumbnail.setImageResource(R.drawable.content_audio);
			} else if (type.equals("video")) {
				thumbnail.setImageResource(R.drawable.content_video);
			} else if (type.equals("tip")) {
				thumbnail.setImageResource(R.drawable.content_tip);

			} else if (type.equals("quiz")) {
				thumbnail.setImageResource(R.drawable.content_quiz);
			} else if (type.equals("gallery")) {
				thumbnail.setImageResource(R.drawable.content_gallery);

			} else if (type.equals("html") && downloadable) {
				thumbnail.setImageResource(R.drawable.content_html_package);

			} else if (type.equals("html") && !downloadable) {
				thumbnail.setImageResource(R.drawable.content_html_weblink);

			} else if (type.equals("file")) {
				thumbnail.setImageResource(R.drawable.content_file);

			} else if (type.equals("doc")) {
				thumbnail.setImageResource(R.drawable.content_doc);

			} else if (type.equals("pdf")) {
				thumbnail.setImageResource(R.drawable.content_pdf);
			} else if (type.equals("spreadsheet")) {
				thumbnail.setImageResource(R.drawable.content_spreadsheet);
			}else if (type.equals("compressed")) {
				thumbnail.setImageResource(R.drawable.content_zip);
			}else if (type.equals("text")) {
				thumbnail.setImageResource(R.drawable.content_text);
			}else if (type.equals("integralresource")) {
				thumbnail.setImageResource(R.drawable.content_integral);
			}else if (type.equals("casioresource")) {
				thumbnail.setImageResource(R.drawable.content_casio);
			} else {
				thumbnail.setImageResource(R.drawable.content_generic);
			}
		}


		/**
		 * Arguments are View visibility constants. The update is posted through runOnUiThread, so
		 * observer callbacks can call this from any thread. The != tests compare boxed Integers by
		 * reference, which acts as a value test for these small constants because autoboxing
		 * reuses cached instances in that range.
		 */
		private void setVisibilities(final Integer status, final Integer pauseMode, final int icon) {

			activity.runOnUiThread(new Runnable() {
				public void run() {

					statusIcon.setImageResource(icon);

					Integer progressVisibility = progressLayout.getVisibility();
					Integer statusVisibility = statusIcon.getVisibility();

					if(progressVisibility != pauseMode) {
						progressLayout.setVisibility(pauseMode);
						progressButton.setVisibility(pauseMode);
					}
					
					if(statusVisibility != status) {
						statusIcon.setVisibility(status);
					}
				}
			}); 

		}
		
		@TargetApi(17)
		private void bindData() {
			
			String type  = currentItem.getType();
			String title = currentItem.getTitle();
			int level = currentItem.getLevel();
			int  fileSize = currentItem.getFileSize();
			String appearance = currentItem.getAppearance();


			titleText.setText(title);
				
			// html items whose appearance is integralresource or casioresource get that special
			// icon instead of an html one.
			if(type.equals("html")){

				if(appearance.equals("integralresource")){
					type = "integralresource";
				}else if( appearance.equals("casioresource")){
					type = "casioresource";
				}
			}
			setIconForType(type, currentItem.isDownloadable() );		
			
			
			// Rows in a topic with an empty name lose the thumbnail's left padding.
			if(topicName.equals("")){
				thumbnail.setPadding(0, thumbnail.getPaddingTop(), thumbnail.getPaddingRight(), thumbnail.getPaddingBottom());
			}
			
			// Zero or a negative size hides the size label; otherwise AppUtils formats the size
			// for display.
			if(fileSize <= 0){
				sizeText.setVisibility(View.GONE);
			}else{
				AppUtils appUtils = AppUtils.getInstance();
				String formatedSize = appUtils.formatFileSize(fileSize, activity);
				sizeText.setText("" + formatedSize);
				sizeText.setVisibility(View.VISIBLE);
			}
			
			applyIndent(level);

		}
		
		
		private void applyIndent(int level) {

			// Any level above 0 gets the same single step, and level 0 or below leaves the padding
			// as is; for example, a base of 16 px and a 24 px step gives 40 px left, with top,
			// right and bottom set to 0.
			if (level > 0) {

				if (baseLeftPadding < 0) {
					baseLeftPadding = thumbnail.getPaddingLeft();
				}
				int oldLeftPadding = baseLeftPadding;
				int padding = this.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentLevel);
				int paddingLeft = oldLeftPadding + padding;
				thumbnail.setPadding(paddingLeft, 0, 0, 0);
			}
		}
		
		
		private void setProgress(final Integer progress) {
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Progress is applied only while the button is visible. In applyStatus this
					// runnable is posted before the visibility change, so it runs while a button
					// shown for status 2 is still visible.
					if(progressButton .getVisibility() == View.VISIBLE) {
						progressButton.setProgress(progress); 
					}
				}
			});

		}

		
		//------------------------------------------------------
		//  Observable implementational methods
		//------------------------------------------------------
		
		public void update(Observable observable, Object data) {
			
			DataEvent dataEvent = (DataEvent)data;
			String eventName = dataEvent.name;
			
			if (eventName.equals("assetDownloadStatusChanged")) {

				// Payloads are cast to Integer; status values use the same codes as applyStatus.
				applyStatus((Integer) dataEvent.data);
			}

			else if (eventName.equals("assetDownloadProgressChanged")) {

				applyProgress((Integer) dataEvent.data);
			}
		}

	}
}
