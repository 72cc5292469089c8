/*
 * Shows a popup over a blurred copy of the previous screen for the SlideMenuItem passed as the
 * "item" extra. The popup shows the item's image, loaded by Ion with the logo as placeholder and
 * error image, its title and message, and a pulsing fixed notice chosen by APP.language_id.
 * Tapping OK or the outer layout closes it with the grow animations.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.faradaj.blurbehind.BlurBehind;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import tr.brirovex.classes.SlideMenuItem;
import tr.brirovex.extras.MyTextView;

public class BluredMessageMenu extends Activity {

    ImageView img;
    MyTextView title, desc, ok, message;
    SlideMenuItem item;
    LinearLayout main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.z_blured_messsage_menu);

        BlurBehind.getInstance()
                .withAlpha(100)
                .withFilterColor(Color.parseColor("#ffffff"))
                .setBackground(this);

        // Needs a serializable "item" extra. If the activity is started without extras,
        // getExtras() returns null and this line throws.
        item = (SlideMenuItem) getIntent().getExtras().getSerializable("item");

        img = (ImageView) findViewById(R.id.img);
        Ion.with(img).placeholder(R.drawable.logo).error(R.drawable.logo)
                .load(item.getImage());
        title = (MyTextView) findViewById(R.id.title);
        title.setText(item.getTitle());
        
        message = (MyTextView) findViewById(R.id.message);
        // The id "1" selects the first text. Any other id, including null, selects the second,
        // because the comparison is called on the literal.
        if ("1".equals(APP.language_id)) {
        	message.setText("\"ÇOK YAKINDA\"");
           } else {
        	   message.setText("\"COMING SOON\"");
           }
        
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.pulse);
        message.startAnimation(myFadeInAnimation);
        
        desc = (MyTextView) findViewById(R.id.desc);
        desc.setText(item.getMessage());

        ok = (MyTextView) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish() so these animations replace the default exit transition.
                overridePendingTransition(R.anim.grow_from_bottom,
                        R.anim.grow_from_top);

            }
        });
        main = (LinearLayout) findViewById(R.id.main);
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.grow_from_bottom,
                        R.anim.grow_from_top);

            }
        });

    }

}
