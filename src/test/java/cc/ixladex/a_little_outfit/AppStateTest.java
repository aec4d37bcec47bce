/*
 * Two checks on app-wide state, run on AppTestBase's set-up with its stub server and App's static
 * caches cleared. The first checks that CrashHandler is the installed default handler. It then
 * makes a recording handler the one CrashHandler passes on to, crashes a worker thread, and checks
 * both the report received by the stub server and the hand-on. The second test sets all six cached
 * entities, nulls App's static fields as a process restart would, and checks that the getters
 * return the same values.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cc.ixladex.a_little_outfit.Entity.BalanceEntity;
import cc.ixladex.a_little_outfit.Entity.CondeEntity;
import cc.ixladex.a_little_outfit.Entity.GuideEntity;
import cc.ixladex.a_little_outfit.Entity.MeInfoEntity;
import cc.ixladex.a_little_outfit.Entity.MeumListEntity;
import cc.ixladex.a_little_outfit.Entity.MeunEntity;
import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.util.CrashHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AppStateTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), installed);
        // CrashHandler's mDefaultHandler field is read, so the finally block can restore the chain
        // as it was at install.
        Thread.UncaughtExceptionHandler before = ReflectionHelpers.getField(installed, "mDefaultHandler");
        List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
        // Order matters: the recorder must be the default before init(), so that init() takes it
        // as the handler to pass exceptions on to; the assertions below require init() to leave
        // CrashHandler handling the worker's crash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("crash-7");
            });
            worker.start();
            // The uncaught handler runs on the dying thread before it ends, so join() returns only
            // after it is done; the test relies on the report having reached the server by then.
            worker.join();
            // The last report is taken because the server is static and shared, and may still hold
            // reports from earlier tests.
            String report = server.reports().get(server.reports().size() - 1);
            // The expected form is that of printStackTrace: the exception's toString() followed by
            // stack lines starting with a tab and "at ".
            assertTrue(report, report.startsWith("java.lang.IllegalStateException: crash-7\n\tat "));
            assertTrue(report.contains("AppStateTest"));
            assertEquals("crash-7", handedOn.get(0).getMessage());
        } finally {
            // The original default handler is restored first, then init() runs again so
            // CrashHandler wraps it once more for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void entitiesSurviveARestart() {
        // The static cache fields of App, the same set AppTestBase clears before each test.
        String[] fields = {"userEntity", "meumListEntity", "condeEntity", "meInfoEntity", "balanceEntity", "guideEntity"};
        // Every getter starts out null, so the values checked below can only come from this test's
        // setters.
        assertNull(App.getUserEntity());
        assertNull(App.getMeumListEntity());
        assertNull(App.getCondeEntity());
        assertNull(App.getMeInfoEntity());
        assertNull(App.getBalanceEntity());
        assertNull(App.getGuideEntity());
        UserEntity user = new UserEntity();
        user.id = 7;
        user.mobile = "13800000701";
        App.setUser(user);
        MeumListEntity menus = new MeumListEntity();
        MeunEntity menu = new MeunEntity();
        menu.id = 3;
        menu.name = "动画";
        menus.meunEntitiesl = Collections.singletonList(menu);
        App.setmeumListEntity(menus);
        CondeEntity code = new CondeEntity();
        code.myCode = "ABC234";
        App.setCondeEntity(code);
        MeInfoEntity device = new MeInfoEntity();
        device.id = 12;
        device.ibeacon_alias = "客厅";
        App.setMeInfoEntity(device);
        BalanceEntity balance = new BalanceEntity();
        balance.withdrawals_balance = "8.50";
        App.setBalanceEntity(balance);
        GuideEntity guide = new GuideEntity();
        guide.isStartMain = true;
        App.setGuideEntity(guide);
        for (String field : fields) {
            // With the in-memory copies gone, each getter below can only return the values by
            // reading them back from where the setters persisted them.
            ReflectionHelpers.setStaticField(App.class, field, null);
        }
        assertEquals("13800000701", App.getUserEntity().mobile);
        assertEquals(7, App.getUserEntity().id);
        assertEquals("动画", App.getMeumListEntity().meunEntitiesl.get(0).name);
        assertEquals(3, App.getMeumListEntity().meunEntitiesl.get(0).id);
        // isSelect is never set, so this checks that the default false comes back unchanged.
        assertFalse(App.getMeumListEntity().meunEntitiesl.get(0).isSelect);
        assertEquals("ABC234", App.getCondeEntity().myCode);
        assertEquals("客厅", App.getMeInfoEntity().ibeacon_alias);
        assertEquals(12, App.getMeInfoEntity().id);
        assertEquals("8.50", App.getBalanceEntity().withdrawals_balance);
        assertTrue(App.getGuideEntity().isStartMain);
    }
}
