/*
 * Walks the my tab of the main screen against the test server. It covers plain navigation to
 * about, settings and saved videos, binding an invite code, scanning and binding a device, and
 * withdrawing from the balance. myTab logs in, opens MainAc_, selects the tab and waits until its
 * about row exists, so each test starts with the tab's views in place. Steps that cross activities
 * take the started screen via next and hand results back explicitly, as scan does. The later
 * checks read invite and device data cached in App after the tab reloads.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.activity.About_;
import cc.ixladex.a_little_outfit.activity.BalanceAc_;
import cc.ixladex.a_little_outfit.activity.EquipmentAc_;
import cc.ixladex.a_little_outfit.activity.InviteCode_;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.activity.MyEquiAc_;
import cc.ixladex.a_little_outfit.activity.SetingAc_;
import cc.ixladex.a_little_outfit.activity.VoiceListAc_;
import cc.ixladex.a_little_outfit.activity.WinxinWithdAc_;
import cc.ixladex.a_little_outfit.activity.Withdrawal_;
import cc.ixladex.a_little_outfit.app.App;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MyTabTest extends AppTestBase {

    private static MainAc_ myTab(String mobile) throws Exception {
        loginAs(mobile);
        MainAc_ main = Robolectric.buildActivity(MainAc_.class).setup().get();
        main.findViewById(R.id.rb_my).performClick();
        // findViewById returns null until the tab's layout is attached, so this waits for the tab
        // content to exist.
        waitFor(() -> main.findViewById(R.id.ll_about) != null);
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks and then waits until the given text is the current toast.
     */
    private static void tapAndWaitFor(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        waitFor(() -> toast.equals(toast()));
    }

    /**
     * Opens the capture screen from the device page and types the code into the edit field beside
     * the confirm button instead of scanning a frame. It then delivers the capture's result back
     * to the device page, which must finish itself once it has the scan.
     */
    private static void scan(Activity equipment, String text) {
        equipment.findViewById(R.id.cv_open).performClick();
        CaptureActivity capture = next(equipment, CaptureActivity.class);
        View ok = withText(capture.getWindow().getDecorView(), "确定");
        ((EditText) ((ViewGroup) ok.getParent()).getChildAt(0)).setText(text);
        ok.performClick();
        shadowOf(equipment).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(equipment.isFinishing());
    }

    @Test
    public void myTabShowsMobileAndOpensAboutSettingsAndSavedVideos() throws Exception {
        MainAc_ main = myTab("13800005001");
        assertEquals("13800005001", text(main, R.id.tv_user_name));

        main.findViewById(R.id.ll_about).performClick();
        About_ about = next(main, About_.class);
        assertEquals("关于有点装", text(about, R.id.tv_title));
        assertEquals(View.VISIBLE, about.findViewById(R.id.black).getVisibility());
        about.findViewById(R.id.black).performClick();
        assertTrue(about.isFinishing());

        main.findViewById(R.id.ll_setting).performClick();
        SetingAc_ seting = next(main, SetingAc_.class);
        assertEquals("设置", text(seting, R.id.tv_title));
        seting.findViewById(R.id.black).performClick();
        assertTrue(seting.isFinishing());

        main.findViewById(R.id.ll_voice_list).performClick();
        next(main, VoiceListAc_.class);
    }

    @Test
    public void inviteCodeIsBoundThroughDialogThenCachedAndShown() throws Exception {
        MainAc_ main = myTab("13800005002");
        main.findViewById(R.id.ll_code).performClick();
        InviteCode_ invite = next(main, InviteCode_.class);
        // No invite code is cached yet, so the bind button is shown. From the same dialog the
        // first code is rejected and the second accepted, each with its own toast.
        assertNull(App.getCondeEntity());
        assertEquals(View.VISIBLE, invite.findViewById(R.id.tv_code).getVisibility());
        for (String code : new String[]{"NOPE0000", "AUTH2018"}) {
            invite.findViewById(R.id.tv_code).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.ed_my_code)).setText(code);
            dialog.findViewById(R.id.dialog_yes).performClick();
            String expected = code.startsWith("AUTH") ? "绑定成功" : "授权码无效";
            waitFor(() -> expected.equals(toast()));
        }

        // Reopening the tab refreshes the cached code. The user's own code is six characters from
        // uppercase letters and the digits 2 to 9. With it cached, the invite page hides the bind
        // button and shows the code and a date.
        MainAc_ again = myTab("13800005002");
        waitFor(() -> App.getCondeEntity() != null);
        assertTrue(App.getCondeEntity().myCode.matches("[A-Z2-9]{6}"));
        again.findViewById(R.id.ll_code).performClick();
        InviteCode_ shown = next(again, InviteCode_.class);
        assertEquals(View.GONE, shown.findViewById(R.id.tv_code).getVisibility());
        assertEquals(App.getCondeEntity().myCode, text(shown, R.id.tv_text_code));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_text_date).getVisibility());
    }

    @Test
    public void deviceIsScannedBoundOnceAndRenamed() throws Exception {
        // An unknown device code only toasts and opens no further screen.
        MainAc_ unknown = myTab("13800005023");
        unknown.findViewById(R.id.ll_my_equipment).performClick();
        EquipmentAc_ scanner = next(unknown, EquipmentAc_.class);
        scan(scanner, "NOSUCHDEVICE");
        waitFor(() -> "设备不存在".equals(toast()));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // Two users scan the same device. Code 0 opens the bind page with the id row hidden. The
        // first user binds the device and the page finishes; the second is refused and the page
        // stays open.
        for (String mobile : new String[]{"13800005003", "13800005013"}) {
            MainAc_ main = myTab(mobile);
            main.findViewById(R.id.ll_my_equipment).performClick();
            EquipmentAc_ equipment = next(main, EquipmentAc_.class);
            scan(equipment, "ZB6J5V1C");
            MyEquiAc_ bind = next(equipment, MyEquiAc_.class);
            assertEquals(0, bind.getIntent().getIntExtra("code", -1));
            assertEquals(View.GONE, bind.findViewById(R.id.ll_id).getVisibility());
            bind.findViewById(R.id.tv_code).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            boolean first = mobile.endsWith("03");
            String expected = first ? "绑定成功" : "该设备已被其他用户绑定";
            waitFor(() -> expected.equals(toast()));
            assertEquals(first, bind.isFinishing());
        }

        // Once the device is bound, the device row opens MyEquiAc_ with code 1 instead of the
        // scanner, showing the device number and name. A rename then shows up in App's cached
        // info.
        MainAc_ main = myTab("13800005003");
        main.findViewById(R.id.ll_my_equipment).performClick();
        MyEquiAc_ mine = next(main, MyEquiAc_.class);
        assertEquals(1, mine.getIntent().getIntExtra("code", -1));
        assertEquals("设备编号  20003", text(mine, R.id.tv_code_id));
        assertEquals("设备三", text(mine, R.id.ed_code_name));
        ((EditText) mine.findViewById(R.id.ed_code_name)).setText("客厅");
        tapAndWaitFor(mine, R.id.tv_update, "修改成功");
        waitFor(() -> "客厅".equals(App.getMeInfoEntity().ibeacon_alias));
    }

    @Test
    public void balanceWithdrawsAfterWechatIsBound() throws Exception {
        MainAc_ main = myTab("13800005004");
        main.findViewById(R.id.ll_account).performClick();
        BalanceAc_ balance = next(main, BalanceAc_.class);
        // The user starts with 100.00, and withdrawing with no amount entered only toasts.
        assertEquals("100.00", text(balance, R.id.tv_balance));
        balance.findViewById(R.id.tv_withdrawal).performClick();
        Withdrawal_ withdrawal = next(balance, Withdrawal_.class);

        tapAndWaitFor(withdrawal, R.id.cv_withdraw_money, "提现金额不能为空");
        // The two payout choices exclude each other: selecting one hides the other's tick.
        withdrawal.findViewById(R.id.ll_qy).performClick();
        assertEquals(View.GONE, withdrawal.findViewById(R.id.im_wx_select).getVisibility());
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.im_qy_select).getVisibility());
        withdrawal.findViewById(R.id.ll_wx).performClick();
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.im_wx_select).getVisibility());
        assertEquals(View.GONE, withdrawal.findViewById(R.id.im_qy_select).getVisibility());

        ((EditText) withdrawal.findViewById(R.id.ed_money)).setText("30");
        withdrawal.findViewById(R.id.cv_withdraw_money).performClick();
        WinxinWithdAc_ wechat = next(withdrawal, WinxinWithdAc_.class);
        tapAndWaitFor(wechat, R.id.cv_wxlogin, "绑定成功！");
        Withdrawal_ bound = next(wechat, Withdrawal_.class);
        assertTrue(wechat.isFinishing());

        ((EditText) bound.findViewById(R.id.ed_money)).setText("30");
        // Withdrawing 30 succeeds and leaves 70.00, so 500 exceeds the balance and is refused.
        // Reopening the balance shows 70.00.
        tapAndWaitFor(bound, R.id.cv_withdraw_money, "操作成功");
        ((EditText) bound.findViewById(R.id.ed_money)).setText("500");
        tapAndWaitFor(bound, R.id.cv_withdraw_money, "可提现余额不足");

        main.findViewById(R.id.ll_account).performClick();
        assertEquals("70.00", text(next(main, BalanceAc_.class), R.id.tv_balance));
    }
}
