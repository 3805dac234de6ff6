package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ixvalor.tasks.Tabs;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher activity Tabs. Run alone, it prints the rows of the lists screen.
 */
public class TabsTest extends AppTest {

    @Test
    public void startShowsTheListsScreen() {
        db.list.create("Work");
        db.list.create("Home");

        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        idle();

        List<String> rows = texts((ListView) tabs.findViewById(android.R.id.list), R.id.text);
        System.out.println("Tabs shows: " + rows);
        assertEquals(Arrays.asList("Inbox", "Today", "Scheduled", "Home", "Work", "Completed", "New list"), rows);
    }
}
