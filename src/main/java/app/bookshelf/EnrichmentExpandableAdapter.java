/*
 * Drives an expandable list in which each group is a chapter map and each child is a topic map
 * whose "list_quiz" entries appear in a nested ListView backed by QuizListAdapter. Group and child
 * rows both read the chapter's own "isSample" flag, which dims the chapter title or disables the
 * nested list. A tap on a nested entry is handled only when the constructor flag is also true. It
 * then goes to openReport with the entry's JSON for "HDLReports" entries, or to openWidget with
 * the entry's URL and spine id.
 */
package app.bookshelf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.book.reader.AppUtils;
import app.book.data.ChapterEntry;
import app.book.reader.NetworkUtils;
import org.cambridge.he.spiral.R;

public class EnrichmentExpandableAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	/**
	 * Each chapter map is read under the keys "chapName", "isSample" and "topicsQuiz"; the adapter
	 * holds the caller's list as given.
	 */
	private ArrayList<HashMap<String, Object>> chapters;
	/**
	 * Adapter-wide flag, separate from each chapter's "isSample" value: it decides whether nested
	 * rows are dimmed and whether taps are acted on.
	 */
	private Boolean isSample;
	
	public EnrichmentExpandableAdapter(Activity activity, ArrayList<HashMap<String, Object>> chapters, Boolean isSample) {
		this.activity = activity;
		this.chapters = chapters;
		this.isSample = isSample;
	}

	public ArrayList<HashMap<String, Object>> getQuizTopics(int groupPosition) {
		// Unchecked cast: "topicsQuiz" must hold an ArrayList of topic maps, since
		// getChildrenCount calls size() on the result.
		return (ArrayList<HashMap<String, Object>>) chapters.get(groupPosition).get("topicsQuiz");
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return getQuizTopics(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		HashMap<String, Object> child = (HashMap<String, Object>) getChild(groupPosition, childPosition);		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_enrichment_row, null);
		}
		// Shadows the field: this is the chapter's own flag, and it is unboxed below, so every
		// chapter map must carry a non-null "isSample".
		Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");


		TextView txtViewTitle = (TextView) convertView .findViewById(R.id.txt_content);
		ListView listViewBook = (ListView) convertView.findViewById(R.id.listview_);
		View headerDivider = convertView.findViewById(R.id.header_divider);

		final ArrayList<ChapterEntry> quizList = (ArrayList<ChapterEntry>) child.get("list_quiz");
		// The nested list is sized to show all of its items.
		int itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
		// For example, 3 entries with an item dimension of 48px give a 144px tall nested list.
		int listViewHeight = quizList.size() * itemHeight;
		listViewBook.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight));

		
		
		// When the adapter-wide flag is false, QuizListAdapter draws every nested row at half
		// alpha.
		Boolean dimmed = !this.isSample.booleanValue();
		QuizListAdapter quizListAdapter = new QuizListAdapter(activity, R.layout.adapter_quiz, quizList, dimmed);
		listViewBook.setAdapter(quizListAdapter);
		
		String topicName = (String) child.get("topicName");
		txtViewTitle.setText(topicName);
		// Both branches set visibility because convertView may be a recycled row that had the
		// other state.
		if (topicName.equals("")) {
			
			headerDivider.setVisibility(View.GONE);
			txtViewTitle.setVisibility(View.GONE);
		} else {
			headerDivider.setVisibility(View.VISIBLE);
			txtViewTitle.setVisibility(View.VISIBLE);
		}
		
		// Enabled state and alpha are reset on every bind for the same reason. Only enabled lists
		// get a click listener.
		if (isSample == true) {
			listViewBook.setEnabled(true);
			listViewBook.setAlpha(1f);
			listViewBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The chapter flag enables the list, but taps still need the adapter-wide flag
					// to be true as well.
					if (!EnrichmentExpandableAdapter.this.isSample) {
						return;
					}
					ChapterEntry chapterEntryInfo = quizList.get(position);
					String chapterType = chapterEntryInfo.getType();
					String widgetType = chapterEntryInfo.getWidgetType();
					// The entry type is checked before the widget type, so an "HDLReports" entry
					// always opens as a report.
					if(chapterType.equals("HDLReports")) {
						String chapterDetails = chapterEntryInfo.toJson();
						openReport(chapterDetails);
					}
					else {
						// This assessment type needs a network connection.
						if( widgetType.equals("widget-assessment-lite") && NetworkUtils.getNetworkState(activity) < 1) {
							AppUtils.showSnackbar(activity, activity.getString(R.string.ALWIDGETS_INTERNET_CONNECTION), -1);
							return;
						}
						// The entry's URL is passed as openWidget's first argument and its spine
						// id as the second.
						final String filepath = quizList.get(position).getUrl();
						String uniqueId = quizList.get(position).getSpineId();
						openWidget(filepath, uniqueId);
					}
				}
			});
		} else {
			listViewBook.setEnabled(false);
			listViewBook.setAlpha(.5f);
		}
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		ArrayList<HashMap<String, Object>> chList = getQuizTopics(groupPosition);
		return chList.size();
	}

	public Object getGroup(int groupPosition) {
		HashMap<String, Object> quizChaphters = chapters.get(groupPosition);
		return (String) quizChaphters.get("chapName");
	}

	public int getGroupCount() {
		return chapters.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// getGroup returns the chapter's "chapName" string rather than the chapter map.
		String quizChapterName = (String) getGroup(groupPosition);
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_header_content, null);
		}
		TextView txtChapterName = (TextView) view
				.findViewById(R.id.txt_chapter_name);
		ImageView imgArrow = (ImageView) view.findViewById(R.id.img_arrow);
		txtChapterName.setText(quizChapterName);
		
		Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");

		// This background is replaced in both branches below; the arrow drawable and background
		// follow the expanded state.
		view.setBackgroundResource(R.drawable.list_enrichment_selector);
		txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		if (isExpanded) {
			view.setBackgroundColor(activity.getResources()
					.getColor(R.color.overviewListSelected));
			txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			imgArrow.setBackgroundResource(R.drawable.group_arrow_expanded);
		} else {
			view.setBackgroundResource(R.drawable.list_enrichment_selector);
			txtChapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			imgArrow.setBackgroundResource(R.drawable.group_arrow_collapsed);
		}
		
			// Only the chapter title is dimmed here; the arrow and background keep full opacity.
			if (!isSample) {
				txtChapterName.setAlpha(.5f);
			} else {
				txtChapterName.setAlpha(1f);
			}
		return view;
		
	}

	/**
	 * Ids are plain positions, so they do not follow an item when the list changes.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	// Expected to be overridden by the code that creates the adapter.
	public void openReport(String chapterDetails) {
		throw null;
	}

	// Expected to be overridden by the code that creates the adapter.
	public void openWidget(String exerciseId, String exerciseUuid) {
		throw null;
	}

}
