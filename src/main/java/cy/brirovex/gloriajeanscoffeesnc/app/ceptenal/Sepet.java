/*
 * Displays a list of cart items fetched from a server and lets the user raise or lower each item's
 * count or delete it. It then hands the totals to SepetOut for checkout. Every network step runs
 * in an AsyncTask that first fetches APP.online and goes on only when the body is exactly ONLINE,
 * then posts Base64-encoded parameters and reads XML row elements whose parts are Base64 too. Row
 * clicks set selected_item and update_count just before starting the add or delete task, and a
 * successful task starts LoadCartTask, which rebuilds the adapter and the footer WebView. The part
 * fields that LoadCartTask fills are later read by the done button, and errors appear in a sliding
 * status banner that hides itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.SepetItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyInfoDialog;

/**
 * One progress dialog pd is shared by every task. onResume and each row action show it, and
 * whichever task ends the chain dismisses it.
 */
public class Sepet extends Activity {
    private ListView list;
    private lazy adapter;
    /**
     * Replaced only when LoadCartTask succeeds and null before that; the done button treats null
     * like an empty list.
     */
    public ArrayList<  SepetItem > results ;
    /**
     * Filled from the last row of each server reply: part1 to part6 by LoadCartTask, addPart1 and
     * addPart2 by AddItemTask, delPart1 and delPart2 by DeleteItemTask. They are written on a
     * background thread and read later on the UI thread in onPostExecute and the click handlers.
     */
    public String part1[] ,part2,part3,part4,part5,part6, addPart1 , addPart2 , delPart1 , delPart2 ;
    private WebView webView1 ;

    Activity m_activity;
    private MyTextView tv_edit ,tv_baslik;
    private MyTextView tv_done ;
    private TransparentProgressDialog pd; LinearLayout top_left ;


    @Override
    protected void onPause() {
        super. onPause();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built once and reused for every load, add and delete.
        m_activity = this ; pd = new TransparentProgressDialog(m_activity,getString(R.string.s_bekleyiniz),true);
        setContentView(R.layout.z_sepet);

        tv_baslik = (MyTextView)findViewById(R.id.tv_baslik);

        top_left = (LinearLayout)findViewById(R.id.top_left);
        top_left .setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish() ;  } });
        tv_edit = (MyTextView)findViewById(R.id.tv_edit);
        tv_edit  .setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The label shows the action the next tap will take: s_vazgec while editing, s_duzenle
            // otherwise.
            if( editing ) { tv_edit.setText(getString(R.string.s_duzenle)); } else { tv_edit.setText(getString(R.string.s_vazgec)); }
            // Rebinding the visible rows is what shows or hides each row's delete area, because
            // getView reads editing.
            editing = !editing ; if (adapter != null) { adapter.notifyDataSetChanged() ; }
        } });


        tv_done = (MyTextView)findViewById(R.id.tv_done);
        tv_done  .setOnClickListener(new View.OnClickListener() { public void onClick(View v) {

            // part5 carries a server message that blocks checkout when present
            if( part5 == null || part5.contentEquals("") ) {
                // Checkout needs at least one loaded item; with results still null or empty the
                // error banner is shown instead.
                if( results != null && results.size() > 0 ) {
                    // The extras are the values from the most recent successful load, passed as
                    // strings.
                    startActivity(new Intent(m_activity,SepetOut.class)
                            .putExtra("address",part6)
                            .putExtra("order_total_item_count",part4)
                            .putExtra("order_total_payment_amount",part3)
                            .putExtra("make_own","") );
                } else { net_error( 1 ,   getString(R.string.s_sepetinizde_urun_bulunmamaktadir)  ); }
            } else {
                final MyInfoDialog alert = new MyInfoDialog(m_activity,part5);
                alert.setCustomDismiss(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface dialog) { alert.dismiss(); } });
                alert.show();
            }



        } });


        list = (ListView)findViewById(R.id.list);
        // The footer is inflated without a parent and added before any adapter is set; its WebView
        // later renders the part2 HTML.
        View view = LayoutInflater.from(m_activity).inflate(R.layout.z_row_footer_sepet, null);
        webView1 = (WebView) view.findViewById(R.id.webView1);
        list.addFooterView(view);

        tv_status_baslik = (TextView)findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView)findViewById(R.id.tv_status_message);
        // A tap hides the banner early; hideSetting does nothing if the banner is not marked
        // shown.
        lay_status = (LinearLayout)findViewById(R.id.lay_status); lay_status.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            hideSetting();
        } });
        img_status = (ImageView) findViewById(R.id.img_status);



    }



    @Override
    protected void onResume() {
        // Each return to the screen hides any banner at once, without animation, and reloads the
        // cart. LoadCartTask's onPostExecute dismisses the dialog shown here whatever the outcome.
        super.onResume(); if (lay_status != null) { show_status = false; lay_status.setVisibility(View.GONE); }
        pd.show(); new LoadCartTask().execute("");
    }




    /**
     * show_status is true from the start of the show animation until the end of the hide
     * animation.
     */
    boolean show_status = false; LinearLayout lay_status ;
    /**
     * Animates only while the banner is marked shown, so a timer firing after a tap has already
     * hidden it does nothing. Clicks are disabled during the animation so a tap cannot start a
     * second hide.
     */
    protected void hideSetting() {
        if( show_status == true  )
        {
            Animation   anim =   AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            anim.setAnimationListener(new Animation.AnimationListener() { public void onAnimationStart(Animation animation) {
                lay_status.setEnabled(false); lay_status.setClickable(false);
            } public void onAnimationEnd(Animation animation) {
                show_status = false ;  lay_status.setVisibility(View.GONE); lay_status.setEnabled(true); lay_status.setClickable(true);
            } public void onAnimationRepeat(Animation animation) {} });
            lay_status.startAnimation(anim);
        }
    }
    	 /**
    	  * Unlike hideSetting, this does not check show_status, so each call replays the show
    	  * animation. The banner becomes visible and is marked shown when the animation starts,
    	  * and it stays unclickable until the animation ends.
    	  */
    	 protected void showSetting() {

             Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom) ;
             anim.setAnimationListener(new Animation.AnimationListener() {
                     public void onAnimationStart(Animation animation) { lay_status.setVisibility(View.VISIBLE); show_status = true ; lay_status.setClickable(false); lay_status.setEnabled(false); }
                     public void onAnimationEnd(Animation animation) {  lay_status.setEnabled(true); lay_status.setClickable(true); }
                     public void onAnimationRepeat(Animation animation)  { }
             });
             lay_status.startAnimation(anim);

    }


    private TextView tv_status_baslik ,tv_status_message ; ImageView img_status ;
     /**
      * statuscode picks the style: 0 for success, 1 for error, and any other value for warning, so
      * net_error(2, msg) gets the warning icon and colour. The hide is queued 3000 ms later on a
      * Handler bound to the calling thread's looper, so this must run on the UI thread, as the
      * shown callers do.
      */
     public void net_error( int statuscode , String message ) {

         if( statuscode == 0 )
         {
             img_status.setImageResource(R.drawable.s_success);
             lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
             tv_status_baslik.setText(getString(R.string.s_basarili));
         }
         else if( statuscode == 1 )
         {
             img_status.setImageResource(R.drawable.s_error);
             lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
             tv_status_baslik.setText(getString(R.string.s_hata));
         }
         else
         {
             img_status.setImageResource(R.drawable.s_warning);
             lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
             tv_status_baslik.setText(getString(R.string.s_uyari));
         }
         tv_status_message.setText(message);
         showSetting();

         final Handler handler = new Handler();
         handler.postDelayed(new Runnable() {
             public void run() { hideSetting();  } }, 3000);



    }




	/**
	 * Adapter over the list it is given, using each position as the row id. Row buttons start
	 * tasks through the enclosing activity's fields.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList< SepetItem> data ;
		public lazy(  ArrayList< SepetItem>  arr ){ data = arr ; inflater = LayoutInflater.from(m_activity);  }
		@Override public int getCount()  { return data.size(); }
		@Override public long getItemId(int position)  { return position; }
		@Override public SepetItem getItem(int position)  { return data.get(position); }
		private LayoutInflater inflater   = null; 
		
		/**
		 * Caches a row's child views, found once when the row is inflated and stored as its tag.
		 */
		public class ViewHolder {
            MyTextView product , size ,  title1 ,  price1 ,   title2 ,  price2 ,  total ,  count ,  prom_count ;
            ImageView img; ImageView  img_add ; ImageView img_minus ; ImageView prom ; LinearLayout lay_reddet ;
            LinearLayout lay_detail; RelativeLayout lay_prom ;

		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final  ViewHolder viewholder;
			final SepetItem tmp  = data.get(position); 
			
			// Only new rows are inflated. Recycled rows reuse the holder from their tag, so every
			// view state below is set again on each bind; otherwise a row would keep an earlier
			// item's state.
			if (convertView == null)
			{
				viewholder  =  new ViewHolder()    ; convertView = inflater.inflate(R.layout.z_row_sepet, null);
                viewholder.product = (MyTextView) convertView.findViewById(R.id.product);
                viewholder.size = (MyTextView) convertView.findViewById(R.id.size);
                viewholder.title1  = (MyTextView) convertView.findViewById(R.id.title1);
                viewholder.price1 = (MyTextView) convertView.findViewById(R.id.price1);
                viewholder. title2 = (MyTextView) convertView.findViewById(R.id.title2);
                viewholder.price2 = (MyTextView) convertView.findViewById(R.id.price2);
                viewholder. total = (MyTextView) convertView.findViewById(R.id.total);
                viewholder.count = (MyTextView) convertView.findViewById(R.id.count);
                viewholder.prom_count = (MyTextView) convertView.findViewById(R.id.prom_count);
                viewholder.img = (ImageView) convertView.findViewById(R.id.img);
				viewholder.img_add = (ImageView) convertView.findViewById(R.id.img_add);
				viewholder.img_minus = (ImageView) convertView.findViewById(R.id.img_minus);
                viewholder.prom = (ImageView) convertView.findViewById(R.id.prom);
                viewholder.lay_reddet = (LinearLayout) convertView.findViewById(R.id.lay_reddet);
                viewholder.lay_prom  = (RelativeLayout)convertView.findViewById(R.id.lay_prom);
                viewholder.lay_detail= (LinearLayout)convertView.findViewById(R.id.lay_detail);
				convertView.setTag(viewholder); 
			}
			else {viewholder = (ViewHolder) convertView.getTag(); }


            if( editing == true ) { viewholder.lay_reddet.setVisibility(View.VISIBLE); } else { viewholder.lay_reddet.setVisibility(View.GONE); }
            // Listeners are replaced on each bind so they capture this position's item tmp, not
            // the item the recycled row showed before.
            viewholder.lay_reddet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                selected_item = tmp ; pd.show(); new DeleteItemTask().execute(""); } });



            viewholder.img_minus  .setOnClickListener(new View.OnClickListener() {
                // The task is sent the new total, not a step: a count of 3 sends 2 from minus and
                // 4 from plus. Both buttons use the same add-or-update task.
                public void onClick(View v) { update_count = Integer.parseInt(tmp.getProduct_count_in_cart())-1; selected_item= tmp ; pd.show(); new AddItemTask().execute(""); } });
            viewholder.img_add  .setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                update_count = Integer.parseInt(tmp.getProduct_count_in_cart())+1; selected_item= tmp ; pd.show(); new AddItemTask().execute(""); } });
            // Product name holds the name and the size separated by "[-]"
            String dressed = tmp.getProduct_name().replace("\n","");
            // For example "Latte[-]Large" sets product to Latte and size to Large; a name without
            // the separator leaves size empty. Newlines are removed before the split.
            String[]     tempsize= dressed.split("\\[-\\]");
            viewholder.product .setText( tempsize.length > 0 ? tempsize[0] : "" );
            viewholder.size    .setText( tempsize.length > 1 ? tempsize[1] : "" );

            viewholder.title1  .setText( tmp.getOrder_cash_title() );
            viewholder.price1  .setText( tmp.getProduct_price_initial() );
            viewholder.title2  .setText( tmp.getOrder_discount_title() );
            viewholder.price2  .setText( tmp.getProduct_price_discount() );
            viewholder.total   .setText( tmp.getProduct_price_total() );
            viewholder.count   .setText( tmp.getProduct_count_in_cart() );
            viewholder.prom_count.setText( tmp.getPromotion_added_count() );
            // Ion loads both images asynchronously into the views. The product image uses logo2 as
            // placeholder and on error; the promotion image has neither.
            Ion.with(viewholder.img).error(R.mipmap.logo2).placeholder(R.mipmap.logo2).load(tmp.getProduct_image());
            Ion.with(viewholder.prom) .load(tmp.getPromotion_image_url());

            viewholder.img_add = (ImageView) convertView.findViewById(R.id.img_add);
            viewholder.img_minus = (ImageView) convertView.findViewById(R.id.img_minus);

            // Defaults apply when parsing fails: a count of 0 and a maximum of 100.
            int ct= 0 ; int mx= 100 ;
            // Parsing stops at the first failure and keeps whatever it had: a valid count with an
            // unreadable maximum gives ct parsed and mx 100.
            try{ ct  = Integer.parseInt(tmp.getProduct_count_in_cart()); mx  = Integer.parseInt( tmp.getMaximum_item_added()); } catch (Exception e) { }
            // Worked cases: ct 1 disables minus, ct 5 with mx 5 disables add, and ct 3 with mx 5
            // enables both. Disabled buttons are dimmed to 30% opacity.
            if( ct < 2 )
            {
                viewholder.img_minus.setEnabled(false); viewholder.img_minus.setAlpha(0.3f);
                viewholder.img_add.setEnabled(true); viewholder.img_add.setAlpha(1f);
            }
            else if( ct >= mx )
            {
                viewholder.img_add.setEnabled(false); viewholder.img_add.setAlpha(0.3f);
                viewholder.img_minus.setEnabled(true); viewholder.img_minus.setAlpha( 1f );
            }
            else
            {
                viewholder.img_add.setEnabled(true); viewholder.img_add.setAlpha(1f);
                viewholder.img_minus.setEnabled(true); viewholder.img_minus.setAlpha( 1f );
            }

            // These hold the views of whichever row was last bound at position 0 and are
            // reassigned each time that row is bound.
            if( position == 0 ) { first_target = viewholder.lay_detail;  second_target = viewholder.lay_prom ;  }

			return convertView;
		}
		
		}

    /**
     * Set by a row click just before its task starts, then read on that task's background thread.
     */
    SepetItem selected_item ; int update_count = 0 ;
    /**
     * Returns true when part1 is OK, and error when it is FAIL, with delPart2 as the message. Any
     * other reply gives hata, an offline server gives bos, and any exception gives false.
     */
    private class DeleteItemTask extends AsyncTask<String, Void, String >   {
        protected String  doInBackground(String... params) {
            try {
                // The server first reports whether it is online before the cart request is sent
                String str = APP.online;  URL url = new URL(str);
                String str2; String response = "";
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                // The read timeout is 10 s and the connect timeout 15 s; a timeout throws and ends
                // in false.
                urlConnection.setReadTimeout(10000); urlConnection.setConnectTimeout(15000);  urlConnection.setRequestMethod("GET"); urlConnection.setDoInput(true);
                urlConnection.connect(); InputStream in = urlConnection.getInputStream();
                BufferedReader reader01 = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // Lines are joined without separators, so a body of ONLINE followed by a newline
                // still matches exactly.
                while ((str2 = reader01.readLine()) != null) {  response += str2; }
                reader01.close();
                } finally { urlConnection.disconnect(); }
                if(  response.contentEquals("ONLINE") )
                {
                    XMLParser x = new XMLParser();
                    List n = new ArrayList();
                    // Every value is Base64-encoded; with no logged-in user the id sent is 0.
                    n.add(new BasicNameValuePair("param1", APP.base64Encode( APP.main_user != null ? APP.main_user.id : "0" )));
                    n.add(new BasicNameValuePair("param2", APP.base64Encode( selected_item.getProduct_id() )));
                    n.add(new BasicNameValuePair("param3", APP.base64Encode( selected_item.getProduct_price_id())));
                    n.add(new BasicNameValuePair("param4", APP.base64Encode( APP.language_id )));
                    n.add(new BasicNameValuePair("param5", APP.base64Encode( "A")));
                    String temp = APP.post2(n, APP.path + "/cart_controls/delete_selected_product_in_cart.php");

                    if (temp != null && !temp.contentEquals("fail") )
                    {
                        // Everything up to and including the first > is dropped before parsing. If
                        // there is no >, indexOf gives -1 and the whole string is parsed.
                        NodeList nl = x.getDomElement(temp.substring(temp.indexOf(">") + 1)).getElementsByTagName("row");
                        if (  nl != null) {
                            // With several rows, the last row's values are the ones kept.
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                delPart1 = APP.base64Decode(x.getValue(e, "part1"));
                                delPart2 = APP.base64Decode(x.getValue(e, "part2"));
                            }
                            // If delPart1 is null here, contentEquals throws and the catch returns
                            // false.
                            if( delPart1.contentEquals("OK")) {  return "true"; }
                            else if( delPart1.contentEquals("FAIL")) {  return "error"; }
                        }
                    }
                    return "hata";
                }
                else
                {
                    return "bos";
                }
            } catch (Exception  e) { return "false";  } }
        	

        protected void onPostExecute( String   h )
        {
            // On success the dialog stays up, because the reload's onPostExecute dismisses it.
            if (h.contentEquals("true")) {  new LoadCartTask().execute("");
            } else if (h.contentEquals("error")) { if (pd != null) {  pd.dismiss();  }  net_error( 1 , delPart2 );
            }
            else {
                if (pd != null) { pd.dismiss();
                }
                // hata, bos and false all end here with the same retry message.
                net_error( 1 ,  getResources().getString(R.string.s_tekrar_deneyiniz));
            }

        }

    	
    	
    } private class AddItemTask extends AsyncTask<String, Void, String >   {
        /**
         * Uses the same online check and reply handling as DeleteItemTask, but sends update_count
         * as param3 and the price id as param4, and reports through addPart1 and addPart2.
         */
        protected String  doInBackground(String... params) {
            try {
                String str = APP.online;  URL url = new URL(str);
                String str2; String response = "";
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                urlConnection.setReadTimeout(10000); urlConnection.setConnectTimeout(15000);  urlConnection.setRequestMethod("GET"); urlConnection.setDoInput(true);
                urlConnection.connect(); InputStream in = urlConnection.getInputStream();
                BufferedReader reader01 = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while ((str2 = reader01.readLine()) != null) {  response += str2; }
                reader01.close();
                } finally { urlConnection.disconnect(); }
                if(  response.contentEquals("ONLINE") )
                {
                    XMLParser x = new XMLParser();
                    List n = new ArrayList();
                    n.add(new BasicNameValuePair("param1", APP.base64Encode( APP.main_user != null ? APP.main_user.id : "0" )));
                    n.add(new BasicNameValuePair("param2", APP.base64Encode( selected_item.getProduct_id() )));
                    // The count is sent as decimal text; for example 2 becomes "2" before
                    // encoding.
                    n.add(new BasicNameValuePair("param3", APP.base64Encode( update_count+"" )));
                    n.add(new BasicNameValuePair("param4", APP.base64Encode( selected_item.getProduct_price_id())));
                    n.add(new BasicNameValuePair("param5", APP.base64Encode( APP.language_id )));
                    n.add(new BasicNameValuePair("param6", APP.base64Encode( "A")));
                    String temp = APP.post2(n, APP.path + "/cart_controls/add_or_update_item_in_cart.php");

                    if (temp != null && !temp.contentEquals("fail") )
                    {
                        NodeList nl = x.getDomElement(temp.substring(temp.indexOf(">") + 1)).getElementsByTagName("row");
                        if (  nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                addPart1 = APP.base64Decode(x.getValue(e, "part1"));
                                addPart2 = APP.base64Decode(x.getValue(e, "part2"));
                            }
                            if( addPart1.contentEquals("OK")) {  return "true"; }
                            else if( addPart1.contentEquals("FAIL")) {  return "error"; }
                        }
                    }
                    return "hata";
                }
                else
                {
                    return "bos";
                }
            } catch (Exception  e) { return "false";  } }


        protected void onPostExecute( String   h )
        {
            // As in DeleteItemTask, success leaves the dialog for the reload to dismiss.
            if (h.contentEquals("true")) {  new LoadCartTask().execute("");
            } else if (h.contentEquals("error")) { if (pd != null) {  pd.dismiss();  }  net_error( 1 , addPart2 );
            }
            else {
                if (pd != null) { pd.dismiss();
                }
                net_error( 1 ,  getResources().getString(R.string.s_tekrar_deneyiniz));
            }

        }


    }



    /**
     * Toggled by tv_edit and read by getView to decide whether each row's delete area is visible.
     */
    boolean editing = false ;

    /**
     * Assigned only in getView, from the row at position 0.
     */
    public LinearLayout first_target; public RelativeLayout second_target;
    
    /**
     * Returns true for a parsed list, which may be empty, and error when part3 is empty. A null or
     * fail reply gives hata, an offline server gives bos, and any exception gives false.
     * onPostExecute treats every result other than true the same way.
     */
    private class LoadCartTask extends AsyncTask<String, Void, String >   {
        protected String  doInBackground(String... params) {
            try {
                String str = APP.online;  URL url = new URL(str);
                String str2; String response = "";
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                urlConnection.setReadTimeout(10000); urlConnection.setConnectTimeout(15000);  urlConnection.setRequestMethod("GET"); urlConnection.setDoInput(true);
                urlConnection.connect(); InputStream in = urlConnection.getInputStream();
                BufferedReader reader01 = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while ((str2 = reader01.readLine()) != null) {  response += str2; }
                reader01.close();
                } finally { urlConnection.disconnect(); }
                if(  response.contentEquals("ONLINE") )
                {
                    XMLParser x = new XMLParser();
                    // Items are collected into a new list on the background thread. onPostExecute
                    // makes it results and gives it to the adapter only on success.
                    loaded = new ArrayList< SepetItem >();
                    List n = new ArrayList();
                    n.add(new BasicNameValuePair("param1", APP.base64Encode( APP.main_user != null ? APP.main_user.id : "0" )));
                    n.add(new BasicNameValuePair("param2", APP.base64Encode( APP.language_id)));
                    n.add(new BasicNameValuePair("param3", APP.base64Encode( "A")));
                    String temp = APP.post2(n, APP.path + "/cart_controls/get_cart_product_data_list.php");
                    if (temp != null && !temp.contentEquals("fail") )
                    {
                        NodeList nl = x.getDomElement(temp.substring(temp.indexOf(">") + 1)).getElementsByTagName("row");
                        if (  nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                // part1 is split on [##] into one string per item.
                                part1 = APP.base64Decode(x.getValue(e, "part1")).split("\\[##\\]");
                                part2 = APP.base64Decode(x.getValue(e, "part2"));
                                part3 = APP.base64Decode(x.getValue(e, "part3"));
                                part4 = APP.base64Decode(x.getValue(e, "part4"));
                                part5 = APP.base64Decode(x.getValue(e, "part5"));
                                part6 = APP.base64Decode(x.getValue(e, "part6"));
                            }
                            // An empty part3 returns error. Splitting an empty part1 gives one
                            // empty element, so the part1[0] check below leaves the list empty and
                            // still returns true.
                            if( !part3.contentEquals("")) {
                                // Items are separated by "[##]", their fields by "[#]"
                                if( !part1[0].contentEquals("")) {
                                    for( int i =0 ; i < part1.length ; i ++) {
                                        // Missing fields become empty and fields past the
                                        // thirteenth are ignored: a[#]b gives a and b followed by
                                        // eleven empty strings.
                                        tempsize = part1[i].split("\\[#\\]");
                                        obj = new SepetItem(
                                                tempsize.length > 0 ? tempsize[0] : "" ,
                                                tempsize.length > 1 ? tempsize[1] : "",
                                                tempsize.length > 2 ? tempsize[2] : "",
                                                tempsize.length > 3 ? tempsize[3] : "",
                                                tempsize.length > 4 ? tempsize[4] : "",
                                                tempsize.length > 5 ? tempsize[5] : "",
                                                tempsize.length > 6 ? tempsize[6] : "",
                                                tempsize.length > 7 ? tempsize[7] : "",
                                                tempsize.length > 8 ? tempsize[8] : "",
                                                tempsize.length > 9 ? tempsize[9] : "",
                                                tempsize.length > 10 ? tempsize[10] : "",
                                                tempsize.length > 11 ? tempsize[11] : "",
                                                tempsize.length > 12 ? tempsize[12] : "");

                                        loaded.add(obj);
                                    }
                                }
                                    return "true";
                            }
                            else
                            {
                                return "error";
                            }
                        }
                    }
                    return "hata";
                }
                else
                {
                    return "bos";
                }
            } catch (Exception  e) { return "false";  } }
        /**
         * Scratch fields of this task. loaded is created fresh inside doInBackground on every run.
         */
        String  tempsize[];
        SepetItem obj;
        ArrayList< SepetItem > loaded;




        protected void onPostExecute( String   h )
        {
            // The dialog is dismissed for every outcome, including reloads started by the add and
            // delete tasks.
            if (pd != null) {
                pd.dismiss();
            }
            if (h.contentEquals("true")) {
                // A new adapter is built over the new list on each successful load, and results
                // refers to that same list.
                results = loaded; adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The footer renders part2 as HTML with JavaScript enabled and a fully transparent
                // background, so the list background shows through.
                webView1.getSettings().setJavaScriptEnabled(true);
                webView1.setBackgroundColor(0x00000000);
                webView1.loadDataWithBaseURL("", part2, "text/html", "UTF-8", "");
            }
            else {
                // error, hata, bos and false all give the same retry message, and the previous
                // list stays in place.
                net_error( 1 ,  getResources().getString(R.string.s_tekrar_deneyiniz));
            }

        }


    }


}
