/*
 * Shows a popup over a blurred copy of the previous screen, built from the "item" string extra
 * split on "[-]". The first field is HTML shown in a WebView, the optional second field labels the
 * button, and the optional third field is an action code. For three known codes the button opens
 * the QR screen, CeptenAlCategories or PromotionMyProms, and it opens NewLogin instead when
 * APP.main_user is null. Tapping the outer layout closes the popup.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.faradaj.blurbehind.BlurBehind;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.QrKod;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.CeptenAlCategories;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.PromotionMyProms;

import tr.brirovex.extras.MyTextView;

public class BluredMessageMenu2 extends Activity {

    String[] item;
    MyTextView ok;
    LinearLayout main;
	private WebView webView1;
	/**
	 * Stays "" unless a "caller" extra is given. It is then passed on as the "title" extra to
	 * CeptenAlCategories.
	 */
	private String caller = "";
	private Activity m_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_blured_messsage_menu);

        BlurBehind.getInstance()
                .withAlpha(100)
                .withFilterColor(Color.parseColor("#ffffff"))
                .setBackground(this);

       // For example, "<p>Hi</p>[-]OK[-]CLS" gives three fields. The OK handler reads infos[2], and
       // without a third field the button only closes.
       final String[] infos= getIntent().getExtras().getString("item").split("\\[-\\]");
       if(getIntent().hasExtra("caller")){
    	   caller = getIntent().getExtras().getString("caller");
       }
        
       webView1 = (WebView) findViewById(R.id.webView1);
	   webView1.setBackgroundColor(Color.TRANSPARENT);
	   // infos[0] always exists because split returns at least one element. An item with no "[-]"
	   // shows as plain HTML with the default OK label.
	   webView1.loadDataWithBaseURL("", infos[0], "text/html", "UTF-8", "");

	   
	   ok = (MyTextView) findViewById(R.id.ok);
       ok.setText(infos.length>1 ? infos[1] : getString(R.string.s_tamam));
       	   
       ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Any code other than "CLS" and the three codes below matches no branch, so the
            	// button then does nothing.
            	if(infos.length<3 || infos[2].contentEquals("CLS")){
                finish();
            	}else if(infos[2].contentEquals("PRESENTFORQRCODE")){
            		
            		   if(APP.main_user!=null){
            			   Intent i = new Intent(m_activity,QrKod.class); 
	                  		startActivity(i);
	              	       finish();	    	 
                  	   }else{
	                  		// The login path does not call finish(), so this popup stays
	                  		// underneath the login screen.
	                  		Intent is = new Intent(m_activity, NewLogin.class); 
	                  		startActivity(is);
                  	   }
            		   
            	}else if(infos[2].contentEquals("SEGUEFORCEPTENALVIEW")){
                  	
            		 // As with the QR branch, a user who is not logged in is sent to NewLogin
            		 // while the popup stays open.
            		 if(APP.main_user == null ){
             			  Intent ilogin = new Intent(m_activity,NewLogin.class); 
                      		startActivity(ilogin);
             		  }else{
            		Intent iceptenal = new Intent(m_activity,CeptenAlCategories.class); 
            		iceptenal.putExtra("title",caller);
                	startActivity(iceptenal);
            	    finish();
             		  }
            	}else if(infos[2].contentEquals("SEGUEFORGIFTSANDPROMOTIONS")){      		
            		
            		 if(APP.main_user == null ){
            			  Intent ilogin = new Intent(m_activity,NewLogin.class); 
                 		startActivity(ilogin);
            		  }else{
	          
	            // Opened without extras, unlike CeptenAlCategories, which gets the caller as its
	            // title.
	            Intent iprom = new Intent(m_activity,PromotionMyProms.class); 	
                startActivity(iprom);
            	  finish();
	            }
            	}  
            }
        });
       
       main = (LinearLayout) findViewById(R.id.main);
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
