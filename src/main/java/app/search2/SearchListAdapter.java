/*
 * Binds grouped search results to an expandable list: each group is a map whose "chapName" and
 * "topicName" fill a header row and whose "searchItems" list holds one map per result row. The
 * count and lookup methods read straight from that caller-supplied list, and the list view calls
 * getGroupView and getChildView to fill new or recycled rows. For each result row, getChildView
 * reads the title, type and link fields, highlights the search text in the title through
 * highlightText, and picks an icon through setTypeIcon. Because rows are recycled, each
 * visibility, margin and padding change made in one branch is undone in the other.
 */
package app.search2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cambridge.he.spiral.R;

public class SearchListAdapter extends BaseExpandableListAdapter  {


	private String searchText;
	/**
	 * Boxed flag read inside highlightText's try block, so a null value unboxes to an exception
	 * that is caught and leaves the title unhighlighted.
	 */
	private Boolean highlightMatches;
	/**
	 * Compared only for "file" results: "enrichments" selects the content file icon instead of the
	 * annotation file icon.
	 */
	private String sourceType;

	/**
	 * Backslash-escapes regex metacharacters and two zero-width characters so the user's search
	 * text is matched literally; for example "a+b" becomes "a\+b" and matches only that literal
	 * text.
	 */
	private String escapeRegex(String regex)
	{
	return regex.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200C\u200B])", "\\\\$1");
	}

	/**
	 * Returns the title with a background colour span on every case-insensitive literal match; if
	 * highlighting is off or compiling or matching throws, the title comes back with no spans.
	 */
	private CharSequence highlightText(String title, String searchText)
	{
	SpannableStringBuilder spannable = new SpannableStringBuilder(title);
	try{
	Pattern p = Pattern.compile(escapeRegex(searchText), Pattern.CASE_INSENSITIVE);
	Matcher m = p.matcher(title);
	if(highlightMatches){
	 // find() resumes after the previous match, so spans never overlap; for "ana" in "banana" only
	 // positions 1 to 4 are coloured.
	 while(m.find())
		{
		int start = m.start();
		int end = m.end();
		int color = context.getResources().getColor(R.color.searchBackgroundColor);
		spannable.setSpan(new BackgroundColorSpan(color), start, end, 0);
		}
	}
	}catch (Exception e) {
		e.printStackTrace();
	}
	return spannable;
	}


	/**
	 * A null mediaType hides the icon; every non-null type makes it visible and falls through the
	 * chain to the generic icon when no branch matches.
	 */
	private void setTypeIcon(String mediaType, ImageView imageView, boolean downloadable, String widgetType) {
	if (mediaType != null) {
			imageView.setVisibility(View.VISIBLE);
			if (mediaType.equals("note"))
				imageView.setImageResource(R.drawable.annotation_note_icon);
			else if(mediaType.equals("weblink"))
				imageView.setImageResource(R.drawable.annotation_web_icon);
			else if(mediaType.equals("hyperlink"))
				imageView.setImageResource(R.drawable.annotation_link_icon);
			else if (mediaType.equals("voice")) {
				imageView
						.setImageResource(R.drawable.annotation_voice_icon);
			} else if (mediaType.equals("file")) {
				if (sourceType.equals("enrichments"))
					imageView
							.setImageResource(R.drawable.content_file);
				else
					imageView
							.setImageResource(R.drawable.annotation_file_icon);
			}
			else if (mediaType.equals("image"))
				imageView.setImageResource(R.drawable.annotation_image_icon);
			else if (mediaType.equals("audio"))
				imageView.setImageResource(R.drawable.annotation_sound_icon);
			else if (mediaType.equals("video"))
				imageView.setImageResource(R.drawable.annotation_video_icon);
			else if (mediaType.equals("tip"))
				imageView.setImageResource(R.drawable.annotation_tip_icon);
			else if (mediaType.equals("HDLAssess"))
				imageView.setImageResource(R.drawable.enrichment_assessment_icon);
			else if (mediaType.equals("quiz")) {
				// Quiz items show the quiz icon only for "widget-assessment" widgets and the
				// assessment icon for any other widget type.
				if (widgetType.equals("widget-assessment"))
					imageView.setImageResource(R.drawable.annotation_quiz_icon);
				else
					imageView.setImageResource(R.drawable.enrichment_assessment_icon);
			}
			else if (mediaType.equals("gallery"))
				imageView
						.setImageResource(R.drawable.enrichment_gallery_icon);
			else if (mediaType.equals("html") && downloadable)
				imageView
						.setImageResource(R.drawable.enrichment_interactive_iphone_icon);
			else if (mediaType.equals("html") && !downloadable)
				imageView
						.setImageResource(R.drawable.enrichment_link_icon);
			else if (mediaType.equals("file")) {
				imageView
						.setImageResource(R.drawable.content_file);
			} else if (mediaType.equals("doc")) {
				imageView
						.setImageResource(R.drawable.enrichment_research_icon);
			} else if (mediaType.equals("pdf")) {
				imageView
						.setImageResource(R.drawable.enrichment_pdf_icon);
			} else if (mediaType.equals("spreadsheet")) {
				imageView
						.setImageResource(R.drawable.enrichment_spreadsheet_icon);
			} else if (mediaType.equals("compressed")) {
				imageView
						.setImageResource(R.drawable.enrichment_zip_icon);
			}  else if (mediaType.equals("text")) {
				imageView
						.setImageResource(R.drawable.enrichment_text_icon);
			}  else if (mediaType.equals("HDLReports"))
				imageView.setImageResource(R.drawable.notes_reports_icon);

			else if (mediaType
					.equals("integralresource"))
				imageView.setImageResource(R.drawable.enrichment_interactive_icon);
			else if (mediaType.equals("casioresource"))
				imageView.setImageResource(R.drawable.casio_resource);

			else {
				imageView
						.setImageResource(R.drawable.enrichment_generic_icon);
			}
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	private Context context;
	/**
	 * Caller's list, held by reference; each element must carry a "searchItems" ArrayList of child
	 * maps, which getChild and getChildrenCount cast without checking.
	 */
	private ArrayList<HashMap<String,Object>> groups;

	public SearchListAdapter(Context context,ArrayList<HashMap<String,Object>> array,String searchText,Boolean highlightMatches,String sourceType)
	{
	this.searchText = searchText;
	this.context = context;
	groups = array;
	this.highlightMatches = highlightMatches;
	this.sourceType = sourceType;
	}

	  @Override
	  public Object getChild(int groupPosition, int childPosition)
	  {
	    return ((ArrayList<HashMap<String,Object>>) groups.get(groupPosition).get("searchItems")).get(childPosition);
	  }
	  @Override
	  public long getChildId(int groupPosition, int childPosition)
	  {
	    return groupPosition*childPosition;
	  }

	  @Override
	  public View getChildView(int groupPosition, int childPosition,
	                           boolean isLastChild, View view, ViewGroup parent)
	  {

		  // Each child map may hold "title", "url", "type", "widgetType", "appearance",
		  // "downloadable", "linkedBookTitle" and "level"; missing keys read as null.
		  HashMap<String,Object> data=(HashMap<String,Object>) getChild(groupPosition, childPosition);

		  if (view == null) {
	              LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	              view = inflater.inflate(R.layout.adapter_search_child_view, null);
	          }

		  TextView textView = (TextView)view.findViewById(R.id.txt_content);
		  // Records the layout's original left, top and right margins the first time this view is
		  // bound, because the link branch below zeroes them and a recycled view must get them
		  // back.
		  if (textView.getTag() == null) {
			  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
			  textView.setTag(new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin});
		  }
		  TextView txtAnnotationDetail = (TextView) view.findViewById(R.id.txtAnnotationDetail);

		  ImageView searchIcon = (ImageView)view.findViewById(R.id.imgSearchView);

		  String title = (String)data.get("title");
		  String url = (String)data.get("url");
		  String type = (String)data.get("type");
		  String widgetType = (String)data.get("widgetType");
		  String appearance = (String)data.get("appearance");
		  // A missing "downloadable" entry counts as false.
		  boolean downloadable = data.get("downloadable")!=null?(Boolean) data.get("downloadable"):false;
		  String linkedBookTitle = (String)data.get("linkedBookTitle");

		  // An "html" item whose appearance is "integralresource" or "casioresource" takes that
		  // appearance as its type so setTypeIcon shows the matching icon; any other appearance
		  // leaves the type as "html".
		  if (type != null && type .equals("html") && appearance != null
						&& !appearance.equals("")
						&& !appearance.equals("none")) {

					if (appearance.equals("integralresource"))
						type = "integralresource";
					else if (appearance.equals("casioresource"))
						type = "casioresource";


		  }

		  textView.setText(highlightText(title,searchText));

		  RelativeLayout.LayoutParams params_ = (RelativeLayout.LayoutParams)textView.getLayoutParams();


		  // Link rows show the detail line under the title with no title margins; all other rows
		  // hide it and restore the saved margins plus a bottom margin of contentTextPadding.
		  if(type != null && (type.equals("hyperlink")||type.equals("weblink")))
		   {
			   txtAnnotationDetail.setVisibility(View.VISIBLE);
			   params_.setMargins(0, 0, 0, 0);
		   }
		  else
		   {
		  	txtAnnotationDetail.setVisibility(View.GONE);
			   int contentTextPadding = (int)context.getResources().getDimension(R.dimen.contentTextPadding);
			   int[] margins = (int[])textView.getTag();
			   params_.setMargins(margins[0], margins[1], margins[2], contentTextPadding);
		   }
		  textView.setLayoutParams(params_);

		  // Cleared first so a recycled row does not keep old detail text; when both a url and a
		  // linked book title are present, the book title wins because it is set last.
		  txtAnnotationDetail.setText("");
		  if(url != null && !url.equals(""))
		  {
		     txtAnnotationDetail.setText(url);
		  }
		  if(linkedBookTitle != null && !linkedBookTitle.equals(""))
		  {
		    txtAnnotationDetail.setText(linkedBookTitle);
		  }

		  // Items with a level above zero have their icon indented by paddingEnrichmentLevel;
		  // level 0 or missing resets the padding a recycled row may still carry.
		  if(data.get("level") != null && (Integer)data.get("level")>0)
		  {
		   searchIcon.getPaddingLeft();
		   int padding = context.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentLevel);
		   searchIcon.setPadding(padding, 0, 0, 0);
		  }
		  else
		  {
		   searchIcon.setPadding(0, 0, 0, 0);
		  }
		  setTypeIcon(type,searchIcon,downloadable,widgetType);

	    return view;
	  }

	  //get count of child items in section
	  @Override
	  public int getChildrenCount(int groupPosition)
	  {
	    // Throws if a group has no "searchItems" entry, since size() is called on the cast result.
	    return ((ArrayList<HashMap<String,Object>>) groups.get(groupPosition).get("searchItems")).size();
	  }

	  //get particular section
	  @Override
	  public Object getGroup(int groupPosition)
	  {
	    return groups.get(groupPosition);
	  }

	  //get count of sections
	  @Override
	  public int getGroupCount()
	  {
	    return groups.size();
	  }

	  @Override
	  public long getGroupId(int groupPosition)
	  {
	    // Group ids are just positions, matching hasStableIds returning false.
	    return groupPosition;
	  }

	  //create view of each section
	  @Override
	  public View getGroupView(int groupPosition, boolean isExpanded, View view,
	                           ViewGroup parent)
	  {
		  		// Each group map supplies "topicName" and "chapName"; topicName must be non-null
		  		// because equals is called on it below.
		  		HashMap<String,Object> data=(HashMap<String,Object>) getGroup(groupPosition);
		  		String topicName=(String)data.get("topicName");
		  		String chapName=(String)data.get("chapName");

	              if (view == null) {
	                  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                  view = inflater.inflate(R.layout.adapter_search_header, null);
	              }

		      TextView txtTopicName = (TextView) view.findViewById(R.id.txt_topic_name);
		      TextView txtChapterName = (TextView) view.findViewById(R.id.txt_chapter_name);
		      ImageView imgArrow = (ImageView)view.findViewById(R.id.img_arrow);
		      txtChapterName.setText(chapName);

		      txtTopicName.setText(topicName);

		      int contentTextPadding = (int)context.getResources().getDimension(R.dimen.contentTextPadding);

		      // With an empty topic the topic line is hidden and the chapter line gets padding on
		      // all four sides; otherwise the chapter line has no bottom padding so the topic line
		      // sits directly under it.
		      if(topicName.equals(""))
		      {
		    	  txtTopicName.setVisibility(View.GONE);
		    	  txtChapterName.setPadding(contentTextPadding, contentTextPadding, contentTextPadding, contentTextPadding);
		      }
		      else
		      {
		    	  txtTopicName.setVisibility(View.VISIBLE);
		    	  txtChapterName.setPadding(contentTextPadding, contentTextPadding, contentTextPadding,0);
		      }
		      view.setBackgroundResource(R.drawable.list_enrichment_selector);
		      txtTopicName.setTextColor(context.getResources().getColor(R.color.dark_grey));
		      view.setBackgroundColor(context.getResources().getColor(R.color.searchViewColor));
		      // The arrow drawable reflects the group's expanded state each time the header is
		      // bound.
		      if(isExpanded)
		      {
		    	  imgArrow.setBackgroundResource(R.drawable.chapterlist_arrow_downpressed);
		      }
		      else
		      {
		    	  imgArrow.setBackgroundResource(R.drawable.chapterlist_arrow_down);
		      }
	              return view;
	  }

	  @Override
	  public boolean hasStableIds()
	  {
	    return false;
	  }

	  //return false to disable click events
	  @Override
	  public boolean isChildSelectable(int groupPosition, int childPosition)
	  {
	    // Every result row accepts clicks.
	    return true;
	  }
}
