/*
 * Loads a list of people from a server and shows them three to a row with animated avatars, plus a
 * popup filter and a sliding status banner. onCreate builds the views and starts a Connection
 * task. That task checks a connectivity URL, posts the filter and location, and parses the XML
 * reply into FriendListItem triples. onPostExecute then installs a new lazy adapter. The gender,
 * lat and lon fields feed each request, and the selected_pos and selected_type fields tell
 * showInfo which person was tapped. The detail activity's result drives net_error, which shows the
 * banner and may reload the list.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.skyfishjy.library.RippleBackground;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.FriendListItem;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendsFindList2 extends Activity
{
	/**
	 * Holds this activity as the Context that the inner adapters, listeners and tasks use.
	 */
	Activity m_activity;

	private TransparentProgressDialog pd;
	
	/**
	 * A new adapter is created on each successful load in onPostExecute.
	 */
	public lazy adapter;
	protected lazy_gender adapter_filtre;
	
	private ListView list;

	private RippleBackground rippleBackground;
	
	MyTextView tv_baslik;
	LinearLayout top_right, top_left;
	
	private ShapedImageView img;
	
	ImageView img_status;
	LinearLayout lay_status, lay_select;
	private TextView tv_status_baslik, tv_status_message;
	
	/**
	 * Backs the list adapter and is replaced only on a successful load; showInfo reads the tapped
	 * row from it by selected_pos.
	 */
	ArrayList<FriendListItem> results;
	
	/**
	 * Flat array of entries split out of every XML row; it is read in groups of three consecutive
	 * entries.
	 */
	public String[] part1;
	
	/**
	 * Parallel to selectioon_names. lazy_gender takes its row count from this array, so both
	 * arrays must keep the same length.
	 */
	int[] selectioon_icons = { R.drawable.ic_select_all, R.drawable.ic_select_male, 
			R.drawable.ic_select_female, R.drawable.ic_select_near };
	
	int[] selectioon_names = { R.string.s_filtre_tumu, R.string.s_filtre_erkek, 
			R.string.s_filtre_kadin, R.string.s_filtre_yakinindakiler };
	
	private GPSTracker gps;
	
	String	baslik	= "";
	/**
	 * True from the start of the show animation until the end of the hide animation; hideSetting
	 * does nothing while it is false.
	 */
	boolean	show_status	= false;
	
	/**
	 * Index picked in the filter popup, from 0 to 3 here; it is sent base64-encoded as param2.
	 */
	public int gender = 0;
	
	/**
	 * Written from the background thread when GPS is available; otherwise the previous values,
	 * initially 0, are sent.
	 */
	public double lat = 0;
	public double lon = 0;
	
	/**
	 * selected_type is the tapped slot (1 to 3) within a row, and selected_pos is that row's
	 * index. Click listeners set both just before calling showInfo.
	 */
	int selected_type = 0;
	int selected_pos = 0;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Hides the banner at once, with no animation, whenever the activity comes back to the
		// front.
		if (lay_status != null)
		{
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard(EditText et)
	{
		// Asks the input method service to close the soft keyboard attached to the given field's
		// window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_activity = this;
		
		// GPS Service
		gps = new GPSTracker(m_activity);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with a "title" string; it becomes the header
		// text.
		baslik = extras.getString("title");
		
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		setContentView(R.layout.z_friends_find_list);
		
		img = (ShapedImageView) findViewById(R.id.img);
		// Shows the current user's avatar through the shared circular image loader from Main.
		Main.imageLoadeCircler.DisplayImage(APP.main_user.getImage(), img);
		
		lay_select = (LinearLayout) findViewById(R.id.lay_select);
		
		top_right = (LinearLayout) findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// A fresh popup and adapter are built on every tap, anchored under lay_select.
				final ListPopupWindow popup = new ListPopupWindow(m_activity);;
				popup.setAnchorView(lay_select);
				popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// The popup position maps directly to the index in both selectioon arrays
						// and becomes the filter value for the next request.
						gender = position;
						
						pd.show();
						new Connection().execute("");
						
						popup.dismiss();
					}
				});
				adapter_filtre = new lazy_gender();
				popup.setAdapter(adapter_filtre);
				popup.show();
			}
		});
			
		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);

		list = ((ListView) findViewById(R.id.list));
		
		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);

		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		// Tapping the banner dismisses it before the 3-second timer does.
		lay_status.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSetting();
			}
		});
		img_status = (ImageView) findViewById(R.id.img_status);
		
		// Ripple
		rippleBackground = (RippleBackground) findViewById(R.id.content);
		rippleBackground.startRippleAnimation();
		
		// First load; the progress dialog is dismissed in onPostExecute whether the load succeeds
		// or fails.
		pd.show();
		new Connection().execute("");
	}
	
	/**
	 * Plays the grow_from_top animation and disables clicks while it runs, so repeated taps cannot
	 * restart it. The banner is hidden only when the animation ends. Example: the user taps the
	 * banner at 1 s, so it hides; the delayed call at 3 s then finds show_status false and does
	 * nothing.
	 */
	protected void hideSetting()
	{
		if(show_status)
		{
			Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			fadeout.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation arg0)
				{
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation arg0)
				{
				}

				@Override
				public void onAnimationEnd(Animation arg0)
				{
					show_status = false;
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(fadeout);
		}
	}

	protected void showSetting()
	{
		// Visibility and show_status are set when the animation starts; the banner accepts taps
		// only after it ends.
		Animation fadein = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		fadein.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation arg0)
			{
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;
				lay_status.setClickable(false);
				lay_status.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				lay_status.setEnabled(true);
				lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(fadein);
	}

	/**
	 * A what of 0 gives the success style and 1 the error style; any other value gives the warning
	 * style (onActivityResult passes 2). The Handler is created on the calling UI thread, so
	 * hideSetting runs there 3000 ms later.
	 */
	public void net_error(final int what, String message)
	{
		if(what == 0)
		{
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}
		else if(what == 1)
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
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideSetting();
			}
		}, 3000);
	}
	
	/**
	 * BlurBehind blurs the current screen, then its callback opens FriendFindListSub with request
	 * code 0. The intent passes the tapped row's item and the slot number. Any exception is
	 * swallowed, so a failed tap leaves the screen unchanged.
	 */
	protected void showInfo()
	{
		try
        {
			BlurBehind.getInstance()
            .execute(m_activity, new OnBlurCompleteListener(){
                @Override
                public void onBlurComplete() {
                	Intent i = new Intent(m_activity, FriendFindListSub.class);
                	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	i.putExtra("item", results.get(selected_pos));
                	i.putExtra("type", selected_type);
        			startActivityForResult(i, 0);
                }
            });
        } catch (Exception e) {}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Handles only request code 0 with RESULT_OK. A "result" of "OK" shows the success banner
        // and reloads; "FAIL" shows a warning; any other or missing value does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
        	String encodedImage = data.getStringExtra("result");
        	String message 		= data.getStringExtra("mes");
        	
        	if(encodedImage != null)
        	{
	        	if(encodedImage.contentEquals("OK"))
	        	{
	        		net_error(0, message);
					
					// This reload does not show the progress dialog.
					new Connection().execute("");
			    }
	        	else if(encodedImage.contentEquals("FAIL"))
	        	{
	        		net_error(2, message);
			    }
        	}
        }
	}

	/**
	 * Binds one FriendListItem per list row and shows its three people in slots 1, 2 and 3.
	 */
	public class lazy extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		private ArrayList<FriendListItem> data;
		
		public lazy(ArrayList<FriendListItem> d)
		{
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount()
		{
			return data.size();
		}

		public FriendListItem getItem(int position)
		{
			return data.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// ViewHolder pattern: child views are looked up once per inflated row and reused
			// through the view's tag.
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.z_friends_find_list_row, null);
				
				holder.name1 = (MyTextView) convertView.findViewById(R.id.name1);
				holder.name2 = (MyTextView) convertView.findViewById(R.id.name2);
				holder.name3 = (MyTextView) convertView.findViewById(R.id.name3);
				
				holder.lay1 = (LinearLayout) convertView.findViewById(R.id.lay1);
				holder.lay2 = (LinearLayout) convertView.findViewById(R.id.lay2);
				holder.lay3 = (LinearLayout) convertView
						.findViewById(R.id.lay3);
				
				holder.img1 = (ShapedImageView) convertView.findViewById(R.id.img1);
				holder.img2 = (ShapedImageView) convertView.findViewById(R.id.img2);
				holder.img3 = (ShapedImageView) convertView.findViewById(R.id.img3);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each slot gets one of three zoom animations at random on every bind, so rows animate
			// differently as they scroll.
			int randomIndex = new Random().nextInt(3);
			if(randomIndex == 0)
			{
				holder.zoomin1 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom_enter_list);
			}
			else if(randomIndex == 1)
			{
				holder.zoomin1 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom1);
			}
			else if(randomIndex == 2)
			{
				holder.zoomin1 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom2);
			}
			holder.lay1.setAnimation(holder.zoomin1);
			
			Main.imageLoadeCircler.DisplayImage(data.get(position).getImage(1), holder.img1);
			holder.name1.setText(data.get(position).getName(1));	
			// Rebinding a recycled view replaces this listener, so the captured position always
			// matches the row now shown.
			holder.lay1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					selected_type = 1;
					selected_pos = position;
					
					showInfo();
				}
			});
			
			randomIndex = new Random().nextInt(3);
			if(randomIndex == 0)
			{
				holder.zoomin2 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom_enter_list);
			}
			else if(randomIndex == 1)
			{
				holder.zoomin2 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom1);
			}
			else if(randomIndex == 2)
			{
				holder.zoomin2 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom2);
			}
			holder.lay2.setAnimation(holder.zoomin2);
			
			Main.imageLoadeCircler.DisplayImage(data.get(position).getImage(2), holder.img2);
			holder.name2.setText(data.get(position).getName(2));
			
			holder.lay2.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					selected_type = 2;
					selected_pos = position;
					
					showInfo();
				}
			});
			
			randomIndex = new Random().nextInt(3);
			if(randomIndex == 0)
			{
				holder.zoomin3 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom_enter_list);
			}
			else if(randomIndex == 1)
			{
				holder.zoomin3 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom1);
			}
			else if(randomIndex == 2)
			{
				holder.zoomin3 = AnimationUtils.loadAnimation(m_activity, R.anim.zoom2);
			}
			holder.lay3.setAnimation(holder.zoomin3);
			
			Main.imageLoadeCircler.DisplayImage(data.get(position).getImage(3), holder.img3);
			holder.name3.setText(data.get(position).getName(3));
			
			holder.lay3.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					selected_type = 3;
					selected_pos = position;
					
					showInfo();
				}
			});

			return convertView;
		}

		public class ViewHolder
		{
			ShapedImageView img1, img2, img3;
			LinearLayout lay1, lay2, lay3;
			MyTextView name1, name2, name3;

			Animation zoomin1, zoomin2, zoomin3;
		}
	}

	
	/**
	 * Supplies the filter popup rows, each an icon and a label taken from the parallel selectioon
	 * arrays at the same index.
	 */
	public class lazy_gender extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		
		public lazy_gender()
		{
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount()
		{
			return selectioon_icons.length;
		}

		public Object getItem(int position)
		{
			// Returns the drawable resource id as a boxed Integer.
			return selectioon_icons[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.z_friend_filter_row, null);

				holder.title= (MyTextView) convertView.findViewById(R.id.title);
				holder.img 	= (ImageView) convertView.findViewById(R.id.img);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.title.setText(selectioon_names[position]);
			holder.img.setImageResource(selectioon_icons[position]);
			
			return convertView;
		}

		public class ViewHolder
		{
			MyTextView title;
			ImageView img;
			
		}
	}
	
	/**
	 * Loads in the background; lat, lon and part1 are written off the main thread. The parsed
	 * items stay in loaded until onPostExecute publishes them to results on the main thread.
	 */
	private class Connection extends AsyncTask<String, Void, String>
	{
		private ArrayList<FriendListItem> loaded;
		@Override
		protected String doInBackground(String... args)
		{
			// Location is read before each request; if it is unavailable, the last values are
			// reused.
			if (gps.canGetLocation())
			{
				lat = gps.getLatitude();
				lon = gps.getLongitude();
			}
			
			HttpURLConnection con = null;
			BufferedReader in = null;
			try
			{
				// Connectivity check: the GET body is joined line by line without newlines and
				// must equal exactly "ONLINE", or the task returns "false".
				URL url 				= new URL(APP.online);
				con 	= (HttpURLConnection) url.openConnection();
				// Read timeout is 10 s and connect timeout 15 s.
				con.setReadTimeout(10000);
				con.setConnectTimeout(15000);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.connect();
				
				InputStream it 			= con.getInputStream();
				in 		= new BufferedReader(new InputStreamReader(it, "UTF-8"));
				String inputLine 		= "";
				String responseMessage 	= "";
				
				while ((inputLine = in.readLine()) != null)
				{
					responseMessage += inputLine;
				}
				
				if(responseMessage.contentEquals("ONLINE"))
				{
					XMLParser parser 			= new XMLParser();
					Document doc 				= null;

					List<NameValuePair> params 	= new ArrayList<NameValuePair>();
					// Every value is base64-encoded. param1 falls back to "0" when no user is
					// signed in, and param6 is always "A".
					params.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
					params.add(new BasicNameValuePair("param2", APP.base64Encode(gender + "")));
					params.add(new BasicNameValuePair("param3", APP.base64Encode(lat + "")));
					params.add(new BasicNameValuePair("param4", APP.base64Encode(lon + "")));
					params.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
					params.add(new BasicNameValuePair("param5", APP.base64Encode(APP.language_id)));
					
					String result2 = APP.post2(params, APP.path + "/friendship_services/get_random_people_list.php");
					// A null reply or the literal "fail" falls through to a "false" result.
					if ((result2 != null) && (!result2.contentEquals("fail")))
					{
						// Drops everything up to and including the first '>'. Example: "ab>xyz"
						// becomes "xyz". With no '>', indexOf gives -1, so substring(0) keeps the
						// whole string.
						String eee = result2.substring(result2.indexOf(">") + 1);

						doc = parser.getDomElement(eee);
						loaded = new ArrayList<FriendListItem>();
						ArrayList<String> parts = new ArrayList<String>();

						NodeList nl = null;
						// If parsing returns null, nl stays null and the loop throws; the catch
						// below turns that into a "false" result.
						if (doc != null)
							nl = doc.getElementsByTagName("row");

						for (int i = 0; i < nl.getLength(); i++)
						{
							Element e = (Element) nl.item(i);
							
							// Each row's part1 value is base64-decoded and split on the literal
							// "[##]"; empty rows are skipped. Example: "a[##]b" adds "a" and "b".
							String row = APP.base64Decode(parser.getValue(e, "part1"));
							if (!row.contentEquals(""))
								parts.addAll(Arrays.asList(row.split("\\[##\\]")));
						}
						part1 = parts.toArray(new String[parts.size()]);
						
						if(part1.length > 0 && !part1[0].contentEquals(""))
						{
							// Trailing entries that do not fill a triple are dropped. Example: 7
							// entries give x = 1, so i takes the values 0 and 3, two items are
							// built, and entry 6 is ignored.
							int x = part1.length % 3;
							for(int i = 0; i < part1.length - x; i+=3)
							{
								// Each entry is split on "[#]" into up to four fields; missing
								// fields become "" and fields past the fourth are ignored.
								String[] name 			= part1[i].split("\\[#\\]");
								String[] name2 			= part1[i + 1].split("\\[#\\]");
								String[] name3 			= part1[i + 2].split("\\[#\\]");
								
								FriendListItem entry 	= new FriendListItem(
										(name.length > 0)  ? name[0] : "",
										(name.length > 1) ? name[1] : "",
										(name.length > 2) ? name[2] : "",
										(name.length > 3) ? name[3] : "",
										
										(name2.length > 0)  ? name2[0] : "",
										(name2.length > 1) ? name2[1] : "",
										(name2.length > 2) ? name2[2] : "",
										(name2.length > 3) ? name2[3] : "",
										
										(name3.length > 0)  ? name3[0] : "",
										(name3.length > 1) ? name3[1] : "",
										(name3.length > 2) ? name3[2] : "",
										(name3.length > 3) ? name3[3] : "");
								
								loaded.add(entry);
							}
						}
						
						// Success even when no rows were parsed; the empty list then shows the
						// empty view.
						return "true";
					}
				}
				
				return "false";
			}
			catch (Exception e) {}
			finally
			{
				try
				{
					// Closes the reader first, then disconnects; a failure while closing is
					// ignored.
					if (in != null) in.close();
				}
				catch (Exception e) {}
				if (con != null) con.disconnect();
			}
				
			return "false";
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Dismisses the progress dialog whatever the outcome.
			if(pd != null) pd.dismiss();
			
			if (result.contentEquals("true"))
			{
				// The ListView shows this view whenever the adapter has no rows.
				list.setEmptyView(FriendsFindList2.this.findViewById(R.id.empty_list_view));
				// On failure results is left untouched, so the list from the previous load stays
				// on screen.
				results = loaded;
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else
			{
				// Failure shows the error banner with a try-again message.
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
}
