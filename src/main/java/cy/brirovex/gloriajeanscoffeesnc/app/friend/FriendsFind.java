/*
 * Runs a friend search screen with a text box, a filter popup and a result list, and each of these
 * starts the Connection task that fetches matches from the server. Typing non-blank text, choosing
 * a filter entry, or getting an OK back from the detail screen each start a new Connection. The
 * task first checks a status URL, then posts the user id, search text, filter index, city,
 * coordinates and language, each base64-encoded. It writes the shared fields text, lat, lon and
 * part1 from its background thread, and on the UI thread it replaces results and the list adapter;
 * zoom reads the same results list by position. Failures and detail-screen outcomes are reported
 * through net_error, which slides a coloured status banner in and hides it again after three
 * seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

import java.io.BufferedReader;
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

import tr.brirovex.classes.FriendSearchItem;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendsFind extends Activity {

	   /**
	    * Both popups use lay_select as their anchor. Tapping lay_search expands the search box.
	    */
	   LinearLayout lay_select;
	   LinearLayout lay_search;
	Activity m_activity;

	MyTextView cancel;
	EditText et_search;

	/**
	 * This array runs parallel to selectioon_names, so index i of both arrays describes filter
	 * entry i. The last entry, index 3, is the city filter: it opens a second popup instead of
	 * searching at once.
	 */
	int[] selectioon_icons = {
			R.drawable.ic_select_all,
			R.drawable.ic_select_male,
			R.drawable.ic_select_female,
			R.drawable.ic_select_near,
	};

	int[] selectioon_names = {
			R.string.s_filtre_tumu,
			R.string.s_filtre_erkek,
			R.string.s_filtre_kadin,
			R.string.s_filtre_sehir,
	};



	
	   LinearLayout	top_left,top_right;
	   MyTextView tv_baslik;
	private ListView list;
	private TransparentProgressDialog pd;
	/**
	 * Rebuilt after each successful search around the new results list.
	 */
	public lazy adapter;
	String baslik="";
	
	   private TextView  tv_status_baslik, tv_status_message;
	   LinearLayout lay_status;
	   /**
	    * True from the start of the show animation until the hide animation ends. hideSetting does
	    * nothing while it is false.
	    */
	   boolean show_status = false;
	   
	   ImageView  img_status;
	   public String text = "";
	   /**
	    * Index of the chosen filter entry, 0 to 3, sent as param3. It starts at 0, the first
	    * entry.
	    */
	   public int gender=0;
	/**
	 * Keep the last GPS fix. If no fix is ever available, both are sent as 0.
	 */
	public double lat = 0, lon = 0;

	   
	   private GPSTracker gps;
	   
	   boolean search = false;
	   /**
	    * Overwritten by each search with the records of the last row element in the reply.
	    */
	   public String[] part1;
	   public String sendPart1;
	   public String sendPart2;

	/**
	 * Opens the search box only while it is closed, so a repeated tap does nothing; closeSearch
	 * clears the flag again.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!search) {
				openSearch();
			}
		}
	};

	/**
	 * Fetches search results off the UI thread. doInBackground returns "true" only when the status
	 * check and the search request both succeed, and onPostExecute either shows the list or the
	 * error banner based on that. An AsyncTask instance runs only once, so every caller creates a
	 * new Connection.
	 */
	private  class Connection extends AsyncTask<String, Void, String> {

		/**
		 * Filled in doInBackground and read in onPostExecute. On success it becomes the activity's
		 * results list.
		 */
		private ArrayList<FriendSearchItem> found;

		
		  @Override
	        protected String doInBackground(String... params) {
			  // Stays "false" unless the search reply is parsed. Any exception inside the try also
			  // leaves it "false".
			  String answer = "false";
			  
			  
		    	// When no fix is available, the previous lat and lon are reused.
		    	if(gps.canGetLocation()){   
	     		   lat=gps.getLatitude();
	     		   lon=gps.getLongitude();
	    	     }
		    	
		    	text=et_search.getText().toString().trim();
		    	
		    	
				   HttpURLConnection urlConnection = null;
				   try{
					   URL url;
					    
					    
					    
					    url = new URL(APP.online ); 
					    urlConnection=(HttpURLConnection)url.openConnection();
					    // Timeouts are in milliseconds: 10 s per read and 15 s to connect. A
					    // timeout throws and lands in the catch, which returns "false".
					    urlConnection.setReadTimeout(10000 );
					    urlConnection.setConnectTimeout(15000);
					    urlConnection.setRequestMethod("GET");
					    urlConnection.setDoInput(true);
					    
					  
					    
					    urlConnection.connect();
					
					    
					    InputStream in = urlConnection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String lineal = "";
						
						String line;
						 // readLine drops line endings, so a body of "ONLINE" followed by a
						 // newline still compares equal below.
						 while ((line = reader.readLine()) != null) {
						     lineal +=line;
						 }
						 reader.close();
						 urlConnection.disconnect();
						 
						 // Any other body skips the search and leaves answer as "false".
						 if(lineal.contentEquals("ONLINE")){
							 
							 XMLParser parser = new XMLParser();
							 List<NameValuePair> nameValuePairs = null;
							 nameValuePairs = new ArrayList<NameValuePair>();
							 // Every value is base64-encoded, and the id "0" is sent when there is
							 // no main user. city is sent with every search, not only with the
							 // city filter, and keeps the last city chosen.
							 nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode( APP.main_user!=null ? APP.main_user.id : "0")));
							 nameValuePairs.add(new BasicNameValuePair("param2",APP.base64Encode( text)));
							 nameValuePairs.add(new BasicNameValuePair("param3",APP.base64Encode( ""+gender)));
							 nameValuePairs.add(new BasicNameValuePair("param4",APP.base64Encode(  city)));
							 nameValuePairs.add(new BasicNameValuePair("param5",APP.base64Encode( ""+lat)));
							 nameValuePairs.add(new BasicNameValuePair("param6",APP.base64Encode( ""+lon)));
							 // param8 is added before param7, and the pairs go to post2 in list
							 // order.
							 nameValuePairs.add(new BasicNameValuePair("param8",APP.base64Encode( "A")));
							 nameValuePairs.add(new BasicNameValuePair("param7",APP.base64Encode(APP.language_id)));
							 
							 String a = APP.post2(nameValuePairs, APP.path + "/friendship_services/get_searching_result.php");
	    		    		 
	    		    		 // A null reply or the literal "fail" returns "false", which shows the
	    		    		 // error banner.
	    		    		 if(a!=null && !a.contentEquals("fail")){
							
		    		    		 // Drops everything through the first '>' before parsing. For
		    		    		 // example, "ab>c" becomes "c". A reply with no '>' is kept whole,
		    		    		 // because indexOf gives -1 and -1 + 1 is 0.
		    		    		 a = a.substring(a.indexOf(">")+1);
		    		    		 
		    		    		 Document xmlDoc = parser.getDomElement(a);
		    		    		 
		    		    		 found = new ArrayList<FriendSearchItem>();
	    	    		    	
	    		 							NodeList nl = null;
	    		 							
	    		 							if(xmlDoc!=null){
	    		 								nl = xmlDoc.getElementsByTagName("row");
	    		 							}
	    		 							// Each pass replaces part1, so only the last row's
	    		 							// part1 value survives. Its decoded text holds all
	    		 							// records, separated by [##].
	    		 							for (int i = 0; i < nl.getLength(); i++) {
	    		 								Element e = (Element) nl.item(i);
	    		 								part1 = APP.base64Decode( parser.getValue(e, "part1")).split("\\[##\\]");
	    		 								
	    		 							}
	    		 							// An empty first record means no matches: found stays
	    		 							// empty and the list shows its empty view.
	    		 							if(part1[0].contentEquals("")){
	    		 								
	    		 							}
	    		 							else{
	    		 								for(int i = 0 ; i <part1.length;i++){
	    		 									
	    		 									// Fields inside a record are separated by [#], and
	    		 									// missing trailing fields become empty strings. For
	    		 									// example, "a[#]b" yields an item built from "a",
	    		 									// "b", "" and "".
	    		 									String[] subpart = part1[i].split("\\[#\\]");
	    													FriendSearchItem item = new FriendSearchItem(subpart.length > 0 ? subpart[0] : "",
	    															subpart.length > 1 ? subpart[1] : "",
	    															subpart.length > 2 ? subpart[2] : "",
	    															subpart.length > 3 ? subpart[3] : "");
	    													
	    													found.add(item);
	    		 								}
	    		 							}
				    		// Reached only after parsing, so an empty match list still counts as
				    		// success.
				    		answer = "true";
	    		    		    	
	    		    		    	
	    		    		 }
							
							
						 }
						 
				   }
				   catch(Exception d){
					   if(urlConnection!=null) urlConnection.disconnect();
					   
				   }
			  
				    	
				return answer;
	        }

	      

	        /**
	         * Runs on the UI thread, so it can safely replace the adapter and dismiss pd.
	         */
	        protected void onPostExecute(String result) {
	        	if(pd!=null)pd.dismiss();
	        	
	        	if(result.contentEquals("true")){
	        		
				    	    	    // results and the new adapter hold the same list object, so
				    	    	    // zoom(position) reads the same item the tapped row shows.
				    	    	    results = found;
				    	    	    // ListView shows empty_list_view whenever the adapter reports
				    	    	    // zero items.
				    	    	    list.setEmptyView(findViewById(R.id.empty_list_view));
					     
					            adapter = new lazy(results);    
					    		list.setAdapter(adapter);
					    		adapter.notifyDataSetChanged();
	        	}
	        	else{
	        		// Type 1 selects the error icon, colour and title in net_error.
	        		net_error( 1, getResources().getString(R.string.s_tekrar_deneyiniz));
	        	}
	        	
	        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hides any status banner at once, without animation, and resets show_status so a pending
		// hideSetting from net_error does nothing.
		if(lay_status!=null){
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	 /**
	  * Adapter for the result rows. Each row shows the name and city, loads the image into the
	  * round view, opens FriendFindSub from the more icon, and opens the zoom dialog on a tap
	  * elsewhere.
	  */
	 public  class lazy extends BaseAdapter {
			    
			    private ArrayList<FriendSearchItem> data;
			    private LayoutInflater inflater=null;


			    public class ViewHolder{
			    	MyTextView name;
					MyTextView detail;
					ImageView img_more;
					ShapedImageView img;
			    	
			    }
			    
			    /**
			     * Stores the given list itself, so the adapter and results share one list.
			     */
			    public lazy(ArrayList<FriendSearchItem> d) {
			        data=d;
			       
			        inflater = ( LayoutInflater )m_activity.
			                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			       
			       
			    }

			    public int getCount() {
			    	
			        return data.size();
			    }

			    public FriendSearchItem getItem(int position) {
			        return data.get(position);
			    }

			    public long getItemId(int position) {
			        return position;
			    }

			    /**
			     * Reuses convertView and its ViewHolder when the list recycles a row. Listeners
			     * are set again on every call so that they capture the current position.
			     */
			    public View getView(final int position, View convertView, ViewGroup parent) {
				    View vi=convertView;
				    
				    final ViewHolder holder;
					    if(convertView==null){
					    	holder = new ViewHolder();
					        vi = inflater.inflate(R.layout.z_friend_find_row, null);
					        holder.name = (MyTextView)vi.findViewById(R.id.name); // title
					        holder.detail = (MyTextView)vi.findViewById(R.id.detail);
					        holder.img_more = (ImageView)vi.findViewById(R.id.img_more);
					        holder.img = (ShapedImageView)vi.findViewById(R.id.img); // image

					        
					        vi.setTag( holder);
					       
					    }
					    else{
					    	holder=(ViewHolder)vi.getTag();
					    }
					  
					    	holder.name.setText(data.get(position).getName());
					    	holder.detail.setText(data.get(position).getCity());
	
						// BlurBehind captures the screen first. The detail activity starts only in
						// onBlurComplete, with no transition animation and with request code 0,
						// which onActivityResult handles.
						holder.img_more.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								try {
									BlurBehind.getInstance()
											.execute(m_activity, new OnBlurCompleteListener() {
												@Override
												public void onBlurComplete() {


													Intent intent = new Intent(m_activity,
															FriendFindSub.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
													// The item travels as an Intent extra, so
													// FriendSearchItem must be Serializable or
													// Parcelable.
													intent.putExtra("item",
															data.get(position));
													startActivityForResult(intent, 0);
												}
											});
								} catch (Exception e) {
								}


								}

							});




				    	// Loads the row image from the item's image URL into the round view
				    	// through the shared loader in Main.
				    	Main.imageLoadeCircler.DisplayImage(data.get(position).getImage(), holder.img);		    		    	


				    vi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							
							// position indexes both data and results, since they are the same
							// list.
							zoom(position);
						}
					});
				    
				    return vi;
			    }

			}
	 
	 
	 
	 /**
	  * Adapter for the first filter popup, with one row per selectioon_icons entry. Each row takes
	  * its label from selectioon_names at the same index. getItem returns the icon resource id.
	  */
	 public  class lazy_gender extends BaseAdapter {
		    
		    private LayoutInflater inflater=null;
		    
		    
		   

		    public class ViewHolder{
		    	MyTextView title;
				ImageView img;
		    	
		    }
		    
		    public lazy_gender() {
		        inflater = ( LayoutInflater )m_activity.
		                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		       
		       
		    }

		    public int getCount() {
				    	
				        return selectioon_icons.length;
				    }

			public Object getItem(int position) {
		        return selectioon_icons[position];
		    }

		    public long getItemId(int position) {
		        return position;
		    }

		    public View getView(final int position, View convertView, ViewGroup parent) {
			    View vi=convertView;
			    
			    final ViewHolder holder;
				    if(convertView==null){
				    	holder = new ViewHolder();
				        vi = inflater.inflate(R.layout.z_friend_filter_row, null);
				        holder.title = (MyTextView)vi.findViewById(R.id.title); // title
				        holder.img = (ImageView)vi.findViewById(R.id.img); // image

				        
				        
				        vi.setTag( holder);
				       
				    }
				    else{
				    	holder=(ViewHolder)vi.getTag();
				    }
				  
				   
				    
				    holder.title.setText(selectioon_names[position]);
		    
				    holder.img.setImageResource(selectioon_icons[position]);
		    		  
			    
			    return vi;
		    }

		}

		private lazy_city adapter_filtre_city;
	protected String selected_id="0";
	private String city="";
		ArrayList<FriendSearchItem> results;
		/**
		 * Adapter for the second popup, which lists Main.part_cities. The tapped row position is
		 * the index used to pick the city.
		 */
		public class lazy_city extends BaseAdapter {
		    
		    private LayoutInflater inflater=null;

		    public class ViewHolder{
		    	MyTextView title;
		    	
		    }
		    
		    public lazy_city() {
		        inflater = ( LayoutInflater )m_activity.
		                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		       
		       
		    }

		    public int getCount() {
				    	
				        return Main.part_cities.length;
				    }

				public Object getItem(int position) {
		        return Main.part_cities[position];
		    }

		    public long getItemId(int position) {
		        return position;
		    }

		    public View getView(final int position, View convertView, ViewGroup parent) {
			    View vi=convertView;
			    
			    final ViewHolder holder;
				    if(convertView==null){
				    	holder = new ViewHolder();
				        vi = inflater.inflate(R.layout.z_friend_filter_row2, null);
				        holder.title = (MyTextView)vi.findViewById(R.id.title); // title
				        
				        vi.setTag( holder);
				       
				    }
				    else{
				    	holder=(ViewHolder)vi.getTag();
				    }
				  
				   
				    
				    holder.title.setText(Main.part_cities[position]);
		    		  
			    
			    return vi;
		    }

		}
		   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
		  m_activity = this;

	        
        
        gps=new GPSTracker(m_activity);
		        
        

		
		 
		Bundle extras = getIntent().getExtras();
		 
			// getExtras returns null when the starting intent carries no extras, so callers must
			// pass "title".
			baslik = extras.getString("title");
		
		// Created once and shown before filter searches. onPostExecute dismisses it.
		pd=new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_friends_find);
		 et_search = (EditText) findViewById(R.id.et_search);

		cancel = (MyTextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});




		 lay_select = (LinearLayout) findViewById(R.id.lay_select);
		 lay_search = (LinearLayout) findViewById(R.id.lay_search);


		 lay_search.setOnClickListener(click);

		 top_right = (LinearLayout) findViewById(R.id.top_right);
		 top_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Each tap builds a fresh popup anchored under lay_select.
					final ListPopupWindow popup = new ListPopupWindow(m_activity);
					popup.setAnchorView(lay_select);
				
				    
				
				 
				    popup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				    popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
				    // Set list view item click listener
				    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				        @Override
				        public void onItemClick(AdapterView<?> p, View v, int p2, long p3) {
				           // Any entry but the last (index 3) searches at once, with gender set to
				           // its index. For example, tapping index 2 sends param3 as "2".
				           if(p2!=selectioon_icons.length -1){
				        	   
				        	   
				        	   	gender=p2;
				        	  
				        	   	pd.show();
				                	           		   
				           		new Connection().execute("");
				           		popup.dismiss();
				               }
				               
				               else{
				            	   
				               
				            	   popup.dismiss();
				            	   
				            	   // This popup replaces the filter popup. Its name shadows the
				            	   // outer popup, so the dismiss below closes this one.
				            	   final ListPopupWindow popup = new ListPopupWindow(m_activity);
					               popup.setAnchorView(lay_select);
					            
					               popup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					               popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
					               // Set list view item click listener
					               popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					                   @Override
					                   public void onItemClick(AdapterView<?> p, View v, int p2, long p3) {
					                  	   // A city search sends gender 3 together with the chosen
					                  	   // city name.
					                  	   gender=  selectioon_icons.length-1;
					                       city=  Main.part_cities[p2];
					                  	   pd.show();
					                          	           		   
					                     		new Connection().execute("");
					                     		popup.dismiss();
					                     		
					                   }});
					               
					               adapter_filtre_city=new lazy_city();
					               popup.setAdapter(adapter_filtre_city);
					               popup.show();
				            	   
				               }
				            
				        }});

				    // Set content adapter
				    adapter_filtre=new lazy_gender();
				    // adapter_filtre is rebuilt on every tap; it always lists the same four
				    // entries.
				    popup.setAdapter(adapter_filtre);
				    popup.show();
				 
				}});
       
        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				  // Closes this screen and returns to the one that started it.
				  finish();
			}
		});
        
       
       
        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        // Shows the title passed in the starting intent.
        tv_baslik.setText(baslik);
        list=(ListView)findViewById(R.id.list);
       

		

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				hideSetting();
				
			}});
		

		img_status = (ImageView) findViewById(R.id.img_status);

		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit with non-blank text starts its own Connection, and every task that
				// finishes replaces the list, so the last one to finish decides what is shown.
				// Blank text, such as after the clearing in openSearch and closeSearch, starts
				// nothing.
				if(et_search.getText().toString().trim().length()>0){
						new Connection().execute("");

				}
			}
		});

		
	}
	/**
	 * Expands the box: weight 65 here, against 20 in closeSearch. It shows cancel, focuses the
	 * box, asks for the soft keyboard and hides lay_search.
	 */
	private void openSearch() {
		search = true;

		cancel.setVisibility(View.VISIBLE);

		// Clearing fires afterTextChanged with blank text, which starts no search.
		et_search.setText("");


		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_search.getLayoutParams();
		params.weight = 65.0f;
		et_search.setLayoutParams(params);
		et_search.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE);
		imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
		lay_search.setVisibility(View.GONE);
	}

	/**
	 * Reverses openSearch: hides cancel, shrinks the box back to weight 20, hides the keyboard and
	 * shows lay_search again.
	 */
	private void closeSearch() {
		search = false;

		cancel.setVisibility(View.GONE);

		// The list keeps the last results; only the typed text is cleared.
		et_search.setText("");


		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_search.getLayoutParams();
		params.weight = 20.0f;
		et_search.setLayoutParams(params);
		hideKeyboard(et_search);
		lay_search.setVisibility(View.VISIBLE);
	}
	private void hideKeyboard(EditText text) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}

	   /**
	    * Slides the banner out only while it is showing. Clicks are blocked for the length of the
	    * animation, and show_status is cleared when it ends.
	    */
	   protected void hideSetting() {
		   
		   if(show_status){
		    	Animation myFadeInAnimation =  AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		    	myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					 @Override
					    public void onAnimationStart(Animation animation) {
					        lay_status.setEnabled(false);
					        lay_status.setClickable(false);
					    }

					 @Override
					 public void onAnimationEnd(Animation animation) {
						 show_status = false;
						 lay_status.setVisibility(View.GONE);

						 lay_status.setEnabled(true);
						 lay_status.setClickable(true);

					 }

					 @Override
					 public void onAnimationRepeat(Animation animation) {
					 }
				 });
			    lay_status.startAnimation(myFadeInAnimation);
			
		   }

	    }
	   
	   
	   /**
	    * Unlike hideSetting, this always runs, even when the banner is already visible. The banner
	    * becomes visible and show_status becomes true as the animation starts, and the banner
	    * becomes clickable when it ends.
	    */
	   protected void showSetting() {
		   
		   	Animation myFadeInAnimation =  AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		   myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			 @Override
			    public void onAnimationStart(Animation animation) {
				 
				 	    	lay_status.setVisibility(View.VISIBLE);
				 	   show_status = true;
				 	   lay_status.setClickable(false);
			 	        lay_status.setEnabled(false);
			    }

			 @Override
			 public void onAnimationEnd(Animation animation) {
				 
				 lay_status.setEnabled(true);
				 lay_status.setClickable(true);
				 
			 }

			 @Override
			 public void onAnimationRepeat(Animation animation) {
			 }
			 });
		    lay_status.startAnimation(myFadeInAnimation);

	    }

	 /**
	  * Type 0 picks the success icon, colour and title, type 1 the error ones, and any other value
	  * the warning ones. The message goes into the banner, which slides in now and slides out 3000
	  * ms later.
	  */
	 public void net_error(int type, String str) {
		if(type == 0){
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}
		else if(type == 1){
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		}
		else{
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		 tv_status_message.setText(str);
		 showSetting();
		// A Handler built without arguments binds to the calling thread's Looper, so net_error
		// must be called on the UI thread, as onPostExecute and onActivityResult do.
		Handler handler = new Handler ();
		handler.postDelayed(new Runnable() {
		    @Override
		     public void run() {
		    	
		    	hideSetting();
		    }
		}, 3000);


	   }
	protected lazy_gender adapter_filtre;
	/**
	 * Shows result i in a full-screen dialog that closes on a touch outside or on lyt_close. i
	 * indexes results, the adapter's list.
	 */
	private void zoom(final int i){
		  final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar); 

		  code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		  code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		  code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
		  code_dialog.setCancelable(true); 
		  code_dialog.setCanceledOnTouchOutside(true); // This will let you touch outside of this dialog


		  	final TouchImageView image=(TouchImageView)code_dialog.findViewById(R.id.img);



			// Ion loads the bitmap asynchronously. A failed load gives a null bitmap, and the
			// profile placeholder is shown instead.
			Ion.with(m_activity).
					load(results.get(i).getImage()).
					withBitmap().asBitmap().
					setCallback(new FutureCallback<Bitmap>() {
						@Override
						public void onCompleted(Exception e, Bitmap result) {

							if(result!=null) {


								image.setImageBitmap(result);

							}
							else{
								image.setImageResource(R.mipmap.ic_placeholder_profile);
							}
						}
					});

			MyTextView status_title=(MyTextView)code_dialog.findViewById(R.id.name);

			LinearLayout lyt_close = (LinearLayout) code_dialog.findViewById(R.id.lyt_close);
			lyt_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					code_dialog.dismiss();
				}
			});


			// The title is set before show, while the image may still be loading.
			status_title.setText(results.get(i).getName());
			
			  image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			        @Override
			        public void onMove() {
			            PointF point = image.getScrollPosition();
			            RectF rect = image.getZoomedRect();
			            float currentZoom = image.getCurrentZoom();
			            boolean isZoomed = image.isZoomed();
			        }
			    });
		  code_dialog.show();
		}
	   @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        	switch (requestCode) {
	        	case 0:
	        		if(resultCode == RESULT_OK){ 
	        		      String result=data.getStringExtra("result"); 
	        		      String mes=data.getStringExtra("mes"); 
	        		      
	        		      
	        		      if(result!=null){
	        		    	 
	        		    	  // "OK" shows the success banner and reruns the search with the
	        		    	  // current text, filter and city. "FAIL" shows the warning style. Any
	        		    	  // other value does nothing.
	        		    	  if(result.contentEquals("OK")){
	        		    		  net_error(0,mes);
	        		    		  new Connection().execute("");
	        		    		  
	        		    	  }
	        		    	  else if(result.contentEquals("FAIL")){
	        		    		  net_error(2,mes);
	        		    	  }
	        		    	  
	        		      }
	        		     } 
	        	}
}
}
