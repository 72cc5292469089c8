/*
 * Shows the signed-in user's past orders as a list, reloading them each time the screen comes to
 * the front. onCreate wires the header, list and status banner, and onResume shows the progress
 * dialog and starts Connection. The background step first checks that APP.online answers exactly
 * "ONLINE", then posts the request and turns the decoded reply into OrderHistoryItem objects in
 * results. onPostExecute dismisses the dialog and either binds results through the lazy adapter or
 * shows an error banner. net_error, showSetting and hideSetting share show_status to slide that
 * banner in and out.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.File;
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

import tr.brirovex.classes.OrderHistoryItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class OrderHistory extends Activity {

	
	 private WebView webview;
	 private ListView list;
         LinearLayout lay_status;
	  private TextView tv_status_baslik,tv_status_message;
	  ImageView img_status;
	  MyTextView tv_baslik;
	LinearLayout top_left;
      /**
       * A new instance is built after each successful load, replacing the one already on the list.
       */
      public lazy adapter;
	private TransparentProgressDialog pd;
	Activity m_activity;
	private File file;
	public String part1[];	
	/**
	 * Written by Connection's background thread and read only in onPostExecute, after the load has
	 * finished.
	 */
	ArrayList<OrderHistoryItem> results ;
	private Dialog   code_dialog;
	private String baslik;
 	/**
 	 * True from the start of the show animation until the end of the hide animation; hideSetting
 	 * does nothing while it is false.
 	 */
 	boolean show_status=false;
 	
    @Override
    protected void onResume() {
     	super.onResume();
     	 
     	 // Hides, without animation, any banner left over from an earlier visit before the reload
     	 // starts.
     	 if(lay_status!=null){ show_status=false;lay_status.setVisibility(View.GONE);  }
     	  
  		pd.show();
     
  		// Runs on every resume, so coming back to the screen refreshes the list; the dialog shown
  		// above is dismissed in onPostExecute.
  		new Connection().execute("");
     
    }
    
     @Override 
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    m_activity=this;
 	Bundle extras = getIntent().getExtras();
    // The launching Intent must carry extras, since getExtras() is used without a null check;
    // "title" fills the header.
    baslik= extras.getString("title");
 	pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
 	 setContentView(R.layout.z_invoices);
    
 	  top_left = (LinearLayout) findViewById(R.id.top_left);
 	 top_left.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
			 finish();
			}
		});
 	 tv_baslik=((MyTextView)findViewById(R.id.tv_baslik));
 	 tv_baslik.setText(baslik);
 	 
 	 
 	 
	  list=(ListView)findViewById(R.id.list);
	  View empty_list_view = (View) findViewById(R.id.empty_list_view);
 	 // The empty view is shown while the list has no adapter or the adapter reports zero rows.
 	 list.setEmptyView(empty_list_view);
  	 
 	  
 
 	 tv_status_baslik=(TextView)findViewById(R.id.tv_status_baslik);
     tv_status_message=(TextView)findViewById(R.id.tv_status_message);
     
		lay_status=(LinearLayout)findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
			   hideSetting();
			}
		});	
		img_status=(ImageView)findViewById(R.id.img_status);
      
 	  
    }
	
	

    /**
     * Runs the grow_from_top animation and keeps the banner unclickable while it plays, so
     * repeated taps cannot restart it; only the animation end hides it and clears show_status.
     */
    protected void hideSetting() {
		if (show_status)
		{
	    Animation a = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
	    a.setAnimationListener(new AnimationListener() {
			
			 
			public void onAnimationStart(Animation animation) {
			 
		  lay_status.setEnabled(false);
				 lay_status.setClickable(false);
				 
			}
			
			 
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			 
			public void onAnimationEnd(Animation animation) {
			 
			 show_status=false;
			 lay_status.setVisibility(View.GONE);
			 lay_status.setEnabled(true);
			 lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(a);
		}
	
	}



	
	/**
	 * The banner becomes visible and show_status is set as the animation starts, and clicks are
	 * turned back on only when it ends.
	 */
	protected void showSetting() {
	    Animation a = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
	    a.setAnimationListener(new AnimationListener() {
			
			 
			public void onAnimationStart(Animation animation) {
			 lay_status.setVisibility(View.VISIBLE);
			 show_status=true;
			 lay_status.setClickable(false);
			 lay_status.setEnabled(false);
			 
			}
			
			 
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			 
			public void onAnimationEnd(Animation animation) {
				 
				 lay_status.setEnabled(true);
				 lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(a);
	}
	
	/**
	 * islem 0 picks the success style, 1 the error style, and any other value the warning style.
	 * The banner then hides itself after 3000 ms; if a tap has already hidden it, the delayed call
	 * finds show_status false and does nothing.
	 */
	public void net_error(int islem,String message)
	{
		if(islem==0)
		{
			img_status.setImageResource(R.drawable.s_success);
		   lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}
		else if(islem==1)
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
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
		         hideSetting();
			}
		}, 3000);
	}

	 /**
	  * Adapter with one row per OrderHistoryItem; the item id is simply the row position.
	  */
	 public class lazy extends BaseAdapter{
			
			private ArrayList<OrderHistoryItem>data;
			private LayoutInflater inflater=null;
		    public lazy(ArrayList<OrderHistoryItem>d) {
		        data=d;
		        inflater = LayoutInflater.from(m_activity);
		    }
		    
		    
		    public int getCount() {
		        return data.size();
		    }

		    public OrderHistoryItem getItem(int position) {
		        return data.get(position);
		    }

		    public long getItemId(int position) {
		        return position;
		    }
		          
		    public View getView(int position, View convertView, ViewGroup parent) {
		    	OrderHistoryItem model = data.get(position);
		         View vi=convertView;
		        // Recycled rows are reused as they are, so the tag holds the position at which the
		        // row was first inflated, not the current one.
		        if(convertView==null)
		        {
		            vi = inflater.inflate(R.layout.z_row_order_history, null);
		            vi.setTag(""+position);
		            
		        }
		       
		          MyTextView  products =((MyTextView)vi.findViewById(R.id.products));
		         products.setTypeface(APP.type2);
		         MyTextView  date =((MyTextView)vi.findViewById(R.id.date));
		         MyTextView  date_title =((MyTextView)vi.findViewById(R.id.date_title));
		         MyTextView  status_title =((MyTextView)vi.findViewById(R.id.status_title));
		         MyTextView  status =((MyTextView)vi.findViewById(R.id.status));
		         MyTextView  count_title =((MyTextView)vi.findViewById(R.id.count_title));
		         MyTextView  count =((MyTextView)vi.findViewById(R.id.count));
		         MyTextView  branch =((MyTextView)vi.findViewById(R.id.branch));
		      
		
			    products.setText(model.getProducts());
			    date.setText(model.getDate());
			    date_title.setText(model.getDate_title());
			    status_title.setText(model.getStatus_title());
			    // The status field shows getUpdate() and the count field shows getAmount().
			    status.setText(model.getUpdate());
			    count_title.setText(model.getCount_title());
			    count.setText(model.getAmount());
			    branch.setText(model.getBranch());
		       
		         
		        return vi;
		    }
		    
		     
		}
	
	 
	 
	 

		private class Connection extends AsyncTask<String, Void, String>{
			 
	 	 
			 
			 protected String doInBackground(String... params) {

		        	HttpURLConnection urlConnection = null;
		        	BufferedReader r = null;
					// Starts as "false" and becomes "true" only after a successful parse; every
					// other path, including any caught exception, returns "false".
					String response="false";
					 	      
					try {
						// the server must answer "ONLINE" before the order history is requested
		 	                URL url = new URL(APP.online);
			 		        urlConnection = (HttpURLConnection) url.openConnection();
			 				urlConnection.setReadTimeout(10000 /* milliseconds */);
			 				urlConnection.setConnectTimeout(15000 /* milliseconds */);
			 				urlConnection.setRequestMethod("GET");
			 			   	urlConnection.setDoInput(true);
			 			    urlConnection.connect();
			 				InputStream in = urlConnection.getInputStream();
				              r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
			
			 					StringBuilder total = new StringBuilder();
			 					String line;
			 					// Lines are joined without separators, so the body must equal
			 					// exactly "ONLINE" for the check below to pass.
			 					while ((line = r.readLine()) != null) {
			 					    total.append(line);
			 					}
			 					
			 			String deger=total.toString();  
			 		    	 if (deger.contentEquals("ONLINE")) {
			 		    		 XMLParser parser=new XMLParser();
				     	   	     Document doc=null;
								 NodeList nl=null;
								 List<NameValuePair> params2 = new ArrayList<NameValuePair>();
								 	
								
								 // param1 carries the user id, or "0" when no user is set; every
								 // value is Base64-encoded.
								 if(APP.main_user!=null)
										{
										params2.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
										}
									else
									{
										params2.add(new BasicNameValuePair("param1",APP.base64Encode("0")));	
									}
								     

									 params2.add(new BasicNameValuePair("param2",APP.base64Encode(APP.language_id)));
									 params2.add(new BasicNameValuePair("param3",APP.base64Encode("A")));

								 response = APP.post2(params2, APP.path + "/cart_controls/get_order_history_data_list.php");
								 if(response!=null)
								 {
									 if(!response.contentEquals("fail"))
									 {
										    // Drops everything up to and including the first '>';
										    // with no '>' at all, indexOf gives -1 and
										    // substring(0) keeps the whole string.
										    response=response.substring(response.indexOf(">")+1);
											 
											  doc = parser.getDomElement(response);
											 // Rebuilt on each run, so a reload never appends to
											 // the previous orders.
											 results=new ArrayList<OrderHistoryItem>();
											  if(doc!=null)
											      nl = doc.getElementsByTagName("row");
								              for (int i = 0; i <nl.getLength(); i++) {
								            	  Element e = (Element) nl.item(i);
								            	   // The decoded part1 is split on the literal "[##]"
								            	   // into order records, with the brackets escaped for
								            	   // the regex.
								            	   part1 = APP.base64Decode(parser.getValue(e,"part1")).split("\\[##\\]");
								 
									     	      }
								              // An empty first record means no orders: results
								              // stays empty, the list shows its empty view, and
								              // the load still counts as a success.
								              if(part1!=null && !part1[0].contentEquals("")){
										       for(int i=0;i<part1.length;i++)
										      {
										    	// For example, the record "x[#]y" splits into two
										    	// fields; it fills the first two constructor
										    	// arguments, and the other eight become "".
										    	String part_k[]=part1[i].split("\\[#\\]"); 
												OrderHistoryItem model;
										    	  model=new OrderHistoryItem(part_k.length>0 ? part_k[0]:"",part_k.length>1 ? part_k[1]:"",part_k.length>2 ? part_k[2]:"",part_k.length>3 ? part_k[3]:"",part_k.length>4 ? part_k[4]:"",part_k.length>5 ? part_k[5]:"",part_k.length>6 ? part_k[6]:"",part_k.length>7 ? part_k[7]:"",part_k.length>8 ? part_k[8]:"",part_k.length>9 ? part_k[9]:"");	
								     
		 		 
		 						       results.add(model);
										    	 
											   }
								             }
							               response="true";
									  
									 }else{
										 response="false"; 
									 }
				 			 
								 }else{
									 response="false"; 
								 }		
								     
			 		    
			 		      }else{
			 		    	 response="false";  
			 		      }
		
			 		    	}
				 				     catch(Exception e )
						{response="false";
						}
						finally
						{
							// Runs on success and on failure, closing the reader and dropping the
							// connection.
							if(r!=null)
							{
								try { r.close(); } catch(Exception e) { }
							}
							if(urlConnection!=null)
								urlConnection.disconnect();
						}
 
					return response;
				}

			 protected void onPostExecute(String result) // on result method
			    {
			 
			 	if(pd!=null)
			 		pd.dismiss();
				if(result.contentEquals("true"))
				{
				   
					 // The new adapter replaces any earlier one, so the list shows only the rows
					 // from this load.
					 adapter = new lazy(results);   
				     list.setAdapter(adapter);
	                 adapter.notifyDataSetChanged(); 
				}
				else
				{
					 // Reached when the load returned "false", for example when the probe was not
					 // "ONLINE" or the reply was "fail".
					 net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
				}

			    }

		 
		} 
}
