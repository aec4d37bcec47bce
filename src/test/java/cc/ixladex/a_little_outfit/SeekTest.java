/*
 * Drives the search screen end to end: after logging in and reaching the main screen, clicking
 * rl_ll_ff opens SeekAc_, and three queries are then typed into the same field and submitted with
 * the same button. A blank query is rejected with a toast; a query matching two titles fills the
 * grid, and tapping the second item starts VoiceAc_ carrying that VideoEntity; a query with no
 * match shows the no-data toast and leaves the grid empty. The grid is reused across queries, so
 * the last step also proves the earlier results are cleared.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.activity.LoginAc_;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.activity.SeekAc_;
import cc.ixladex.a_little_outfit.activity.VoiceAc_;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SeekTest extends AppTestBase {

    @Test
    public void searchesByTitleShowsNoneAndOpensVideo() throws Exception {
        loginAs("13800000301");
        MainAc_ main = next(Robolectric.buildActivity(LoginAc_.class).setup().get(), MainAc_.class);
        main.findViewById(R.id.rl_ll_ff).performClick();
        SeekAc_ seek = next(main, SeekAc_.class);
        EditText text = seek.findViewById(R.id.ed_titles);
        View go = seek.findViewById(R.id.cv_seek);
        GridView grid = seek.findViewById(R.id.gr_view);

        // Whitespace alone counts as no input: the toast is asserted right after the click, with
        // no wait.
        text.setText("  ");
        go.performClick();
        assertEquals("请输入要搜的内容", toast());

        text.setText("对白");
        go.performClick();
        // Results arrive asynchronously, so the count is polled rather than read at once.
        waitFor(() -> grid.getCount() == 2);
        assertEquals("经典对白二", ((VideoEntity) grid.getAdapter().getItem(1)).title);
        // A null view at position 1 is enough to reach the grid's item listener; the started
        // intent is read from the shadow, not launched.
        grid.performItemClick(null, 1, 0);
        Intent voice = shadowOf(seek).getNextStartedActivity();
        assertEquals(VoiceAc_.class.getName(), voice.getComponent().getClassName());
        assertEquals("经典对白二", ((VideoEntity) voice.getSerializableExtra("VideoEntity")).title);

        text.setText("没有这个标题");
        go.performClick();
        waitFor(() -> "没有数据".equals(toast()));
        assertEquals(0, grid.getCount());
    }
}
