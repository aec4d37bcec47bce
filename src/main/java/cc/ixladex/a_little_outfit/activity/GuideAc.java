/*
 * First-run pager: fills viewpageData with one ImageView per entry of guideImages, shows them full
 * screen in vp_guide, and reveals btn_start_main only on the last page. Pressing the button saves
 * a GuideEntity with isStartMain true in App, opens LoginAc_ and finishes, so Back does not return
 * here. It extends AppCompatActivity directly rather than BaseActivity.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import cc.ixladex.a_little_outfit.Entity.GuideEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.ac_guide)
public class GuideAc extends AppCompatActivity {

    @ViewById
    ViewPager vp_guide;
    @ViewById
    Button btn_start_main;

    /**
     * Filled once in initView; the adapter serves these same instances, so positions map one to
     * one onto guideImages.
     */
    List<ImageView> viewpageData = new ArrayList<>();
    int[] guideImages = {R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3};

    @AfterViews
    void initView() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //屏幕切换
        int i = 0;
        // Three drawables give three pages, indices 0 to 2.
        while (i < guideImages.length) {
            ImageView iv = new ImageView(this);
            iv.setBackgroundResource(guideImages[i]);
            viewpageData.add(iv);
            i++;
        }
        vp_guide.setAdapter(new MyPagerAdapter());
        vp_guide.addOnPageChangeListener(new MyOnPageChangeListener());
        btn_start_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //记录引导已看过,进入登录
                GuideEntity guideEntity = new GuideEntity();
                guideEntity.isStartMain = true;
                App.setGuideEntity(guideEntity);
                startActivity(new Intent(GuideAc.this, LoginAc_.class));
                // finish removes the guide from the back stack before the login screen appears.
                finish();
            }
        });
    }

    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return viewpageData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as its key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view is required: instantiateItem re-adds the same ImageView, and a
            // view that still has a parent cannot be added again.
            container.removeView((View) object);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ImageView im = viewpageData.get(position);
            container.addView(im);
            return im;
        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        // 当滚动状态改变时调用
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        // 当当前页面被滑动时调用
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // 当新的页面被选中时调用
        @Override
        public void onPageSelected(int position) {
            // With three pages the button shows only at position 2; swiping back to 0 or 1 hides
            // it again.
            if (position == viewpageData.size() - 1) {
                btn_start_main.setVisibility(View.VISIBLE);
            } else {
                btn_start_main.setVisibility(View.GONE);
            }
        }
    }
}
