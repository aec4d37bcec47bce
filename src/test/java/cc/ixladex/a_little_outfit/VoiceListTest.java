/*
 * Tests the saved-videos list. Four files are written into a_little_outfit/saveVideo under the
 * test storage root with one shared modification time. The list is then opened through the main
 * screen's rb_my tab and ll_voice_list, and only the three .mp4 files must be listed. The test
 * then walks the edit mode: taps select nothing until tv_code is clicked, and delete with nothing
 * chosen gives a toast. Single taps and the tv_all toggle drive the "共选N个文件" counter. Confirming
 * the dialog removes the two chosen videos from both the list and the disk.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.MediaItem;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.activity.VoiceListAc_;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VoiceListTest extends AppTestBase {

    @Test
    public void listsSavedVideosAndDeletesTheSelectedOnes() throws Exception {
        File dir = new File(STORAGE, "a_little_outfit/saveVideo");
        dir.mkdirs();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4", "note.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[]{1});
            // Every file gets the same time, so the tv_date check does not depend on which file
            // sorts first; the parsed pattern has no seconds, hence the :00 expected below.
            new File(dir, name).setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2018-03-04 15:30").getTime());
        }
        loginAs("13800000803");
        MainAc_ main = Robolectric.buildActivity(MainAc_.class).setup().get();
        main.findViewById(R.id.rb_my).performClick();
        // Runs the work the tab click posted to the main looper before the next view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_voice_list).performClick();
        VoiceListAc_ screen = next(main, VoiceListAc_.class);
        ListView list = screen.findViewById(R.id.lisview);
        TextView count = screen.findViewById(R.id.tv_nums);
        // note.txt is not counted: only the three .mp4 files are listed.
        assertEquals(3, list.getAdapter().getCount());
        MediaItem first = (MediaItem) list.getAdapter().getItem(0);
        assertEquals(first.getName(), text(list.getChildAt(0), R.id.tv_name));
        assertEquals("2018-03-04 15:30:00", text(list.getChildAt(0), R.id.tv_date));

        // Before edit mode is switched on via tv_code, tapping a row's select area leaves isSelect
        // false.
        tapRow(list, 0);
        assertFalse(first.isSelect);
        screen.findViewById(R.id.tv_code).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_meum).getVisibility());
        screen.findViewById(R.id.tv_delete).performClick();
        // Deleting with nothing selected shows this toast instead of a confirmation dialog.
        assertEquals("选择好删除的视频", toast());
        tapRow(list, 0);
        assertEquals("共选1个文件", count.getText().toString());
        // A second tv_all click clears every selection, so it toggles rather than only selecting:
        // 1 becomes 3, then 0.
        screen.findViewById(R.id.tv_all).performClick();
        assertEquals("共选3个文件", count.getText().toString());
        screen.findViewById(R.id.tv_all).performClick();
        assertEquals("共选0个文件", count.getText().toString());
        tapRow(list, 0);
        // Rows 0 and 2 are chosen so that row 1 survives; its name is kept to check the list and
        // the disk after deletion.
        tapRow(list, 2);
        assertEquals("共选2个文件", count.getText().toString());
        String kept = ((MediaItem) list.getAdapter().getItem(1)).getName();

        screen.findViewById(R.id.tv_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定删除2个视频？", text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion's follow-up runs on the main looper, so the looper is drained before the
        // adapter is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(kept, ((MediaItem) list.getAdapter().getItem(0)).getName());
        assertTrue(new File(dir, kept).exists());
        // Two entries remain: the kept video and note.txt, which the list ignored and the deletion
        // never touched.
        assertEquals(2, dir.list().length);
    }

    /**
     * Taps the row's rl_select area rather than the row itself, then drains the main looper so the
     * counter text is current when the caller asserts.
     */
    private static void tapRow(ListView list, int position) {
        list.getChildAt(position).findViewById(R.id.rl_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves both list rows and the dialog's decor view, whose message sits under
     * android.R.id.message.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
