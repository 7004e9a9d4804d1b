/*
 * Lists enrichment assets with one custom row view per asset. Each row observes its AssetItem and
 * redraws its icon and progress when the item reports a status or progress change. Taps on a row's
 * download icon or progress area become numbered onAction calls, which a subclass overrides to act
 * on them. The adapter-level currentItem is shared state: getView and bindView set it, and the
 * row's attach, bindViews, bindContent and refreshStatus read it, so it must point at the row's
 * asset before each of them runs.
 */
package app.bookshelf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.customviews.ProgressButton;

import app.book.data.AssetItem;
import events.DataEvent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;

public class EnrichmentListAdapter2 extends BaseAdapter {

	private Context context;
	ArrayList<AssetItem> items; 
	private int layoutId;
	private String title;
	/**
	 * Shared with the inner row class, which reads it while binding; it is reassigned on every
	 * getView and bindView call.
	 */
	AssetItem currentItem = null;

	public EnrichmentListAdapter2(Context context, int layout,
			ArrayList<AssetItem> items,String title) {
		this.layoutId = layout;
		this.context = context;
		this.items = items;
		this.title = title;
	}

	// Util
	private AssetItem findItemByTag(View view) {
		// return item that were bound to the tag
		for (int i = 0; i < items.size(); i++) {
			AssetItem item = items.get(i);
			if (view.getTag().equals(item.getId())) { return item; }
		}
		return null;
	}

	/**
	 * Maps a downloadable item's status to an action: 0 calls onAction(4), 3 calls onAction(5),
	 * and 1 calls cancelDownload, which sends onAction(6). Any other status, and any item that is
	 * not downloadable, does nothing.
	 */
	private void handleClick(AssetItem item) {
		int status = item.getDownloadStatus();
		if (item.isDownloadable()) {
			if (status == 0) {
				onAction(4, item);
			} else if (status == 3) {
				onAction(5, item);
			} else if (status == 1) {
				cancelDownload(item);
			}
		}
	}

	// View binding
	private void bindView(EnrichmentRowView rowView, int position) {
		currentItem = items.get(position);
		// show download button
		rowView.downloadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btnView) {
				AssetItem item = findItemByTag(btnView);
				if (item != null) {
					handleClick(item);
				}
			}

		});

		rowView.progressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View progressView) {
				final AssetItem item = findItemByTag(progressView);
				cancelDownload(item);
			}
		});

	}

	// Adapter methods
	@Override
	public int getCount() {
		if (items == null) { return 0; }
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row's tag is its asset id. If the tag matches the asset at this position, the row
		// keeps its observer and only its status is refreshed.
		EnrichmentRowView rowView = (EnrichmentRowView) convertView;
		currentItem = items.get(position);
		String tag = currentItem.getId();
		// initialize if empty or id not matched)
		if (rowView == null) {
			// no convert view. create new
			rowView = new EnrichmentRowView(context, parent);
			rowView.attach();
		} else if (tag.equals(rowView.getTag()) == false) {
			// reuse row view, but different asset
			currentItem = findItemByTag(rowView);
			rowView.detachObserver();
			// Points currentItem back at this position's asset before attach registers the row
			// with it.
			currentItem = items.get(position);
			rowView.attach();
		}
		// Runs after attach, which hides both controls, so the visibility that matches the item's
		// status wins.
		rowView.refreshStatus();

		// we will need to bind the row view, because a few events will need
		// access
		bindView(rowView, position);

		return rowView;
	}

	/**
	 * Inflates the adapter's row layout into itself and observes one AssetItem at a time, swapped
	 * through detachObserver and attach.
	 */
	class EnrichmentRowView extends RelativeLayout implements Observer {

		TextView sizeView, teacherOnlyView;
		ImageView downloadIcon, typeIcon;
		TextView nameView;
		ProgressButton progressButton;
		RelativeLayout progressLayout;
		TextView cancelLabel;

		public EnrichmentRowView(Context context, ViewGroup parent) {
			super(context);
			Activity activity = (Activity) context;
			LayoutInflater inflater = activity.getLayoutInflater();
			inflater.inflate(layoutId, this);

			detachObserver();
		}

		/**
		 * Sets the icon and which control is visible from the status: 3 shows the error icon, 0
		 * the download icon (both also reset progress to 0), 2 shows the progress area and hides
		 * the icon, and 1 shows the cancel icon. Other values leave the row unchanged, and a null
		 * status throws when it is unboxed.
		 */
		private void applyStatus(Integer status) {
			Integer icon = R.drawable.icon_download_dl;
			switch (status) {
			case 3:
				updateProgress(0);
				icon = R.drawable.icon_error;
				updateVisibility(View.VISIBLE, View.GONE, icon);
				break;
			case 0:
				updateProgress(0);
				icon = R.drawable.icon_download_dl;
				updateVisibility(View.VISIBLE, View.GONE, icon);
				break;
			case 2:
				icon = R.drawable.icon_download_dl;
				updateVisibility(View.GONE, View.VISIBLE, icon);
				break;
			case 1:
				icon = R.drawable.cancel_dl;
				updateVisibility(View.VISIBLE, View.GONE, icon);
				break;
			default:
				break;
			}
		}

		private void applyProgress(int progress) {
			updateProgress(progress);
		}

		/**
		 * Order matters: the observer is registered and the views looked up before content is
		 * filled, then both controls are hidden until refreshStatus runs.
		 */
		private void attach() {
			// re-register observer
			currentItem.addObserver(this);
			// lookup and cache views
			bindViews();
			bindContent();
			updateVisibility(View.GONE, View.GONE, 0);
			// should be done last
			setTag(currentItem.getId());
		}

		private void bindViews() {
			typeIcon = (ImageView) findViewById(R.id.img_book_enrichment);
			nameView = (TextView) findViewById(R.id.txt_enrichment_listcontent);
			downloadIcon = (ImageView) findViewById(R.id.img_enrichment_download);
			// This tag and the progress layout's tag are what findItemByTag matches on a click.
			downloadIcon.setTag(currentItem.getId()); // easier to find by
														// object
			progressButton = (ProgressButton) findViewById(R.id.progressBarEnrichment);
			progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
			progressLayout.setTag(currentItem.getId());

			cancelLabel = (TextView) findViewById(R.id.txtProgressCancel);
			sizeView = (TextView) findViewById(R.id.txt_download_size);

			teacherOnlyView = (TextView) findViewById(R.id.txt_teacher_only);
		}

		/**
		 * Items that are not downloadable hide both controls and give the hidden download icon the
		 * no_play_icon image.
		 */
		private void refreshStatus() {
			if (currentItem.isDownloadable()) {
				applyStatus(currentItem.getDownloadStatus());
			} else {
				Integer visibility = View.GONE;
				Integer icon = R.drawable.no_play_icon;
				updateVisibility(visibility, visibility, icon);
			}
		}

		/**
		 * Chooses the icon by exact, case-sensitive type. "html" depends on whether the item is
		 * downloadable, and any unlisted type gets on_icon. A null type throws.
		 */
		private void setTypeIcon(String assetType, boolean isDownload) {
			if (assetType.equals("image")) {
				typeIcon.setImageResource(R.drawable.icon_e_files_image);
			} else if (assetType.equals("audio")) {
				typeIcon.setImageResource(R.drawable.audio_icon);
			} else if (assetType.equals("video")) {
				typeIcon.setImageResource(R.drawable.icon_e_files_vidyo);
			} else if (assetType.equals("tip")) {
				typeIcon.setImageResource(R.drawable.icon_e_tips);
			} else if (assetType.equals("gallery")) {
				typeIcon.setImageResource(R.drawable.gallery_image);
			} else if (assetType.equals("quiz")) {
				typeIcon.setImageResource(R.drawable.icon_quiz_module_item);
			}

			else if (assetType.equals("html") && isDownload) {
				typeIcon.setImageResource(R.drawable.html_icon);
			}

			else if (assetType.equals("html") && !isDownload) {
				typeIcon.setImageResource(R.drawable.no_html_icon);
			}

			else if (assetType.equals("file")) {
				typeIcon.setImageResource(R.drawable.download_icon);
			} else if (assetType.equals("doc")) {
				typeIcon.setImageResource(R.drawable.doc_icon);
			} else if (assetType.equals("pdf")) {
				typeIcon.setImageResource(R.drawable.download_icon_pdf);
			} else if (assetType.equals("spreadsheet")) {
				typeIcon.setImageResource(R.drawable.downloadable_icon);
			} else if (assetType.equals("compressed")) {
				typeIcon.setImageResource(R.drawable.tar_icon);
			} else if (assetType.equals("text")) {
				typeIcon.setImageResource(R.drawable.content_text);
			} else if (assetType.equals("integralresource")) {
				typeIcon.setImageResource(R.drawable.no_icon);

			} else if (assetType.equals("casioresource")) {
				typeIcon.setImageResource(R.drawable.casio_bi_emulator);
			} else {
				typeIcon.setImageResource(R.drawable.on_icon);
			}
		}

		/**
		 * Posts the change with runOnUiThread, which runs it at once when already on the UI
		 * thread, so observer callbacks from other threads can call it. The progress button
		 * follows the progress layout's visibility, and each visibility is changed only when it
		 * differs.
		 */
		private void updateVisibility(final Integer downloadVisibility,
				final Integer progressVisibility, final int iconResource) {
			Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					downloadIcon.setImageResource(iconResource);
					if (progressLayout.getVisibility() != progressVisibility) {
						progressLayout.setVisibility(progressVisibility);
						progressButton.setVisibility(progressVisibility);
					}
					if (downloadIcon.getVisibility() != downloadVisibility) {
						downloadIcon.setVisibility(downloadVisibility);
					}
				}
			});

		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private void bindContent() {
			final String assetType = currentItem.getType();
			final String assetTitle = currentItem.getTitle();

			nameView.setText(assetTitle);
			
			setTypeIcon(assetType, currentItem.isDownloadable());
			
			// An empty title, as EnrichmentExpandableAdapter2 passes, sets the icon's left padding
			// to zero and keeps its other padding.
			if (title.equals("")) {
					typeIcon.setPadding(0, typeIcon.getPaddingTop(), typeIcon.getPaddingRight(), typeIcon.getPaddingBottom());
			}

			teacherOnlyView.setVisibility(View.GONE);
			sizeView.setVisibility(View.GONE);

		}

		/**
		 * Progress is applied only while the progress button is visible. Otherwise the value is
		 * dropped.
		 */
		private void updateProgress(final Integer progress) {
			Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressButton.getVisibility() == View.VISIBLE) {
						progressButton.setProgress(progress);
					}

				}
			});

		}

		public void detachObserver() {
			if (currentItem != null) {
				currentItem.deleteObserver(this);
			}

		}

		@Override
		public void update(Observable model, Object info) {

			DataEvent event = (DataEvent) info;
			String type = event.name;

			if (type.equals("assetDownloadStatusChanged")) {
				applyStatus((Integer) event.data);
			} else if (type.equals("assetDownloadProgressChanged")) {
				applyProgress((Integer) event.data);
			}

		}

	}

	/**
	 * Does nothing by default. handleClick and cancelDownload send codes 4, 5 and 6 here.
	 */
	public void onAction(int action, AssetItem item) {
		// custom adapter event, to be overridden
	}
	
	public void cancelDownload(AssetItem item) {
		onAction(6, item);
	}
}
