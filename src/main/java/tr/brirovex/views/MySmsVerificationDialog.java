/*
 * Ties a countdown to the dialog's visibility. show starts the timer, each tick writes the
 * remaining time through APP.parseTime, and the overridden dismiss cancels it. That holds whether
 * the dialog closes from the close icon, a confirmed code or the timer running out. Callers read
 * return_code from the listener passed to setCustomDismissListener, which fires after any of
 * these.
 */
package tr.brirovex.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

/**
 * Asks for the code sent by SMS within the given time (milliseconds, e.g. "90000"). return_code
 * holds the typed code after confirming, or "" after closing or when the time runs out.
 */
public class MySmsVerificationDialog extends Dialog {

    public String return_code = "";
    TextView tv_desc, tv_time, tv_error;
    EditText et_code;
    CountDownTimer timer;

    public MySmsVerificationDialog(Activity activity, String time) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout._a_my_sms_verification_dialog);
        // With back and outside touches disabled, the dialog closes on its own only through the
        // close icon, a confirmed code or the timeout.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_error = (TextView) findViewById(R.id.tv_error);
        et_code = (EditText) findViewById(R.id.et_code);

        ImageView img_close = (ImageView) findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return_code = "";
                dismiss();
            }
        });

        TextView positive = (TextView) findViewById(R.id.positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = et_code.getText().toString().trim();
                // An empty or whitespace-only entry keeps the dialog open and shows the enter-code
                // message instead.
                if (code.length() > 0) {
                    return_code = code;
                    dismiss();
                } else {
                    tv_error.setText(R.string.s_sms_kodu_gir);
                }
            }
        });

        // time must parse as a long or the constructor throws NumberFormatException. Ticks come
        // every 1000 ms, so "90000" gives about ninety updates before onFinish.
        timer = new CountDownTimer(Long.parseLong(time), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_time.setText(APP.parseTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                return_code = "";
                dismiss();
            }
        };
        // Fills the label before the first tick so the full time shows at once.
        tv_time.setText(APP.parseTime(Long.parseLong(time)));
    }

    public void setDesc(String desc) {
        tv_desc.setText(desc);
    }

    public void setCustomDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }

    @Override
    public void show() {
        super.show();
        // The timer starts only when shown, so time spent before show does not count against the
        // user.
        timer.start();
    }

    @Override
    public void dismiss() {
        // Cancelling first keeps onFinish from firing later and calling dismiss on a dialog that
        // is already gone.
        timer.cancel();
        super.dismiss();
    }
}
