/*
 * Drives the login screen under Robolectric against the test server. One test requests a code,
 * reads that code back from the server, logs in with it, and checks that a later launch of the
 * login screen goes straight on to the main screen. The other test checks that a malformed number,
 * an empty code and a wrong code each stop the login with a toast and leave no user stored in App.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.activity.LoginAc_;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.app.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void sendsCodeThenLogsInWithItAndLaterSkipsTheForm() {
        String mobile = "13800000101";
        LoginAc_ login = Robolectric.buildActivity(LoginAc_.class).setup().get();
        TextView codes = login.findViewById(R.id.tv_codes);
        ((EditText) login.findViewById(R.id.ed_tell)).setText(mobile);
        codes.performClick();
        // Right after the click the label still shows the original prompt. Only once the send
        // reply arrives, signalled by the toast awaited below, does it switch to the countdown
        // text and stop being clickable.
        assertEquals("获取验证码", codes.getText().toString());
        waitFor(() -> "验证码已经发送".equals(toast()));
        assertTrue(codes.getText().toString().startsWith("重新获取("));
        assertFalse(codes.isClickable());

        ((EditText) login.findViewById(R.id.ed_code)).setText(server.lastCode(mobile));
        login.findViewById(R.id.tv_login).performClick();
        next(login, MainAc_.class);
        assertEquals(mobile, App.getUserEntity().mobile);
        assertTrue(login.isFinishing());

        // With the user from this login now stored in App, a fresh login screen starts MainAc_ and
        // finishes itself during setup instead of showing the form.
        LoginAc_ again = Robolectric.buildActivity(LoginAc_.class).setup().get();
        assertEquals(MainAc_.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void rejectsBadNumberEmptyCodeAndWrongCode() {
        LoginAc_ login = Robolectric.buildActivity(LoginAc_.class).setup().get();
        EditText tell = login.findViewById(R.id.ed_tell);
        View codes = login.findViewById(R.id.tv_codes);
        View go = login.findViewById(R.id.tv_login);
        tell.setText("1380000010");
        assertEquals("手机号码格式不正确", click(codes));
        assertEquals("手机号码格式不正确", click(go));
        // A ten-digit number fails the format check on both buttons, so no code is ever requested
        // for it.
        assertNull(server.lastCode("1380000010"));

        tell.setText("13800000102");
        assertEquals("验证码不能为空", click(go));
        ((EditText) login.findViewById(R.id.ed_code)).setText("abcd");
        go.performClick();
        waitFor(() -> "验证码错误".equals(toast()));
        assertNull(App.getUserEntity());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Clears recorded toasts before clicking and idles the main looper, so the result is only a
     * toast raised by this click's queued work, or null.
     */
    private static String click(View view) {
        ShadowToast.reset();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return toast();
    }
}
