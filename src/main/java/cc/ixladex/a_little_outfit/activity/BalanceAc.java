/*
 * Shows the withdrawable balance held in App's BalanceEntity and opens the withdrawal screen on
 * tap. The value is read once in initView, so a change made while Withdrawal_ is open shows only
 * when this activity is created again.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.ac_balance)
public class BalanceAc extends BaseActivity {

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
    @ViewById
    TextView tv_code;
    @ViewById
    TextView tv_balance;
    @ViewById
    LinearLayout tv_withdrawal;


    @AfterViews
    void initView() {
        // tv_code gets its text but stays hidden on this screen.
        tv_code.setVisibility(View.GONE);
        tv_code.setText("明细");
        black.setVisibility(View.VISIBLE);
        finshAc(R.id.black);
        rl_ll_ff.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("账户余额");
        ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        statusBar(ll_ff);
        // With no BalanceEntity in App, tv_balance keeps its layout text; only withdrawals_balance
        // is shown, not balance or cold_balance.
        if (App.getBalanceEntity()!=null){
            tv_balance.setText(App.getBalanceEntity().withdrawals_balance);
        }
        tv_withdrawal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen stays on the back stack, unlike EquipmentAc which finishes after
                // scanning.
                startActivity(new Intent(BalanceAc.this, Withdrawal_.class));
            }
        });
    }
}
