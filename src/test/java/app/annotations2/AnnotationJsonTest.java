/*
 * Checks, for each annotation type and for a bookmark, that reading a JSON object into the model
 * and writing it back out gives the same values. common builds the fields every type shares.
 * roundTrip feeds an object through fromJson and then toJson, and compares the shared keys plus
 * the type's own. Each test case adds its type's extra fields to a fresh common object before its
 * round trip.
 */
package app.annotations2;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.annotation2.Annotation;

/** Each annotation type keeps what the sync sends it: JSON in, the model, JSON out. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationJsonTest {

    /**
     * Returns a new object on each call, so the put chains in one test case only add to that
     * case's copy.
     */
    private static JSONObject common(String type) throws Exception {
        return new JSONObject().put("id", "a-" + type).put("type", type).put("spineId", "ch2").put("chapterId", "toc-ch2")
                .put("startRange", 4).put("endRange", 9).put("owner", "u1001").put("inSession", false)
                .put("groups", new JSONArray().put("private-u1001-bk-1001")).put("lastModifiedTime", "1700000000")
                .put("selectedText", "delta").put("pageNo", "2");
    }

    /**
     * Values are compared by their toString text, so an int written back as a string still passes:
     * 4 and "4" both give "4".
     */
    private static void roundTrip(Highlight model, JSONObject in, String... keys) throws Exception {
        model.fromJson(in);
        JSONObject out = model.toJson();
        for (String key : new String[] {"id", "type", "spineId", "chapterId", "startRange", "endRange", "owner", "selectedText", "pageNo"}) {
            // The message starts with the type and the key, such as "note noteText", so a failure
            // names the type and the field that changed.
            assertEquals(in.getString("type") + " " + key, in.get(key).toString(), out.get(key).toString());
        }
        // groups is compared as the JSON text of the whole array, so the entries must come back in
        // the same order.
        assertEquals(in.getJSONArray("groups").toString(), out.getJSONArray("groups").toString());
        // Each extra key is checked the same way as the shared keys, by its toString text.
        for (String key : keys) {
            assertEquals(in.getString("type") + " " + key, in.get(key).toString(), out.get(key).toString());
        }
    }

    @Test
    public void eachTypeKeepsItsFields() throws Exception {
        // Each call pairs a model with its type string and lists the keys only that type carries;
        // every model passed must be a Highlight, the parameter type of roundTrip.
        roundTrip(new Highlight2(), common("highlight").put("cssClass", "op_highlightPink"), "cssClass");
        roundTrip(new Note(), common("note").put("noteText", "Tides twice a day"), "noteText");
        roundTrip(new WebLink(), common("weblink").put("label", "Tides").put("url", "https://example.org/tides"), "label", "url");
        roundTrip(new BookLink(), common("hyperlink").put("label", "See numbers").put("linkedBookId", "bk-1002")
                .put("linkedBookTitle", "Numbers at Work").put("linkedChapterTitle", "Fractions").put("linkedSpineId", "ch1")
                .put("linkedTopicId", "toc-ch1"), "label", "linkedBookId", "linkedBookTitle", "linkedChapterTitle", "linkedSpineId", "linkedTopicId");
        roundTrip(new AudioDownload(), common("voice").put("label", "Listen").put("audioId", "au-1").put("length", 3)
                .put("size", 2048).put("downloadUrl", "http://127.0.0.1/server/attachment/k1"), "label", "audioId", "length", "size", "downloadUrl");
        // files is an array of objects compared as JSON text, so each file's id, name, size and
        // downloadUrl must come back unchanged.
        roundTrip(new FileAnnotation(), common("file").put("label", "Map").put("files", new JSONArray().put(new JSONObject()
                .put("id", "f-1").put("name", "map.png").put("size", 120).put("downloadUrl", "http://127.0.0.1/server/attachment/k2"))),
                "label", "files");
        roundTrip(new Highlight(), common("flashcard").put("sideA", "Estuary").put("sideB", "Where a river meets the sea"), "sideA", "sideB");
    }

    @Test
    public void aBookmarkKeepsItsRangeIds() throws Exception {
        // A bookmark does not use the common fields; topicId and pageNo are sent but are not among
        // the compared keys.
        JSONObject in = new JSONObject().put("id", "bm-1").put("chapterId", "toc-ch2").put("spineId", "ch2").put("topicId", "")
                .put("rangeIndex", 0).put("rangyId", 3).put("rangeSpanId", new JSONArray().put("s-1").put("s-2"))
                .put("title", "Chapter 2").put("timeStamp", "1700000000").put("pageNo", "2");
        Annotation bookmark = new Annotation();
        bookmark.fromJson(in);
        // The output comes from toJson called with false; rangeSpanId's two entries are compared
        // as the array's text.
        JSONObject out = bookmark.toJson(false);
        for (String key : new String[] {"id", "chapterId", "spineId", "rangeIndex", "rangyId", "rangeSpanId", "title", "timeStamp"}) {
            assertEquals("bookmark " + key, in.get(key).toString(), out.get(key).toString());
        }
    }
}
