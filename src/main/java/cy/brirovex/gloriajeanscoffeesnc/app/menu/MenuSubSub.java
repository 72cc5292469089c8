/*
 * Shows one product's detail screen: its title and price from the ProductItem passed in the
 * starting intent, its image, a cart-count badge, a promo image and a list of its price options.
 * Each time the screen comes to the front, DetailsConnection checks that the server is online and
 * then fetches the details as XML. The results are stored in part1 to part4 and results, and
 * fillComponents reads them on the UI thread. Tapping a priced row stores its price id and runs
 * CartConnection, which opens Sepet on success. The favorite button runs FavoriteConnection, and
 * failures appear in a sliding status banner that hides itself after a few seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.Sepet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.ProductItem;
import tr.brirovex.classes.ProductPriceItem;
import tr.brirovex.extras.InternalStorageContentProvider;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MenuSubSub extends Activity{
	
	private LinearLayout lay_screen;
	Activity m_activity;
	ImageView img_home, img_fav, img_share, img_zoom, img, prom2;
	MyTextView tv_name, tv_prep;
	LinearLayout lay_status, top_left;
	TextView tv_status_baslik, tv_status_message;
	ImageView img_status;
	
	private MyTextView badge;
	private RelativeLayout top_right;
	/**
	 * Set by a priced row's click just before CartConnection starts, and sent as its param4.
	 */
	protected String selected_price_id = "";

	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Chosen in onCreate: the external storage root when it is mounted, otherwise the app's
	 * private files directory.
	 */
	private File mFileTemp;

	TransparentProgressDialog pd;
	private MyTextView tv_baslik;
	
	/**
	 * True while the status banner is showing or sliding in; hideSetting does nothing while it is
	 * false.
	 */
	boolean show_status = false;
	/**
	 * Last product image loaded by fillComponents, or null after a failed load; zoom displays
	 * whatever this holds at the time of the tap.
	 */
	Bitmap bitmap = null;
	private ArrayList<ProductPriceItem> results;
	/**
	 * Entries of the last row's part1, split on the literal "[--]"; DetailsConnection turns each
	 * entry into one ProductPriceItem.
	 */
	public String[] part1;
	/**
	 * part2 is the cart count text, part3 the image URL loaded into img, and part4 the image URL
	 * loaded into prom2, all taken from the last row of the details response.
	 */
	public String part2, part3, part4;
	ListView list;
	private lazy adapter;
	/**
	 * Status word and message from the last row of the cart response; addPart2 is shown in the
	 * banner when addPart1 is "FAIL".
	 */
	public String addPart1, addPart2;
	public String favPart1;
	ProductItem item;
	/**
	 * Parsed from part2 in fillComponents and 0 until the first successful fetch; the cart button
	 * opens Sepet only while it is above zero.
	 */
	int count = 0;
	
	@Override
	protected void onResume(){
		super.onResume();
	    if(lay_status != null){
	    	// Drops a banner left open when the screen was last paused, without animating it, and
	    	// clears the flag so a pending delayed hideSetting does nothing.
	    	show_status = false;
	    	lay_status.setVisibility(View.GONE);
	    }
	    // Dismissed by DetailsConnection.onPostExecute whatever the result.
	    pd.show();
		new DetailsConnection().execute("");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
        } else {
        	mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
		
		pd = new TransparentProgressDialog(m_activity, m_activity.getString(R.string.s_bekleyiniz), true);
		Intent intent = getIntent();
		// The starting intent must carry a serializable ProductItem under the key "item"; every
		// later request uses its id.
		item = (ProductItem) intent.getExtras().getSerializable("item");
		
		setContentView(R.layout.z_menu_sub_sub);

	 	top_left = (LinearLayout) findViewById(R.id.top_left);
	 	top_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
		    	finish();
			}   		
	 	});
	 	
	 	top_right = (RelativeLayout) findViewById(R.id.top_right);
	 	top_right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// A tap before the first successful fetch, or with an empty cart, does nothing.
				if(count > 0){
	    			startActivity(new Intent(m_activity, Sepet.class)); 
				}
			}
		});
	 			
		lay_screen = (LinearLayout) findViewById(R.id.lay_screen);
		list = (ListView) findViewById(R.id.list);
	
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(item.getTitle());
		tv_name = (MyTextView) findViewById(R.id.tv_name);
		tv_name.setTypeface(APP.type2);
		tv_name.setText(item.getTitle());
		tv_prep = (MyTextView) findViewById(R.id.tv_prep);
		tv_prep.setTypeface(APP.type2);
		tv_prep.setText(item.getPrice());
		img = (ImageView) findViewById(R.id.img);
		
		badge = (MyTextView) findViewById(R.id.badge);
		prom2 = (ImageView) findViewById(R.id.prom2);
		
	    img_home = (ImageView) findViewById(R.id.img_home);
	    img_home.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				Intent intent = new Intent(m_activity, Main.class);
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Main instance in the task and
				// finishes the activities stacked above it, this one included.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
								Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}   		
	    });
	    img_fav = (ImageView) findViewById(R.id.img_fav);
	    img_fav.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Only a logged-in user can toggle a favorite; a guest is sent to the login screen
				// and no request is made.
				if(APP.main_user != null){
			    	pd.show();
					new FavoriteConnection().execute("");
				}
				else{
					startActivity(new Intent(m_activity, NewLogin.class));
				}
			}   		
	    });
	    img_share = (ImageView) findViewById(R.id.img_share);
	    img_share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
			     // The drawing cache is enabled only long enough to snapshot the visible screen
			     // layout into a bitmap for sharing.
			     lay_screen.setDrawingCacheEnabled(true);
			     Bitmap bitmap = Bitmap.createBitmap(lay_screen.getDrawingCache());
			     lay_screen.setDrawingCacheEnabled(false);
			     File dir = Environment.getExternalStorageDirectory();
			     File myDir=new File(dir.getAbsolutePath() + "/temp/");
			     myDir.mkdirs();
			     // The same file name is used on every share, so each share overwrites the
			     // previous image.
			     File file = new File (myDir, "sample_wallpaper.png");
			     try {
			         FileOutputStream ostream = new FileOutputStream(file);
			         bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			         ostream.flush();
			         ostream.close();
					Uri uri;
					// From API 24 the written file is exposed through FileProvider; older versions
					// pass InternalStorageContentProvider.CONTENT_URI instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						uri = FileProvider.getUriForFile(
								m_activity,
								"cy.brirovex.gloriajeanscoffeesnc.provider",
								file);
					} 
					else{
						uri = InternalStorageContentProvider.CONTENT_URI;
					}
			         Intent intent = new Intent();
			         intent.setAction(Intent.ACTION_SEND);
			         intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			         intent.putExtra(Intent.EXTRA_STREAM, uri);
			         intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
			         intent.setType("text/plain");
			         intent.setType("image/*");
			         startActivity(Intent.createChooser(intent, getString(R.string.s_paylas)));
			     } catch (Exception e) {
			         e.printStackTrace();
			     }
            }   		
	    });
	    img_zoom = (ImageView) findViewById(R.id.img_zoom);
	    img_zoom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
			    zoom();
			}   		
	    });
	    
	    // Initial icon from the item's fav flag, where "1" means on; FavoriteConnection updates it
	    // later from the server's reply.
	    if(item.getFav().contentEquals("1")){
	    	img_fav.setImageResource(R.drawable.b_menu_fav_on);
	    }
	    else{
	    	img_fav.setImageResource(R.drawable.b_menu_fav_off);
	    }
	    
		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
	    
	    lay_status = (LinearLayout)findViewById(R.id.lay_status);
	    // Tapping the banner hides it before the three-second timer in net_error does.
	    lay_status.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				hideSetting();
			}
		});
	    img_status = (ImageView)findViewById(R.id.img_status);
	}

	/**
	 * Called only when DetailsConnection returns "true", so part2 to part4 and results have been
	 * filled by that fetch.
	 */
	private void fillComponents(){
		try{
			// For example, part2 "3" sets count to 3 and the badge shows "3". A non-numeric part2
			// throws, and the exception is ignored, so count keeps its previous value, which is 0
			// on the first fetch.
			count = Integer.parseInt(part2);
		}
		catch(Exception e){}
		if(count > 0){
			badge.setText(part2);
			badge.setVisibility(View.VISIBLE);
		}
		else
			badge.setVisibility(View.GONE);
		
		// Ion loads the image asynchronously, and the callback runs later on the UI thread. On
		// failure, bitmap is cleared and the logo is shown, so zoom never shows an image from an
		// earlier load.
		Ion.with(m_activity).load(part3).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>(){
			@Override
			public void onCompleted(Exception ex, Bitmap result){
				if(result != null){
					bitmap = result;
					img.setImageBitmap(bitmap);
				}
				else{
					bitmap = null;
					img.setImageResource(R.drawable.logo);
				}
			}
		});
		
		// Passing the ImageView to Ion loads part4 straight into prom2.
		Ion.with(prom2).load(part4);
		
    	Handler handler = new Handler();
		// The pulse animation on prom2 starts 250 ms after the fill.
		handler.postDelayed(new Runnable(){   
            public void run(){
            	 final Animation myAnim = AnimationUtils.loadAnimation(m_activity, R.anim.pulse);
                 prom2.startAnimation(myAnim);
           }
	    }, 250);
		
		// A new adapter is built on every fetch, because results is replaced by a new list each
		// time DetailsConnection runs.
		adapter = new lazy(results);
		list.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clicks on the banner are disabled while it slides out, so repeated taps do not restart the
	 * animation. The flag and visibility are reset only when the animation ends.
	 */
	protected void hideSetting(){
		if(show_status){
            Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            slide_up.setAnimationListener(new Animation.AnimationListener(){
            	@Override
            	public void onAnimationStart(Animation arg0){
            		lay_status.setEnabled(false);
            		lay_status.setClickable(false);
            	}   
            	@Override
            	public void onAnimationRepeat(Animation arg0){
            	}
            	@Override
            	public void onAnimationEnd(Animation arg0){
            		show_status = false;
            		lay_status.setVisibility(View.GONE);
            		lay_status.setEnabled(true);
            		lay_status.setClickable(true);
                }
           });
            lay_status.startAnimation(slide_up);
		}
	}
	
	protected void showSetting(){
		// show_status becomes true as soon as the slide-in starts, so a hideSetting call during
		// the animation still hides the banner.
		Animation slide_up = AnimationUtils.loadAnimation(this,R.anim.grow_from_bottom);
        slide_up.setAnimationListener(new Animation.AnimationListener(){
        	@Override
        	public void onAnimationStart(Animation arg0){
        		lay_status.setVisibility(View.VISIBLE);
        		show_status = true;
        		lay_status.setClickable(false);
        		lay_status.setEnabled(false);
        	}
        	@Override
        	public void onAnimationRepeat(Animation arg0){
        	}  
        	@Override
        	public void onAnimationEnd(Animation arg0){
        		lay_status.setEnabled(true);
        		lay_status.setClickable(true);
            }
        });
        lay_status.startAnimation(slide_up);
	}
	
	/**
	 * errorID 0 styles the banner as success, 1 as error and any other value as a warning. Every
	 * call in this file passes 1.
	 */
	public void net_error(int errorID, String mess){
	 	if(errorID == 0){
	 		img_status.setImageResource(R.drawable.s_success);
	 		lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
	 		tv_status_baslik.setText(getString(R.string.s_basarili));
	 	}
	 	else if(errorID == 1){
	 		img_status.setImageResource(R.drawable.s_error);
	 		lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
	 		tv_status_baslik.setText(getString(R.string.s_hata));
	 	}
	 	else{
	 		img_status.setImageResource(R.drawable.s_warning);
	 		lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
	 		tv_status_baslik.setText(getString(R.string.s_uyari));
	 	}
		tv_status_message.setText(mess);
		showSetting();
        // Three seconds after showing, the banner hides itself. If the user tapped it away
        // earlier, show_status is already false and this call does nothing.
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable(){ 
            public void run() { 
            	hideSetting();
            } 
        }, 3000);
	}
	
	private void zoom(){
		// A full-screen, title-less dialog with a transparent window background that shows the
		// current bitmap in a TouchImageView. bitmap may still be null if the product image has
		// not loaded yet.
		final Dialog code_dialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);
		final TouchImageView image = (TouchImageView) code_dialog.findViewById(R.id.img);
		image.setImageBitmap(bitmap);
		final MyTextView name = (MyTextView) code_dialog.findViewById(R.id.name);
		final LinearLayout lyt_close = (LinearLayout) code_dialog.findViewById(R.id.lyt_close);
		lyt_close.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
		     	code_dialog.dismiss();
			}
		});
		name.setText(item.getTitle());
		image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener(){
			   public void onMove(){
			      image.getScrollPosition();
			      image.getZoomedRect();
			      image.getCurrentZoom();
			      image.isZoomed();
			  }
		});
		code_dialog.show();
	}
	
    /**
     * Runs the network work on the AsyncTask background thread. The first step requires the
     * APP.online body, with its lines joined without separators, to equal exactly "ONLINE".
     */
    private class DetailsConnection extends AsyncTask<String, Void, String>{
    	@Override
        protected String doInBackground(String...params){
    	    try{
        		URL u = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String online_result = "";
				String line;
				while ((line = reader.readLine()) != null){
					online_result += line;
				}
				reader.close();
				conn.disconnect();
				if(online_result.contentEquals("ONLINE")){
        			XMLParser parser = new XMLParser();
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					// Every parameter is base64-encoded. param1 is the user's id, or "0" for a
					// guest.
					pairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					pairs.add(new BasicNameValuePair("param2", APP.base64Encode(item.getId())));
					pairs.add(new BasicNameValuePair("param3", APP.base64Encode("")));
					pairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					pairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
					// A null reply or the literal "fail" ends the task with "hata"; a server that
					// is not ONLINE gives "bos", and any exception gives "false". onPostExecute
					// shows the same retry message for all three.
					String res = APP.post2(pairs, APP.path + "/cart_controls/get_selected_product_details.php");
					if(res != null && res.contentEquals("fail") == false){
						// Drops everything up to and including the first '>'. For example, "<?xml
						// version='1.0'?><rows>…" becomes "<rows>…". With no '>', indexOf returns
						// -1, so the whole string is kept.
						String process_res = res.substring(res.indexOf(">")+1); 
						Document doc = parser.getDomElement(process_res);
						results = new ArrayList<ProductPriceItem>();
						NodeList nl = null;
						if(doc != null)
							nl = doc.getElementsByTagName("row");
						// Each row overwrites part1 to part4, so only the last row's values
						// survive the loop.
						for(int i = 0; i < nl.getLength(); i++){
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[--\\]");
							part2 = APP.base64Decode(parser.getValue(e, "part2"));
							part3 = APP.base64Decode(parser.getValue(e, "part3"));
							part4 = APP.base64Decode(parser.getValue(e, "part4"));
						}
						// An empty part1 splits to a single empty entry, so results stays empty
						// and the list shows no rows.
						if(part1[0].contentEquals("")){
						}
						else{
							for(int i = 0; i < part1.length; i++){
								// Each entry is split on the literal "[-]", and any of the seven
								// fields that are missing become "". For example, "a[-]b" gives
								// the fields a, b and five empty strings.
								String[] s = part1[i].split("\\[-\\]");
								ProductPriceItem item = new ProductPriceItem(
										s.length > 0?s[0]:"", 
										s.length > 1?s[1]:"", 
										s.length > 2?s[2]:"", 
										s.length > 3?s[3]:"", 
										s.length > 4?s[4]:"", 
										s.length > 5?s[5]:"", 
										s.length > 6?s[6]:"");
								results.add(item);
							}
						}
						return "true";
					}
					else{
						return "hata";			    	
		        	}	
			   	}
			   	else{
			   		return "bos";			    		
			   	}	
          	}
          	catch(Exception e){
          		return "false";
          	}
        }
    	@Override
        protected void onPostExecute(String result){
        	if(pd != null)
	        	pd.dismiss();
         	if(result.contentEquals("true")){
         		fillComponents();
	    	}
         	else{
         		net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
         	}
        }
     }
    
    /**
     * Adds the product at the row's selected price. It uses the same online check and request flow
     * as DetailsConnection, but also reads a status word and a message from the reply.
     */
    private class CartConnection extends AsyncTask<String, Void, String>{
    	@Override
        protected String doInBackground(String...params){
    	    try{
        		URL u = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String online_result = "";
				String line;
				while ((line = reader.readLine()) != null){
					online_result += line;
				}
				reader.close();
				conn.disconnect();
				if(online_result.contentEquals("ONLINE")){
        			XMLParser parser = new XMLParser();
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					pairs.add(new BasicNameValuePair("param2", APP.base64Encode(item.getId())));
					// param4 carries the price id stored by the row click on the UI thread before
					// this task started.
					pairs.add(new BasicNameValuePair("param3", APP.base64Encode("1")));
					pairs.add(new BasicNameValuePair("param4", APP.base64Encode(selected_price_id)));
					pairs.add(new BasicNameValuePair("param5", APP.base64Encode(APP.language_id)));
					pairs.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
					String res = APP.post2(pairs, APP.path + "/cart_controls/add_or_update_item_in_cart.php");
					if(res != null && res.contentEquals("fail") == false){
						String process_res = res.substring(res.indexOf(">")+1); 
						Document doc = parser.getDomElement(process_res);
						NodeList nl = doc.getElementsByTagName("row");
						if(nl != null){
							for(int i = 0; i < nl.getLength(); i++){
								Element e = (Element) nl.item(i);
								addPart1 = APP.base64Decode(parser.getValue(e, "part1"));
								addPart2 = APP.base64Decode(parser.getValue(e, "part2"));
							}
							// The last row decides the result: "OK" gives "true" and "FAIL" gives
							// "error". Any other word falls through to "hata".
							if(addPart1.contentEquals("OK"))
								return "true";
							else if(addPart1.contentEquals("FAIL"))
								return "error";
						}
					}
					return "hata";			    	
			   	}
			   	else{
			   		return "bos";			    		
			   	}	
          	}
          	catch(Exception e){
          		return "false";
          	}
  		}
    	@Override
        protected void onPostExecute(String result){
        	if(pd != null)
	        	pd.dismiss();
         	if(result.contentEquals("true")){
    			// On success the cart screen opens; the badge here is refreshed by the details
    			// fetch in onResume on return.
    			startActivity(new Intent(m_activity, Sepet.class)); 
	    	}
         	else if(result.contentEquals("error")){
         	 	// The server's own message from addPart2 is shown for a "FAIL" reply.
         	 	net_error(1,addPart2);
         	}
         	else{
         		net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
         	}
        }
     }
    
    /**
     * Toggles the product's favorite state on the server and reads the new state from the reply.
     */
    private class FavoriteConnection extends AsyncTask<String, Void, String>{
    	@Override
        protected String doInBackground(String...params){
    	    try{
        		URL u = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String online_result = "";
				String line;
				while ((line = reader.readLine()) != null){
					online_result += line;
				}
				reader.close();
				conn.disconnect();
				if(online_result.contentEquals("ONLINE")){
        			XMLParser parser = new XMLParser();
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					pairs.add(new BasicNameValuePair("param2", APP.base64Encode(item.getId())));
					pairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
					pairs.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
					String res = APP.post2(pairs, APP.path + "/favorites/add_remove_favorite.php");
					if(res != null && res.contentEquals("fail") == false){
						String process_res = res.substring(res.indexOf(">")+1); 
						Document doc = parser.getDomElement(process_res);
						NodeList nl = doc.getElementsByTagName("row");
						if(nl != null){
							for(int i = 0; i < nl.getLength(); i++){
								Element e = (Element) nl.item(i);
								favPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							}
							// Returns "true" whenever the row list exists, even with no rows. In
							// that case favPart1 keeps its earlier value.
							return "true";
						}
					}
					return "hata";
			   	}
			   	else{
			   		return "bos";
			   	}
          	}
          	catch(Exception e){
          		return "false";
          	}
  		}
    	@Override
        protected void onPostExecute(String result){
        	if(pd != null)
	        	pd.dismiss();
         	if(result.contentEquals("true")){
         		// The server reports the new favorite state of the product
         		if("PASSIVE".equals(favPart1))
         			img_fav.setImageResource(R.drawable.b_menu_fav_off);
         		else if("ACTIVE".equals(favPart1))
         			img_fav.setImageResource(R.drawable.b_menu_fav_on);
	    	}
         	else{
         		// A reply word other than PASSIVE or ACTIVE leaves the icon unchanged, and only
         		// non-"true" results reach this message.
         		net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
         	}
        }
     }
    
    /**
     * Feeds the price rows to the list and picks one of two row layouts for each row from its type
     * name and unit.
     */
    public class lazy extends BaseAdapter{
    	private LayoutInflater inflater = null;
    	private ArrayList<ProductPriceItem> data;

    	public lazy(ArrayList<ProductPriceItem> data){
    		this.data = data;
    		inflater = LayoutInflater.from(m_activity);
    	}
    	
		@Override
		public int getCount(){
			return data.size();
		}
		@Override
		public ProductPriceItem getItem(int pos){
			return data.get(pos);
		}
		@Override
		public long getItemId(int pos){
			return pos;
		}
		@Override
		public int getViewTypeCount(){
			// Declaring two view types makes the ListView recycle a row only into a row of the
			// same type. The cached ViewHolder therefore always matches the layout it was built
			// from.
			return 2;
		}
		@Override
		public int getItemViewType(int pos){
			// Type 0 is a row with both type name and unit empty; any other row is type 1.
			return (data.get(pos).getPrice_type_name().contentEquals("") && data.get(pos).getPrice_unit().contentEquals("")) ? 0 : 1;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			View vi = convertView;
			ViewHolder holder;
			// Any id absent from the inflated layout leaves its holder field null. Plain rows
			// touch only title.
			if(convertView == null){
				holder = new ViewHolder();
				// Rows without a price type and unit are plain text rows
				if(data.get(position).getPrice_type_name().contentEquals("") && data.get(position).getPrice_unit().contentEquals("")){
					vi = inflater.inflate(R.layout.z_menu_sub_sub_row, null);
				}
				else{
					vi = inflater.inflate(R.layout.z_menu_sub_sub_row2, null);
				}
				holder.title = (MyTextView) vi.findViewById(R.id.title);
				holder.unit = (MyTextView) vi.findViewById(R.id.unit);
				holder.package_title = (MyTextView) vi.findViewById(R.id.package_title);
				holder.price1 = (MyTextView) vi.findViewById(R.id.price1);
				holder.price2 = (MyTextView) vi.findViewById(R.id.price2);
				holder.button = (MyTextView) vi.findViewById(R.id.button);
				holder.prom2 = (ImageView) vi.findViewById(R.id.prom2);
				vi.setTag(holder);
			}
			else{
				holder = (ViewHolder) vi.getTag();
			}
			if(data.get(position).getPrice_type_name().contentEquals("") && data.get(position).getPrice_unit().contentEquals("")){
				// A plain row shows its getPrice_id value rendered as HTML and starts no cart
				// request.
				holder.title.setText(Html.fromHtml(data.get(position).getPrice_id()));
				vi.setOnClickListener(null);
			}
			else{
				holder.title.setText(data.get(position).getPrice_type_name());
				holder.unit.setText(data.get(position).getPrice_unit());
				holder.package_title.setText(data.get(position).getPrice_package_title());
				holder.price1.setText(data.get(position).getPackage_price_amount());
				holder.price2.setText(data.get(position).getPackage_discount_price_amount());
				// Loads the row's promotion image straight into its prom2 view.
				Ion.with(holder.prom2).load(data.get(position).getPromotion_image_url());
				// The listener captures this row's position. It stores the price id before
				// starting CartConnection, which reads selected_price_id on its background thread.
				vi.setOnClickListener(new View.OnClickListener(){
					@Override 
		            public void onClick(View view){
						selected_price_id = data.get(position).getPrice_id();
						pd.show();
		       			new CartConnection().execute("");
					}
				});
			}
			return vi;
		}  
		public class ViewHolder{
			MyTextView title, unit, package_title, price1, price2, button;
			ImageView prom2;
		}
    }
}
