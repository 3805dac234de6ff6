package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalor.tasks.Tabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher activity Tabs. Run alone, it prints the rows of the lists screen.
 */
public class TabsTest extends AppTest {

    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.text);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void startShowsTheListsScreen() {
        db.list.create("Work");
        db.list.create("Home");

        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        idle();

        List<String> rows = rows((ListView) tabs.findViewById(android.R.id.list));
        System.out.println("Tabs shows: " + rows);
        assertEquals(Arrays.asList("Inbox", "Today", "Scheduled", "Home", "Work", "Completed", "New list"), rows);
    }
}
