/*
 * Puts CustomCheckboxPreference into a real preference list and checks that a long title is
 * allowed to wrap. The fragment builds its screen in code and the test adds it to a bare
 * FragmentActivity. The test then measures and lays out the list so that the first row exists and
 * its title view can be read.
 */
package com.telnenia.classicalmusicoffline;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    /** Hosts the preference as the README's preference XML does. */
    public static class Settings extends PreferenceFragmentCompat {
        /**
         * Builds a screen holding only this preference. The title is long enough that it cannot
         * fit on one line in a 480 pixel wide row.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("download_on_wifi_only");
            preference.setTitle("Download tracks only over Wi-Fi, so that mobile data is kept for other things");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void longTitleWraps() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Settings settings = new Settings();
        // commitNow runs the transaction at once, so onCreatePreferences has run and the list view
        // exists by the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        View row = settings.getListView();
        // The list creates its rows only during layout, so without this measure and layout
        // getChildAt(0) would return null.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 480, 800);
        TextView title = settings.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
