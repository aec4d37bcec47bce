/*
 * Checks the splash screen's branch on the guide state kept by App: at first it moves on to
 * GuideAc_, and once App.setGuideEntity holds an entity with isStartMain true, a fresh SplashAc_
 * moves on to LoginAc_ instead.
 */
package cc.ixladex.a_little_outfit;

import cc.ixladex.a_little_outfit.Entity.GuideEntity;
import cc.ixladex.a_little_outfit.activity.GuideAc_;
import cc.ixladex.a_little_outfit.activity.LoginAc_;
import cc.ixladex.a_little_outfit.activity.SplashAc_;
import cc.ixladex.a_little_outfit.app.App;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTestBase {

    @Test
    public void opensGuideOnFirstRunAndLoginOnceGuideIsDone() {
        next(Robolectric.buildActivity(SplashAc_.class).setup().get(), GuideAc_.class);

        GuideEntity done = new GuideEntity();
        done.isStartMain = true;
        App.setGuideEntity(done);
        next(Robolectric.buildActivity(SplashAc_.class).setup().get(), LoginAc_.class);
    }
}
