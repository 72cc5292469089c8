/*
 * Menu screen with four actions: going back, starting a new send in FireNewCoffee, and opening
 * AvaitingFirings or FiringHistory. Only the FireNewCoffee launch waits for a result, and a
 * RESULT_OK from it closes this screen too. Together with FireNewCoffee, this passes a completed
 * send back through both screens to whatever opened this one.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.R;

import tr.brirovex.extras.TransparentProgressDialog;

public class Firing extends Activity {
    Activity m_activity;
    TransparentProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Created here but never shown by this screen's own code.
        progressDialog = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout._z_firing);
        // The header views looked up next come from this stub's layout, so it must be inflated
        // first.
        ViewStub stub = (ViewStub) findViewById(R.id.lay_stub);
        stub.setLayoutResource(R.layout._b_top_img_txt_emp);
        stub.inflate();
        TextView tv_baslik = (TextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_fire));
        tv_baslik.setTextColor(getResources().getColor(R.color.a_white11));

        LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout lay_new_fire = (LinearLayout) findViewById(R.id.lay_new_fire);
        lay_new_fire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is what onActivityResult checks.
                startActivityForResult(new Intent(m_activity, FireNewCoffee.class), 1);
            }
        });

        TextView tv_waiting = (TextView) findViewById(R.id.tv_waiting);
        tv_waiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a result, so returning from the waiting list or history always
                // leaves this menu open.
                startActivity(new Intent(m_activity, AvaitingFirings.class));
            }
        });

        TextView tv_history = (TextView) findViewById(R.id.tv_history);
        tv_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, FiringHistory.class));
            }
        });

        ImageView img_left = (ImageView) findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_prew);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishing on RESULT_OK closes the menu after a completed send; any other result, such as
        // a back press in FireNewCoffee, keeps it open.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }
}
