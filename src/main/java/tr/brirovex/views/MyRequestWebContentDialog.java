/*
 * Shows HTML content in a transparent WebView above two buttons whose labels come from the
 * constructor and whose click actions and visibility are set afterwards. The content is rendered
 * at once in the constructor; the buttons do nothing until setPositiveClicl or setNegativeClicl
 * attaches a listener, and neither dismisses the dialog by itself.
 */
package tr.brirovex.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.R;

public class MyRequestWebContentDialog extends Dialog {

    Context m_activity;
    TextView positive, negative;
    WebView webView1;

    public MyRequestWebContentDialog(Context context, String content, String first_button, String second_button, boolean is_cancelable) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        m_activity = context;

        getWindow().setBackgroundDrawableResource(R.color.a_black12);
        setContentView(R.layout._a_my_request_web_content_dialog);
        // The same flag governs both the back key and taps outside the dialog.
        setCancelable(is_cancelable);
        setCanceledOnTouchOutside(is_cancelable);

        negative = (TextView) findViewById(R.id.negative);
        negative.setText(second_button);

        positive = (TextView) findViewById(R.id.positive);
        positive.setText(first_button);

        webView1 = (WebView) findViewById(R.id.webView1);
        webView1.setBackgroundColor(Color.TRANSPARENT);
        // Rendered from the string itself as HTML in UTF-8, with empty base and history URLs.
        webView1.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }

    public void setNegativeClicl(View.OnClickListener onClickListener) {
        negative.setOnClickListener(onClickListener);
    }

    public void setPositiveClicl(View.OnClickListener onClickListener) {
        positive.setOnClickListener(onClickListener);
    }

    public void setPositiveButtonVisibility(boolean is_visible) {
        if (is_visible) {
            positive.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button frees its space in the layout.
            positive.setVisibility(View.GONE);
        }
    }

    public void setNegativeButtonVisibility(boolean is_visible) {
        if (is_visible) {
            negative.setVisibility(View.VISIBLE);
        } else {
            negative.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Forwards to setOnDismissListener, so a later call replaces the earlier listener.
     */
    public void setCustomDismiss(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }

}
