/*
 * Backs a spinner-like picker over JSONObjects describing chapters and topics, choosing a chapter
 * or topic row layout from each item's "isChapter" flag. The closed view shows the title at
 * selectedPosition, while dropdown rows, and closed rows in simple mode, show each item's own
 * title with a marker image on the selected one. An item at position 0 without "topicId" is
 * treated as a placeholder and shows the "please select" prompt at half alpha. Position 0 is never
 * enabled for selection. Each bound row's TextView id is set to the item's numeric "bookId" or
 * "topicId".
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListAdapter extends BaseAdapter {

	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * Read both for the marker image and for the closed view's title; both setters below write it.
	 */
	int selectedPosition = 0;
	private boolean simpleMode = false;
	private Context context;

	public TopicListAdapter(Context context, ArrayList<JSONObject> objects) {
		this.context = context;
		this.items = objects;
	}
	
	// Gives the row holding the "please select" prompt a white background.
	private void styleSelectPrompt(TextView textView) {
	    String labelSelectBook = context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT);
	    if (textView.getText().equals(labelSelectBook)) {
            // The label's parent must be a RelativeLayout, or the cast throws.
            RelativeLayout labelParent = (RelativeLayout) textView.getParent();
            labelParent.setBackgroundColor(context.getResources().getColor(R.color.white));
	    }
	}
	
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
	}
	
	public void setHighlightedPosition(int pos){
		selectedPosition=pos;
	}
	
	/**
	 * When true, getView draws the same per-item row as the dropdown instead of the selected
	 * title.
	 */
	public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

	/**
	 * A previous list object other than the one passed in is emptied before being replaced, so any
	 * other holder of that list sees it empty afterwards.
	 */
	public void setItems(ArrayList<JSONObject> listTopic) {
		if (items != listTopic) {
			items.clear();
		}
		items = listTopic;
	}

	@Override
	public int getCount() {
		// The list must be non-null, since size() is called directly.
		return items.size();
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		int rowType = getItemViewType(position);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View rowView=null;
		    switch (rowType) {
		        case 0:
					rowView = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
		            break;
		        case 1:
					rowView = inflater.inflate(R.layout.adapter_textview_topic, parent, false);
		            break;

		        default:
		        	rowView = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
		        	break;
		    }

		TextView textView = (TextView)rowView.findViewById(R.id.custom_view);
		ImageView image = (ImageView) rowView.findViewById(R.id.custom_view_image);
		// Rows are inflated fresh on every call, so the marker starts hidden and is shown only for
		// the selected position.
		image.setVisibility(View.INVISIBLE);

		try {

			textView.setAlpha(1.0f);
			if (position == 0 && !items.get(position).has("topicId")) {
				textView.setAlpha(0.5f);
				textView.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));

			} else {
			    textView.setText(items.get(position).getString("title"));
			    String dataId = "";
			    // "bookId" takes precedence over "topicId" when an item has both.
			    if (items.get(position).has("bookId")){
                     dataId = items.get(position).getString("bookId");
                } else {
                     dataId = items.get(position).getString("topicId");
                }
                if (position == selectedPosition) {
                    image.setVisibility(View.VISIBLE);
                }

                // Example: a "bookId" of "42" gives the TextView id 42. A non-numeric id throws
                // NumberFormatException, which the generic catch logs, leaving the title and
                // marker already set.
                textView.setId(Integer.valueOf(dataId));
			}
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}

		return rowView;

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
    public int getItemViewType(int position) {
		// Example: {"isChapter": false} yields 1 (topic layout). A missing key, true, or an
		// unreadable value yields 0 (chapter layout).
		if (items.get(position).has("isChapter")) {
			try {
				if(!items.get(position).getBoolean("isChapter"))
					return 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
    }

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 0 is disabled whether or not it is the placeholder.
		if (position == 0) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (!simpleMode) {
		    // The collapsed row shows the title of the selected item.
		    Activity activity = (Activity) context;
		    LayoutInflater inflater = activity.getLayoutInflater();
			// convertView is ignored; a new row is inflated on each call.
			convertView = inflater.inflate(R.layout.adapter_textview, parent, false);
			TextView textView = (TextView) convertView.findViewById(R.id.custom_view);
			textView.setAlpha(1.0f);
			if (position == 0 && !items.get(position).has("topicId")) {
				textView.setAlpha(0.5f);
				textView.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
			} else {
				try {
					// Reads selectedPosition, not position, so the closed view always names the
					// current selection. An out-of-range index is caught and logged, leaving the
					// text empty.
					if (items.get(selectedPosition).has("title")) {
						textView.setText(items.get(selectedPosition).getString("title"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		} else {
		    int rowType = getItemViewType(position);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View rowView=null;
                switch (rowType) {
                    case 0:
                        rowView = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
                        break;
                    case 1:
                        rowView = inflater.inflate(R.layout.adapter_textview_topic, parent, false);
                        break;
                    default:
                        rowView = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
                        break;
                }

            TextView textView = (TextView)rowView.findViewById(R.id.custom_view);
            ImageView image = (ImageView) rowView.findViewById(R.id.custom_view_image);
            image.setVisibility(View.INVISIBLE);

            try {

                textView.setAlpha(1.0f);
                if (position == 0 && !items.get(position).has("topicId")) {
                    textView.setAlpha(0.5f);
                    textView.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));

                } else {
                    // Unlike the dropdown, a missing "title" leaves the text blank here instead of
                    // throwing.
                    if (items.get(position).has("title")) {
                        textView.setText(items.get(position).getString("title"));
                    }
                    

                    String dataId = "";
                    if (items.get(position).has("bookId")) {
                        dataId = items.get(position).getString("bookId");
                    } else {
                        dataId = items.get(position).getString("topicId");
                    }
                    if (position == selectedPosition) {
                        image.setVisibility(View.VISIBLE);
                    }

                    // Indent the label according to its nesting level.
                    if(items.get(position).has("level")){
                    	// Example: a dimension of 8px at level 2 gives 8 + 8*2 = 24px. If the
                    	// dimension resolves to 0, the fallback of 10 gives 30px for level 2.
                    	int level=items.get(position).optInt("level");
                    	if(level>=0)
                    	{
                    		Log.d("reader", "level::::>>"+(10*level));
                    		int _10 = (int)context.getResources().getDimension(R.dimen.topicLabelMarginLeft); 
                    		if(_10==0)
                    			_10=10;
                    		int marginLeft =_10+_10*level;
                    		
                    		// These new params replace the TextView's existing layout params, so
                    		// any rules set in the layout file no longer apply to it.
                    		ViewGroup.MarginLayoutParams marginParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    		marginParams.setMargins(marginLeft, 0, 0, 0);
                    		
                    		textView.setLayoutParams(marginParams);
                    	}
                    	
                    }
                }
                // The finally block still runs before this return, so the prompt styling applies
                // to normal results too.
                return rowView;
            } catch (JSONException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                // Runs on every path, including after a caught exception, and only changes the row
                // whose text equals the prompt.
                styleSelectPrompt(textView);
            }

		    // Reached only when an exception was caught above; the partly bound row is still
		    // returned.
		    return rowView;
		}

	}

}
