/*
 * Builds a book's table of contents from JSON. The book-level populate reads the book's own
 * fields, then creates an OutlineTopic for each top-level topic. Each topic populates itself and
 * recurses into its nested "topics". Because OutlineTopic is an inner class, every topic at any
 * depth goes into the book's single topics list and appends its spines to the book's spineList.
 * The result is one flat list in pre-order, with each topic's depth kept in its level.
 */
package app.book.data;

import android.text.Html;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookOutline implements Serializable{
    private String id;
    private String title;
    private String url;
    private Boolean forSample = true;
    private String[] spines;
    /**
     * Book spines come first, then each topic's spines in the order topics are read; duplicates
     * are kept.
     */
    private ArrayList<String> spineList = new ArrayList<String>();
    /**
     * Flat pre-order list: a topic is added before its children, e.g. A, A.1, A.1.a, B with levels
     * 0, 1, 2, 0.
     */
    ArrayList<OutlineTopic> topics = new ArrayList<OutlineTopic>();

    public class OutlineTopic implements Serializable{
        private int level = 0;
        private String id;
        private String title;
        private String url;
        private String[] spines;

        /**
         * Each child is added to the outer topics list before its populate call, which keeps
         * parents ahead of their descendants. Children get _level, which the caller passes as its
         * own level plus one.
         */
        private void populateChildren(JSONObject item, int _level){
            if(item.has("topics")) {
                try {
                    JSONArray childTopics = item.getJSONArray("topics");
                    int len = childTopics.length();
                    for(int i = 0; i < len; i++){
                        OutlineTopic topic = new OutlineTopic();
                        JSONObject info = childTopics.getJSONObject(i);
                        if(info.has("spines")) {
                            JSONArray array = info.getJSONArray("spines");
                            for (int j = 0; j < array.length(); j++) {
                                spineList.add(array.getString(j));
                            }
                        }
                        topics.add(topic);
                        topic.populate(info, _level);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Requires id, title, url and spines. The title is decoded from HTML, so "A &amp; B"
         * becomes "A & B".
         */
        public void populate(JSONObject item, int _level){
            Log.d("reader", "level:::"+_level);
            try {
                id = item.getString("id");
                String rawString=item.getString("title");
                this.title = Html.fromHtml(rawString).toString();
                url = item.getString("url");
                this.level = _level;
                // spines is required here. A nested topic without it keeps id, title, url and
                // level, but its spines stay null and its children are not read.
                JSONArray items = item.getJSONArray("spines");
                int len = items.length();
                String[] tempSpines = new String[len];
                for(int i = 0; i < len; i++){

                    tempSpines[i] = items.getString(i);
                    // Assigned inside the loop, so an empty spines array leaves spines null.
                    this.spines=tempSpines;
                }
                populateChildren(item, _level + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }

        public String[] getSpines() {
            return spines;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
    public void populate(JSONObject json){
        try {
            this.id = json.getString("id");
            String rawString=json.getString("title");
            this.title= Html.fromHtml(rawString).toString();
            this.url = json.getString("url");
            // The field starts as true, but a parsed outline without forSample gets false.
            this.forSample = json.has("forSample")? json.getBoolean("forSample") : false;
            JSONArray items = json.getJSONArray("spines");
            int len = items.length();
            String[] tempSpines = new String[len];
            for (int i = 0; i < len; i++) {
                tempSpines[i] = items.getString(i);
                this.spineList.add(tempSpines[i]);
            }
            this.spines = tempSpines;
            if(json.has("topics")) {
                JSONArray topicList = json.getJSONArray("topics");

                int topicListLength = topicList.length();
                for(int i = 0; i < topicListLength; i++){
                    OutlineTopic topic = new OutlineTopic();
                    JSONObject topicJson = topicList.getJSONObject(i);
                    if(topicJson.has("spines")) {
                        // Reassigning items lets a later sibling without spines inherit this
                        // topic's array below.
                        items = topicJson.getJSONArray("spines");
                        for (int j = 0; j < items.length(); j++) {
                            this.spineList.add(items.getString(j));
                        }
                    }else{
                        // A top-level topic without spines gets the array held in items: the
                        // book's spines or, once an earlier sibling had its own, that sibling's.
                        // These spines are not added to spineList again.
                        topicJson.put("spines", items);
                    }
                    topics.add(topic);
                    // Top-level topics start at level 0, their children at 1.
                    topic.populate(topicJson, 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean getForSample() {
        return forSample;
    }

    public String getId() {
        return id;
    }

    public String[] getSpines() {
        return spines;
    }

    public String getTitle() {
        return title;
    }



    public ArrayList<OutlineTopic> getTopics() {
        return topics;
    }

    public ArrayList<String> getSpineList() {
        return spineList;
    }

    public String getUrl() {
        return url;
    }
}
