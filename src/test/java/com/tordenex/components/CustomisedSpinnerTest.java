/*
 * Robolectric tests of two pickers, each built on its own bare Activity with no shared state. The
 * first inflates the hyperlink layout's CustomisedSpinner and gives it a TopicListAdapter. A click
 * opens a SpinnerDialog, and a row clicked in that dialog's list becomes the spinner's selection
 * and closes the dialog. The second puts a FilterableSpinnerAdapter of three schools behind an
 * AutoCompleteTextView and checks the filtered count as the typed text narrows and then widens.
 */
package com.tordenex.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.book.data.School;
import app.bookshelf.FilterableSpinnerAdapter;
import app.bookshelf.TopicListAdapter;
import app.testing.AppDriver;
import app.ui.dialog.SpinnerDialog;

/** The hyperlink screen's book picker: its spinner opens a list dialog, and the row picked there is its selection. */
@RunWith(RobolectricTestRunner.class)
public class CustomisedSpinnerTest {

    @Test
    public void aTapOpensTheListDialogAndThePickedRowIsSelected() throws Exception {
        // The activity only supplies a context and inflater; the layout is inflated with a null
        // parent and never attached, and only the spinner is taken from it.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CustomisedSpinner books = (CustomisedSpinner) screen.getLayoutInflater().inflate(R.layout.annotation_hyperlink, null)
                .findViewById(R.id.spinnerBooks_edt);
        // Three entries; the row clicked later is position 2, "Numbers at Work", so the expected
        // selection index is 2.
        ArrayList<JSONObject> list = new ArrayList<>();
        list.add(new JSONObject().put("title", "").put("bookId", ""));
        list.add(new JSONObject().put("title", "Rivers and Coasts").put("bookId", "bk-1001"));
        list.add(new JSONObject().put("title", "Numbers at Work").put("bookId", "bk-1002"));
        TopicListAdapter adapter = new TopicListAdapter(screen, list);
        // The same adapter goes to both setters, so the spinner and the list it shows read the
        // same three entries.
        books.setAdapter(adapter);
        books.setCustomAdapter(adapter);
        books.setSpinnerType(1);

        // The click alone opens the dialog; ShadowDialog.getLatestDialog then returns it as the
        // most recently created dialog.
        books.performClick();
        SpinnerDialog dialog = (SpinnerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.ANNOTATION_HYPERLINK_SELECT_BOOK), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
        ListView rows = (ListView) dialog.findViewById(R.id.listView);
        // Position 2 and id 2 with no row view; the spinner's selected position must follow the
        // dialog's list, and the dialog must close.
        rows.performItemClick(null, 2, 2);
        assertEquals(2, books.getSelectedItemPosition());
        assertTrue(!dialog.isShowing());
    }

    /** The sign-up form's school field: a search widened until every school matches lists every school again. */
    @Test
    public void theSchoolFieldListsEverySchoolAgainOnceTheSearchMatchesThemAll() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<School> schools = new ArrayList<>();
        for (String name : new String[] {"Saint Anne's", "Saint Bede's", "Summerfield"}) {
            School school = new School();
            school.setSchoolName(name);
            schools.add(school);
        }
        School none = new School();
        none.setSchoolName("No results");
        AutoCompleteTextView field = new AutoCompleteTextView(screen);
        // Lowered so a single typed character is enough to start filtering, which the "S" step
        // below needs.
        field.setThreshold(0);
        screen.setContentView(field);
        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(screen, schools, none);
        field.setAdapter(adapter);

        field.setText("Sa");
        // Filtering runs asynchronously, so the count is polled for up to 5 s; "Sa" matches only
        // the two "Saint" names, giving 2.
        assertTrue(AppDriver.waitFor(() -> adapter.getCount() == 2, 5000));
        field.setText("S");
        // The result is not asserted here; the assertEquals after it is what fails if widening to
        // "S" did not bring all three back.
        AppDriver.waitFor(() -> adapter.getCount() == 3, 5000);
        assertEquals(3, adapter.getCount());
        // Items keep input order: index 2 is the third name added, "Summerfield".
        assertEquals("Summerfield", adapter.getItem(2).toString());
    }
}
