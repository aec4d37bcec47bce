/*
 * Shows the menu entries held by App as a flow of tappable labels, highlighting the one at the
 * position passed in the "isSelect" extra. Tapping a label returns result code 1 with the entry's
 * id under "index" and its position under "i", then closes the screen.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.MeumListEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.commonlib.widget.FlowLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.ac_meum)
public class MeumAc extends BaseActivity {
    @ViewById
    LinearLayout ll_ff;
    @ViewById
    RelativeLayout rl_ff;
    @ViewById
    TextView tv_title;
    @ViewById
    FlowLayout fl_layout;
    MeumListEntity meumListEntity;
    private int index;

    @AfterViews
    void initView() {
        ll_ff.setBackgroundColor(Color.TRANSPARENT);
        rl_ff.setBackgroundColor(Color.TRANSPARENT);
        tv_title.setVisibility(View.GONE);
        statusBar(ll_ff);
        // App must already hold a menu list, since indata reads it without a null check.
        meumListEntity = App.getMeumListEntity();
        // Without the extra, position 0 is highlighted.
        index = getIntent().getIntExtra("isSelect", 0);
        indata();
    }

    private void indata() {
        for (int i = 0; i < meumListEntity.meunEntitiesl.size(); i++) {
            // A final copy of the loop index, so each listener keeps its own position.
            final int finalI = i;
            LinearLayout linearLayout = new LinearLayout(this);
            // setPadding values are in pixels, while setTextSize(16) below is in scaled pixels.
            linearLayout.setPadding(80, 10, 10, 10);
            TextView textView = new TextView(this);
            if (index == i) {
                textView.setTextColor(Color.parseColor("#529df4"));
            } else {
                textView.setTextColor(Color.BLACK);
            }
            textView.setText(meumListEntity.meunEntitiesl.get(i).name);
            textView.setPadding(8, 8, 8, 8);
            textView.setTextSize(16);
            linearLayout.addView(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Example: with entries whose ids are 7 and 9, tapping the second returns
                    // index 9 and i 1.
                    int id = meumListEntity.meunEntitiesl.get(finalI).id;
                    bundle.putInt("index", id);
                    bundle.putInt("i", finalI);
                    intent.putExtras(bundle);
                    setResult(1, intent);
                    finish();
                }
            });
            fl_layout.addView(linearLayout);
        }
    }
}
