package com.telnenia.classicalmusicoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().serveCacheBinding();
    }

    private RecyclerView start() throws Exception {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.run();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void showsTheShippedTracksAfterExpanding() throws Exception {
        RecyclerView list = start();
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.track_title);
        assertEquals(titles[0], title.getText().toString());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));
    }
}
