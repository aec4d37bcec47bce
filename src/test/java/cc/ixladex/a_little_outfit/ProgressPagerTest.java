/*
 * Builds a ProgressPager for menu id 1 inside a logged-in MainAc_ and drives its grid directly.
 * The test covers the first load, paging to the end, a refresh, a search sent as a seek broadcast
 * with a smaller page size, and removal of that receiver when the host is destroyed.
 */
package cc.ixladex.a_little_outfit;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import cc.ixladex.a_little_outfit.Entity.MeunEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.activity.MainAc;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.base.ProgressPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class ProgressPagerTest extends AppTestBase {

    @Test
    public void menuPageLoadsRefreshesPagesAndSearches() throws Exception {
        loginAs("13800000702");
        ActivityController<MainAc_> host = Robolectric.buildActivity(MainAc_.class).setup();
        MainAc main = host.get();
        MeunEntity menu = new MeunEntity();
        menu.id = 1;
        ProgressPager pager = new ProgressPager(main, menu, 0);
        View root = pager.rootView;
        GridView grid = root.findViewById(R.id.gr_view);
        // Lays the pager out at 1080x20000 so every row fits and the last item counts as visible.
        // It then replays touch, fling and idle on the grid's listener, read by reflection.
        Runnable scrollToEnd = () -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 20000);
            AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
            for (int state : new int[]{SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING, SCROLL_STATE_IDLE}) {
                listener.onScrollStateChanged(grid, state);
            }
        };
        pager.initData();
        waitFor(() -> grid.getCount() == 6);
        // Two end scrolls before waiting give eight items for menu 1. A third scroll only toasts,
        // leaving the count at eight.
        scrollToEnd.run();
        scrollToEnd.run();
        waitForReplies();
        assertEquals(8, grid.getCount());
        scrollToEnd.run();
        assertNotNull(withText(root, "星空下的营地"));
        waitFor(() -> "没有更多".equals(toast()));
        assertEquals(8, grid.getCount());
        pager.onRefresh();
        waitFor(() -> grid.getCount() == 6);
        // With page_size forced to 2, the search returns two items first, and one more scroll adds
        // the third, whose title contains the searched text.
        ReflectionHelpers.setField(pager, "page_size", 2);
        main.sendBroadcast(new Intent("seek").putExtra("text", "的"));
        waitFor(() -> grid.getCount() == 2);
        scrollToEnd.run();
        waitFor(() -> grid.getCount() == 3);
        assertEquals("星空下的营地", ((VideoEntity) grid.getAdapter().getItem(2)).title);

        // Destroying the host must leave no receiver registered for the seek action.
        host.pause().stop().destroy();
        assertTrue(shadowOf(main.getApplication()).getReceiversForIntent(new Intent("seek")).isEmpty());
    }
}
