/*
 * Checks the span count that ColumnGridLayoutManager ends with once it is attached to a
 * RecyclerView of a given width, starting from 3 columns. JUnit builds a new test instance for
 * each test method, so every test gets a fresh view and manager. The screen qualifiers in @Config
 * decide whether the count is expected to change.
 */
package com.telnenia.classicalmusicoffline;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);

    /**
     * Lays the view out first and then calls onAttachedToWindow by hand, because the view is never
     * added to a window; this way the manager already sees a known width when it is attached.
     */
    private void attachAtWidth(int width) {
        recyclerView.setLayoutManager(manager);
        recyclerView.layout(0, 0, width, 100);
        manager.onAttachedToWindow(recyclerView);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void fitsTheColumnsToTheWidthOnAWideScreen() {
        attachAtWidth(1600);
        assertEquals(4, manager.getSpanCount());
        // Attached again, it starts from the initial count once more
        manager.onAttachedToWindow(recyclerView);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void keepsTheColumnsOnANarrowScreen() {
        // With Robolectric's default qualifiers the same 1600 pixel width leaves the initial 3
        // columns.
        attachAtWidth(1600);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void fitsTheColumnsOnceLaidOut() {
        // At width 0 the count stays 3. It is expected to change only after a real layout and a
        // global layout callback, and a later widening to 2400 must not take it past 4.
        attachAtWidth(0);
        assertEquals(3, manager.getSpanCount());
        recyclerView.layout(0, 0, 1600, 100);
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
        recyclerView.layout(0, 0, 2400, 100);
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }
}
