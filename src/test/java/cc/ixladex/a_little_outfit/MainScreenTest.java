/*
 * Exercises the screens around MainAc_: the guide pager that leads to login, tab switching, search
 * and the update prompt, the home fragment's tabbed and paged video grid, and the menu picker that
 * reports a tab back. Each main-screen test reaches MainAc_ through openMain, which stores a
 * logged-in user and lets the login screen forward on. Grid paging is driven through scrollToEnd.
 * It moves the selection to the last item and replays a touch, fling and idle sequence on the
 * grid's scroll listener. That listener is read by reflection because GridView offers no getter
 * for it.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.activity.GuideAc_;
import cc.ixladex.a_little_outfit.activity.LoginAc_;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.activity.MeumAc_;
import cc.ixladex.a_little_outfit.activity.SeekAc_;
import cc.ixladex.a_little_outfit.activity.VoiceAc_;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.fragment.HomeFg;
import cc.ixladex.a_little_outfit.fragment.MyFg;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

public class MainScreenTest extends AppTestBase {

    @Test
    public void guideShowsThreePagesAndItsLastOpensLogin() {
        GuideAc_ guide = Robolectric.buildActivity(GuideAc_.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        View start = guide.findViewById(R.id.btn_start_main);
        // The guide has three pages, and the start button is visible only while the last page,
        // index 2, is current. Stepping back to page 1 hides it again.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, start.getVisibility());
        pager.setCurrentItem(1, false);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2, false);
        start.performClick();
        assertTrue(App.getGuideEntity().isStartMain);
        next(guide, LoginAc_.class);
    }

    @Test
    public void mainSwitchesTabsOpensSearchOffersUpdateAndAsksBeforeExit() throws Exception {
        MainAc_ main = openMain("13800000201");
        // An update dialog is expected shortly after the main screen opens. Its positive button
        // must start a VIEW intent whose data ends with the APK download path.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/media/a_little_outfit-1.1.apk"));

        View search = main.findViewById(R.id.rl_ll_ff);
        TextView title = main.findViewById(R.id.tv_title);
        // Selecting the my tab shows MyFg and hides HomeFg rather than removing it, and swaps the
        // search bar for a title. The home tab reverses both changes.
        main.findViewById(R.id.rb_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main, MyFg.class).isVisible());
        assertTrue(fragment(main, HomeFg.class).isHidden());
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("我", title.getText().toString());
        main.findViewById(R.id.rb_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main, HomeFg.class).isVisible());
        assertTrue(fragment(main, MyFg.class).isHidden());
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, title.getVisibility());

        // Both the search bar and the icon image open SeekAc_.
        search.performClick();
        assertEquals(SeekAc_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.im_img).performClick();
        assertEquals(SeekAc_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first back press is consumed and only warns with a toast, so the activity keeps
        // running.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出", toast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeLoadsMenusPagesRefreshesSwitchesTabsAndOpensVideo() throws Exception {
        MainAc_ main = openMain("13800000202");
        HomeFg home = (HomeFg) fragment(main, HomeFg.class);
        ViewGroup tabs = home.getView().findViewById(R.id.llContent);
        GridView grid = home.getView().findViewById(R.id.gr_view);
        // The first page holds six videos of the first tab, whose label id is 1. The five tabs
        // match the menu list cached in App.
        waitFor(() -> grid.getCount() == 6);
        assertEquals(5, tabs.getChildCount());
        assertEquals("热门", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals(5, App.getMeumListEntity().meunEntitiesl.size());
        assertEquals("1", video(grid, 5).label_id);
        scrollToEnd(grid);
        // A further idle event is delivered at the end of the list before waiting. The grid then
        // grows from six to eight items, all of the first tab. Another scroll to the end only
        // toasts and adds nothing.
        AbsListView.OnScrollListener drag = ReflectionHelpers.getField(grid, "mOnScrollListener");
        drag.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForReplies();
        assertEquals(8, grid.getCount());
        assertEquals("1", video(grid, 7).label_id);
        scrollToEnd(grid);
        assertEquals("没有更多", toast());
        assertEquals(8, grid.getCount());

        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.id_swipe_lys);
        // Points the shared Retrofit at a different base path under the test server, so this
        // refresh goes to other routes, yet the spinner must still stop. The original instance is
        // restored in finally so that later requests and tests use the normal routes again.
        Retrofit api = RetrofitFactory.INSTANCE.getRetrofit();
        ReflectionHelpers.setField(RetrofitFactory.INSTANCE, "retrofit", api.newBuilder().baseUrl(server.baseUrl() + "gone/").build());
        try {
            swipe.setRefreshing(true);
            home.onRefresh();
            waitFor(() -> !swipe.isRefreshing());
        } finally {
            ReflectionHelpers.setField(RetrofitFactory.INSTANCE, "retrofit", api);
        }
        home.onRefresh();
        waitFor(() -> grid.getCount() == 6);
        // Tab 2 and then tab 1 are clicked before waiting. The grid must end up with tab 1's three
        // videos, all labelled 2, and only tab 1 selected.
        tabs.getChildAt(2).performClick();
        tabs.getChildAt(1).performClick();
        waitForReplies();
        assertEquals(3, grid.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("2", video(grid, i).label_id);
        }
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // Tapping the third item starts VoiceAc_ with that item's VideoEntity as a serializable
        // extra under the key VideoEntity.
        grid.performItemClick(null, 2, 0);
        Intent voice = shadowOf(main).getNextStartedActivity();
        assertEquals(VoiceAc_.class.getName(), voice.getComponent().getClassName());
        assertEquals(video(grid, 2).id, ((VideoEntity) voice.getSerializableExtra("VideoEntity")).id);
    }

    @Test
    public void homeSaysSoWhenTheServerNoLongerKnowsTheStoredUser() {
        // A stored user id the server does not know makes the home load end in the failure toast.
        UserEntity gone = new UserEntity();
        gone.id = 999999;
        App.setUser(gone);
        Robolectric.buildActivity(MainAc_.class).setup();
        waitFor(() -> "载失败...".equals(toast()));
    }

    @Test
    public void menuPickerHighlightsCurrentAndItsPickSelectsThatTab() throws Exception {
        MainAc_ main = openMain("13800000203");
        HomeFg home = (HomeFg) fragment(main, HomeFg.class);
        ViewGroup tabs = home.getView().findViewById(R.id.llContent);
        GridView grid = home.getView().findViewById(R.id.gr_view);
        waitFor(() -> grid.getCount() == 6);
        tabs.getChildAt(2).performClick();
        waitFor(() -> "3".equals(video(grid, 0).label_id));

        home.getView().findViewById(R.id.im_meum).performClick();
        // The menu icon starts MeumAc_ for a result. The picker is built from that same intent, so
        // it knows the current tab is 2: that label gets the highlight colour while the others
        // stay black.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MeumAc_ meum = Robolectric.buildActivity(MeumAc_.class, request.intent).setup().get();
        ViewGroup flow = meum.findViewById(R.id.fl_layout);
        assertEquals(5, flow.getChildCount());
        assertEquals(Color.parseColor("#529df4"), label(flow, 2).getCurrentTextColor());
        assertEquals(Color.BLACK, label(flow, 0).getCurrentTextColor());
        assertEquals("经典", label(flow, 4).getText().toString());

        label(flow, 4).performClick();
        assertTrue(meum.isFinishing());
        Intent result = shadowOf(meum).getResultIntent();
        // Picking position 4 returns index 5, the same value as the label id the grid then shows,
        // and i 4, the tab position. Passing the result back to main selects tab 4 and loads its
        // two videos.
        assertEquals(5, result.getIntExtra("index", -1));
        assertEquals(4, result.getIntExtra("i", -1));
        shadowOf(main).receiveResult(request.intent, shadowOf(meum).getResultCode(), result);
        waitFor(() -> grid.getCount() == 2 && "5".equals(video(grid, 0).label_id));
        assertTrue(tabs.getChildAt(4).isSelected());
        assertFalse(tabs.getChildAt(2).isSelected());
    }

    /**
     * Idling after setSelection lets the grid lay out the last row before the listener sees the
     * scroll states.
     */
    private static void scrollToEnd(GridView grid) {
        grid.setSelection(grid.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
        for (int state : new int[]{AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
                AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            listener.onScrollStateChanged(grid, state);
        }
    }

    /**
     * Each flow child is a container whose first child is the label text view.
     */
    private static TextView label(ViewGroup flow, int position) {
        return (TextView) ((ViewGroup) flow.getChildAt(position)).getChildAt(0);
    }

    private static MainAc_ openMain(String mobile) throws Exception {
        loginAs(mobile);
        return next(Robolectric.buildActivity(LoginAc_.class).setup().get(), MainAc_.class);
    }

    /**
     * Fragments are found by a tag equal to their class name.
     */
    private static Fragment fragment(MainAc_ main, Class<?> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static VideoEntity video(GridView grid, int position) {
        return (VideoEntity) grid.getAdapter().getItem(position);
    }
}
