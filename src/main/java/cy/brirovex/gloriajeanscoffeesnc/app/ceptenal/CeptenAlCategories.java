/*
 * Loads and shows a list of menu categories from the server. onCreate reads the "title" extra,
 * wires the back control, shows a progress dialog and starts a Connection task. That task checks
 * that a status URL answers "ONLINE", then posts the user, language and a fixed "A" flag, all
 * base64-encoded. It parses the reply into the shared results list and a banner image address.
 * Back on the UI thread, onPostExecute either shows the pulsing banner and binds the lazy adapter,
 * or shows a retry message; each row tap opens another screen based on the item's fields.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Favorites;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Menu;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.MenuSub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MenuItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class CeptenAlCategories extends Activity
{
	private TransparentProgressDialog pd;
	
	/**
	 * Filled on the background thread, then read by the adapter and its click handlers only after
	 * onPostExecute has bound the list.
	 */
	public ArrayList<MenuItem> results;
	/**
	 * Item entries from the last parsed row, split on "[##]"; each entry is split further into
	 * MenuItem fields.
	 */
	public String[] part1;
	public String part2;
	
	Activity m_activity;
	
	private lazy adapter;
	private ListView list;
	
	private MyTextView tv_baslik;
	private String baslik;
	
	private SimpleDraweeView img;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    m_activity = this;
	    
	    Bundle extras = getIntent().getExtras();
	    // The launching intent must carry extras with a "title"; getExtras() returns null for an
	    // intent without extras.
	    baslik = extras.getString("title");
	    
	    pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
	   
		setContentView(R.layout.z_ceptenal);
		
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);
		
		LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		list = (ListView) findViewById(R.id.list);
		
		img = (SimpleDraweeView) findViewById(R.id.img);
		
		pd.show();
		
		// The passed string is ignored by doInBackground.
		new Connection().execute(new String[] { "" });
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	/**
	 * doInBackground returns a status word that only onPostExecute reads: "true" on success, "bos"
	 * if the status check is not exactly "ONLINE", "hata" if the post fails or gives no rows,
	 * "error" for an empty banner address, and "false" on any exception. Only "true" counts as
	 * success.
	 */
	private class Connection extends AsyncTask<String, Void, String>
	{	
		@Override
		protected String doInBackground(String... params) 
		{	
			try
			{
				// server icindeki sunucunun calisip calismadigina bakiyoruz
				
				String online = APP.online;
				URL url = new URL(online);
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        // A read timeout of 10 s or a connect timeout of 15 s throws, which ends in
		        // "false".
		        conn.setReadTimeout(10000);
		        conn.setConnectTimeout(15000);
		        
		        conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		  
		        conn.connect();
		        
		        InputStream in = conn.getInputStream();
		        BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		        
		        // Lines are joined without separators, so a reply of "ONLINE" followed by a
		        // newline still matches exactly.
		        String line, result = "";
		        while((line = rd.readLine()) != null)
		        	result += line;
		        rd.close();
		        conn.disconnect();
		        
		        if (result.contentEquals("ONLINE"))
		        {
		        	XMLParser parser = new XMLParser();
		        	
		        	results = new ArrayList<MenuItem>();
		        	
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        
			        // Guests, with no main_user, are sent as user "0".
			        String user_id = "0";
			        if (APP.main_user != null)
			        	user_id = APP.main_user.id;
			        
			        nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(user_id)));
			        nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
			        nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
			        
			         
			       	String xml = APP.post2(nameValuePairs, APP.path + "/cart_controls/get_ceptenal_data_list.php");
		           
		        	if (xml != null && !xml.contentEquals("fail"))
		        	{	
		        		// Drops everything up to the first '>', such as a leading XML declaration,
		        		// before DOM parsing.
		        		xml = xml.substring(xml.indexOf(">") + 1); // ilk etiketi atıyoruz
		                NodeList rows = parser.getDomElement(xml).getElementsByTagName("row");
		                
		        		if (rows != null)
		        		{        			
		        			// Each row overwrites part1 and part2, so only the last row's values
		        			// are kept.
		        			for (int i = 0; i < rows.getLength(); i++)
		        			{
		        				Element singleRow = (Element) rows.item(i);
		        				
		        				// The brackets are escaped because split takes a regex; the
		        				// separator is the literal text "[##]".
		        				part1 = APP.base64Decode(parser.getValue(singleRow, "part1")).split("\\[##\\]");
		        				part2 = APP.base64Decode(parser.getValue(singleRow, "part2"));
		        			}
		        			
		        			if (part2.contentEquals(""))
		        				return "error";
		        			
		        			// An empty part1 string splits into a single "" entry; that case adds
		        			// no items but still returns "true" with an empty list.
		        			if (!part1[0].contentEquals(""))
		        			{
		        				for (int i = 0; i < part1.length; i++)
		        				{
		        					// Missing trailing fields become "". For example, "5[#]Coffee"
		        					// yields "5", "Coffee" and four empty strings.
		        					String[] temp = part1[i].split("\\[#\\]");
		        					
		        					MenuItem item = new MenuItem(
		            						temp.length > 0 ? temp[0] : "",
		            						temp.length > 1 ? temp[1] : "",
		    	        					temp.length > 2 ? temp[2] : "",
		    	        					temp.length > 3 ? temp[3] : "",
		    	        					temp.length > 4 ? temp[4] : "",
		    	        					temp.length > 5 ? temp[5] : "");
		        					
		        					results.add(item);
		        				}
		        			}
		        			
		        			return "true";
		        		}
		        		else
		        			return "hata";
		        	}
		        	else
		        		return "hata";
		        }
		        else
		        	return "bos";
			}
	        catch (Exception ex)
	        {
				return "false";
			}
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (pd != null)
				pd.dismiss();
			
			if (result.contentEquals("true"))
			{	
				// part2 holds the decoded banner address passed as the image URI.
				img.setImageURI(part2);
				
				Animation pulse = AnimationUtils.loadAnimation(m_activity, R.anim.pulse);
				img.startAnimation(pulse);
				
				// The adapter is built only after results is complete.
				adapter = new lazy(results);
	    		list.setAdapter(adapter);
	    		adapter.notifyDataSetChanged();
			}
			else
				APP.show_status(m_activity, 1, getString(R.string.s_tekrar_deneyiniz));
		}
    }
	
	
	/**
	 * getView inflates a new z_menu_row on every call instead of reusing the convertView. Every
	 * call therefore restarts the image loads and attaches new click listeners.
	 */
	public class lazy extends BaseAdapter 
	{
		private ArrayList<MenuItem> data;
		private LayoutInflater inflater = null;

		
		public lazy(ArrayList<MenuItem> data) 
		{
			this.data = data;
			inflater = LayoutInflater.from(m_activity);
		}

		
		@Override
		public int getCount() 
		{
			return data.size();
		}


		@Override
		public MenuItem getItem(int arg0) 
		{
			return data.get(arg0);
		}


		@Override
		public long getItemId(int arg0) 
		{
			return arg0;
		}

		
		public View getView(final int position, View vi, ViewGroup parent) 
		{
			final View view = inflater.inflate(R.layout.z_menu_row, null);
		 	
			MyTextView tv_title = (MyTextView) view.findViewById(R.id.title);
		 	ImageView img = (ImageView) view.findViewById(R.id.img);
		 	ImageView prom = (ImageView) view.findViewById(R.id.prom);
		 	
		 	tv_title.setTypeface(APP.type2);
		 	tv_title.setText(data.get(position).getTitle());
		 	
		 	// The logo is shown while the image loads and when it fails.
		 	Ion.with(img).placeholder(R.drawable.logo).error(R.drawable.logo).
		 			load(results.get(position).getImage());
		 	
		 	// The promotion image is loaded and pulsed only when the prom field is non-empty.
		 	if (!data.get(position).getProm().contentEquals(""))
		 	{
		 		Ion.with(prom).load(results.get(position).getProm());
		 		prom.startAnimation(AnimationUtils.loadAnimation(m_activity, R.anim.pulse));
		 	}
			
			view.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					// Order "2" opens Favorites for a logged-in user and NewLogin otherwise. For
					// other orders, sub "1" opens Menu; anything else opens MenuSub with type "1".
					// Both pass the title and the item id as main_id.
					if (results.get(position).getOrder().contentEquals("2"))
					{
						if (APP.main_user != null)
							startActivity(new Intent(m_activity, Favorites.class));
						else
							startActivity(new Intent(m_activity, NewLogin.class));
					}
					else
					{
						if (data.get(position).getSub().contentEquals("1"))
						{
							Intent intent = new Intent(m_activity, Menu.class);
							intent.putExtra("title", data.get(position).getTitle());
							intent.putExtra("main_id", data.get(position).getId());
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(m_activity, MenuSub.class);
							intent.putExtra("title", data.get(position).getTitle());
							intent.putExtra("type", "1");
							intent.putExtra("main_id", data.get(position).getId());
							startActivity(intent);
						}
					}
				}
			});
			
			return view;
		}
		
		
		public class ViewHolder
		{
			MyTextView title;
			ImageView img;
			ImageView prom;
		}
	}
}
