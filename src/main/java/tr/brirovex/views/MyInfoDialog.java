package tr.brirovex.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.R;

/**
 * Full-screen dialog that shows one message from the server with an OK button that closes it.
 * What happens on close is up to the caller (setCustomDismiss).
 */
public class MyInfoDialog extends Dialog {

    TextView content, positive;

    public MyInfoDialog(Context context, String message) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout._a_my_info_dialog);

        content = findViewById(R.id.content);
        content.setText(message);

        positive = findViewById(R.id.positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setCustomDismiss(OnDismissListener listener) {
        setOnDismissListener(listener);
    }
}
