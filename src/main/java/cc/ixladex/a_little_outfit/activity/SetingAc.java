/*
 * Settings screen whose view AndroidAnnotations injects before initView runs; initView turns the
 * shared header layout into a plain titled bar that closes the screen when its arrow is clicked.
 */
package cc.ixladex.a_little_outfit.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 设置
 */
@EActivity(R.layout.ac_seting)
public class SetingAc extends BaseActivity {

    @ViewById
    ImageView black;
    @ViewById
    LinearLayout rl_ll_ff;
    @ViewById
    TextView tv_title;
    @ViewById
    LinearLayout ll_ff;
    @ViewById
    RelativeLayout rl_ff;

    /**
     * Shows the back arrow and title, hides the search row, and colours the header.
     */
    @AfterViews
    void initView() {
        black.setVisibility(View.VISIBLE);
        // Runs after the arrow is made visible; finshAc looks the view up by id and does nothing
        // if the layout lacks it.
        finshAc(R.id.black);
        rl_ll_ff.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("设置");
        // Both header containers get the same colour so no seam shows between them; the coloured
        // ll_ff is then passed to statusBar.
        ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        statusBar(ll_ff);
    }
}
