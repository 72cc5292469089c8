/*
 * Builds a full-screen confirmation dialog from an icon, an optional title, a message and two
 * button labels. Callers can then attach click handlers, hide either button and set a dismiss
 * listener. A button tap does not close the dialog by itself, so each handler must call dismiss.
 */
package tr.brirovex.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.R;

public class MyApproveDialog extends Dialog {

    ImageView img;
    TextView title,content,negative,positive;

    /**
     * cancelable controls both back-button and outside-touch cancelling. An img of 0 hides the
     * icon instead of loading a resource.
     */
    public MyApproveDialog(Context context, int img, String title, String content,String positive,String negative, boolean cancelable) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout._a_my_approve_dialog);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);



        this.img = findViewById(R.id.img);
        if(img!=0) this.img.setImageResource(img);
        else this.img.setVisibility(View.GONE);

        // title must not be null. An empty title skips the lookup, so the title field stays null
        // and that view keeps whatever visibility the layout gives it.
        if(!title.contentEquals("")) {
            this.title = findViewById(androidx.media.R.id.title);
            this.title.setText(title);
            this.title.setVisibility(View.VISIBLE);
        }

        this.content = findViewById(R.id.content);
        this.content.setText(content);

        this.negative = findViewById(R.id.negative);
        this.negative.setText(negative);

        this.positive = findViewById(R.id.positive);
        this.positive.setText(positive);

    }

    /**
     * The buttons do nothing until a listener is set here; each call replaces the previous
     * listener.
     */
    public void setNegativeClicl(View.OnClickListener listener){
        negative.setOnClickListener(listener);
    }

    public void setPositiveClicl(View.OnClickListener listener){
        positive.setOnClickListener(listener);
    }

    public void setPositiveButtonVisibility(boolean isVisible){
        if(isVisible) positive.setVisibility(View.VISIBLE);
        else positive.setVisibility(View.GONE);
    }

    public void setNegativeButtonVisibility(boolean isVisible){
        if(isVisible) negative.setVisibility(View.VISIBLE);
        else negative.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setCustomDismissListener(OnDismissListener listener){
        setOnDismissListener(listener);
    }

}
