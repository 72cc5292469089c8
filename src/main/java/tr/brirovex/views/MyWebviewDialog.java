/*
 * Builds a full-screen dialog on a tinted window background, puts the title in the header and
 * wires the close icon to dismiss. The given HTML string is rendered in a WebView.
 */
package tr.brirovex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.R;

/**
 * Shows a title over HTML content (for example the user agreement); the close icon dismisses it.
 */
public class MyWebviewDialog extends Dialog {

    TextView tv_baslik;
    WebView webView1;

    public MyWebviewDialog(Context context, String title, String content) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        // The background is set on the window before the layout is inflated, so the tint lies
        // behind every view.
        getWindow().setBackgroundDrawableResource(R.color.a_black12);
        setContentView(R.layout._a_my_webview_dialog);

        tv_baslik = (TextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(title);

        ImageView img_close = (ImageView) findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webView1 = (WebView) findViewById(R.id.webView1);
        // Transparent so the window's tint shows behind the page instead of the WebView's own
        // white background.
        webView1.setBackgroundColor(Color.TRANSPARENT);
        webView1.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }
}
