/*
 * Shows one survey as an expandable list and submits the chosen answers. onCreate starts
 * Connection, which checks a status URL and then fetches the survey, filling grup_data with one
 * entry per group and child_data with that group's options at the same index. Its onPostExecute
 * then binds ExpandableListAdapter to those two lists. Tapping an option row stores its index as
 * the group's selection, and the top-right button turns all selections into an answer string that
 * Connection2 posts. Both tasks report failures through net_error, which slides lay_status in and
 * out.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.special;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.SurveyOptionItem;
import tr.brirovex.classes.SurveySubItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class SpecialSurvey2 extends Activity {
		
	LinearLayout top_left,top_right;
	MyTextView tv_baslik;
	private String id,baslik;
	private TransparentProgressDialog pd;
	private ExpandableListView list;
    public ExpandableListAdapter adapter;
    Activity m_activity;
	/**
	 * child_data.get(i) holds the options of grup_data.get(i); Connection rebuilds both lists
	 * together, and the adapter and submit handler rely on them having the same length.
	 */
	ArrayList<ArrayList<SurveySubItem>> child_data;
	ArrayList<SurveyOptionItem> grup_data;
	/**
	 * Segments from the last response row: part1 holds titles and option texts taken from the
	 * row's part2 tag, and part2 holds the matching ids taken from its part1 tag.
	 */
	public String[] part1,part2;
    /**
     * Fields of the last row returned by Connection2: sendpart1 is compared with OK and FAIL,
     * sendpart2 is the message shown on FAIL, and sendpart3 is passed to BluredMessageMenu2 when
     * it is not empty.
     */
    public String sendpart1,sendpart2,sendpart3;
    /**
     * Built by the top-right click handler just before Connection2 starts, and read by that task's
     * background thread.
     */
    String answers="";
    private TextView tv_status_baslik,tv_status_message;
    LinearLayout lay_status;
    ImageView img_status;
    /**
     * True from the start of the show animation until the hide animation ends; hideSetting does
     * nothing while it is false.
     */
    boolean show_status = false;
    
    @Override
    protected void onResume() {
    	super.onResume();  
    	if (lay_status!=null) {
    		show_status = false;
    		lay_status.setVisibility(View.GONE);    			
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_activity = this;
		
		// Both extras are read without a null check, so the starting intent must carry a Bundle;
		// id is sent to the server by both tasks.
		id = this.getIntent().getExtras().getString("id");
        baslik = this.getIntent().getExtras().getString("title");

        // Shared by both tasks: the caller shows it before each execute and each onPostExecute
        // dismisses it, whatever the result.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz),true);
        
        setContentView(R.layout.z_special_survey);
        
        this.top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
        
        this.top_right = (LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
                // Reset so that a repeated submit does not append to the previous answer string.
                answers = "";
                boolean check = true;
                // Walks the groups in order; a selection of -1 on any group stops the loop and
                // blocks the submit.
                for (int i = 0;i < grup_data.size();i++)
                    if (grup_data.get(i).getSelected() == -1) {
                        check = false;
                        break;
                    } else {
                        // Pairs are groupId:optionId joined by commas; for example groups 7 and 8
                        // with chosen option ids 1 and 5 give 7:1,8:5.
                        if (i == 0)
                            answers = grup_data.get(i).getId() + ":" + child_data.get(i).get(grup_data.get(i).getSelected()).getId();
                        else
                            answers = answers + "," + grup_data.get(i).getId() + ":" + child_data.get(i).get(grup_data.get(i).getSelected()).getId();
                    }
                // Only a complete answer set is sent; otherwise a warning (kind 2) shows
                // s_anket_secim_hata.
                if (check) {
                    pd.show();
                    new Connection2().execute("");
                } else
                    net_error(2, getString(R.string.s_anket_secim_hata));
			}
		});
		
        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);

        list = (ExpandableListView) findViewById(R.id.list);

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);

        pd.show();
            new Connection().execute("");
	}

    /**
     * Plays grow_from_top and hides lay_status when it ends; the panel is disabled and not
     * clickable during the animation, so a tap cannot start a second one.
     */
    protected void hideSetting() {
        if (show_status) {
            Animation animation = AnimationUtils.loadAnimation(SpecialSurvey2.this, R.anim.grow_from_top);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            lay_status.startAnimation(animation);
        }
    }

    /**
     * Makes lay_status visible and sets show_status as soon as grow_from_bottom starts, so a hide
     * requested while this animation runs is not skipped.
     */
    protected void showSetting() {
        Animation animation = AnimationUtils.loadAnimation(SpecialSurvey2.this, R.anim.grow_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        lay_status.startAnimation(animation);
    }

    /**
     * Picks icon, colour and heading by kind: 0 success, 1 error, any other value warning. The
     * panel is then shown with result as its message, and hideSetting is scheduled after 3000 ms;
     * if a tap hid it earlier, the delayed call finds show_status false and does nothing.
     */
    public void net_error(int i,String result) {
        if (i == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (i == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(result);
        showSetting();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);
    }

	/**
	 * Loads the survey in two steps: a GET to APP.online whose body, lines joined without
	 * separators, must equal ONLINE, then a POST of the base64-encoded survey id, user id (0 when
	 * APP.main_user is null), language id and the fixed value A. Returns the string true or false;
	 * any exception returns false.
	 */
	private class Connection extends AsyncTask<String, Void, String>
	{	
		
				
		@Override
		protected String doInBackground(String... params) {
			try {				
				
				URL url1 = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
				StringBuilder total = new StringBuilder();
				try {
	            // The connection is closed in the finally block even when reading throws.
	            conn.setReadTimeout(10000 /*milliseconds*/);
	            conn.setConnectTimeout(15000 /* milliseconds */);
	            conn.setRequestMethod("GET");
	            conn.setDoInput(true);
				conn.connect();
	 
				InputStream is = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String line;
				while ((line = r.readLine()) != null) {
				    total.append(line);
				}	
				
				r.close();
				} finally {
					conn.disconnect();
				}
				
				String check = total.toString();
				
				String text = "";
				
				// contentEquals needs an exact match, so any other body makes the load return
				// false without the second request.
				if (check.contentEquals("ONLINE")) {					
					
					XMLParser parser;
					Document doc;
					NodeList nl;
					
					List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
					pairs.add(new BasicNameValuePair("param2",APP.base64Encode(APP.main_user != null ? APP.main_user.id:"0")));
					pairs.add(new BasicNameValuePair("param1",APP.base64Encode(id)));
					pairs.add(new BasicNameValuePair("param3",APP.base64Encode(APP.language_id)));
					pairs.add(new BasicNameValuePair("param4",APP.base64Encode("A")));
					
					String url = APP.path + "/survey/get_survey_question_options.php";
					
					String result = APP.post2(pairs, url);
					
					if (result != null) {
						if (!result.contentEquals("fail")) {
							
							parser = new XMLParser();
							// Everything up to and including the first > is dropped before
							// parsing; with no >, indexOf gives -1 and the whole string is parsed.
							doc = parser.getDomElement(result.substring(result.indexOf(">")+1));
							grup_data = new ArrayList<SurveyOptionItem>();
							child_data = new ArrayList<ArrayList<SurveySubItem>>();
							
							nl = null;
							if (doc != null) {
								nl = doc.getElementsByTagName("row");
							}
							// Each row overwrites part1 and part2, so only the last row is used.
							// When doc is null, nl stays null and getLength throws, which the
							// catch turns into false.
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								
								part1 = APP.base64Decode(parser.getValue(e, "part2")).split("\\[##\\]");
								part2 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");	
								
							}
							
							// An empty first segment leaves both lists empty, yet the result is
							// still true, so an empty list is shown.
							if (part1 != null && !part1[0].contentEquals("")) {
								for (int i = 0; i < part1.length; i++) {
									
									// Within a segment, [#] separates fields: field 0 is the
									// group, every later field one option. For example part1[i] =
									// Q[#]a[#]b with part2[i] = 7[#]1[#]2 gives group (Q, 7) with
									// options (a, 1) and (b, 2). Missing ids become empty strings,
									// but part2 needs at least as many segments as part1, or
									// part2[i] throws and the load returns false.
									String[] options = part1[i].split("\\[#\\]");
									String[] ids = part2[i].split("\\[#\\]");
									ArrayList<SurveySubItem> sub =  new ArrayList<SurveySubItem>();
									
									for (int j = 1; j < options.length; j++) {
										sub.add(new SurveySubItem(options.length > j ? options[j]:"",ids.length > j ? ids[j]:""));
									}
									
									child_data.add(sub);
									
									SurveyOptionItem option = new SurveyOptionItem(options.length > 0 ? options[0]:"",ids.length > 0 ? ids[0]:""); 
									grup_data.add(option);
								}
								
								
							}
							
							text = "true";
														
						} else {
							text = "false";
						}
					} else {
						text = "false";
					}
					
				} else {
					text = "false";
				}
				
				return text;
				
			} catch (Exception e) {
				return "false";
			}
		}		

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			// The adapter is created only after success, so grup_data and child_data are read only
			// once they exist.
			if (result.contentEquals("true")) {
                adapter = new ExpandableListAdapter();
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }else
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}

    /**
     * Posts answers after the same ONLINE check as Connection, then reads the status row. The
     * result is true for an OK status, error for FAIL, an empty string for any other status, and
     * false for a fail reply, a null reply or an exception.
     */
    private class Connection2 extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params) {
            try {

                URL url1 = new URL(APP.online);
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                StringBuilder total = new StringBuilder();
                try {
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }

                r.close();
                } finally {
                    conn.disconnect();
                }

                String check = total.toString();

                String text = "";

                if (check.contentEquals("ONLINE")) {

                    XMLParser parser;
                    Document doc;
                    NodeList nl;

                    List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                    pairs.add(new BasicNameValuePair("param1",APP.base64Encode(id)));
                    pairs.add(new BasicNameValuePair("param2",APP.base64Encode(APP.main_user != null ? APP.main_user.id:"0")));
                    pairs.add(new BasicNameValuePair("param3",APP.base64Encode(answers)));
                    pairs.add(new BasicNameValuePair("param4",APP.base64Encode(APP.language_id)));
                    pairs.add(new BasicNameValuePair("param5",APP.base64Encode("A")));

                    String url = APP.path + "/survey/send_complete_survey_request.php";

                    String result = APP.post2(pairs, url);

                    if (result != null) {
                        if (!result.contentEquals("fail")) {

                            parser = new XMLParser();
                            doc = parser.getDomElement(result.substring(result.indexOf(">")+1));

                            nl = null;
                            if (doc != null) {
                                nl = doc.getElementsByTagName("row");
                            }
                            if (nl != null) {
                                for (int i = 0; i < nl.getLength(); i++) {
                                    Element e = (Element) nl.item(i);

                                    sendpart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                    sendpart2 = APP.base64Decode(parser.getValue(e, "part2"));
                                    sendpart3 = APP.base64Decode(parser.getValue(e, "part3"));

                                }

                                // Only the last row's status is compared; text stays empty when it
                                // matches neither value.
                                if (sendpart1.contentEquals("OK"))
                                    text = "true";
                                else if (sendpart1.contentEquals("FAIL"))
                                    text = "error";
                            }

                        } else {
                            text = "false";
                        }
                    } else {
                        text = "false";
                    }

                } else {
                    text = "false";
                }

                return text;

            } catch (Exception e) {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();
            // An empty sendpart3 just closes the survey. Otherwise Main is brought to the front
            // with CLEAR_TOP, and 100 ms later BlurBehind runs on m_activity; when it completes,
            // BluredMessageMenu2 opens with sendpart3 as the item extra. Exceptions from that call
            // are ignored. An empty-string result falls through to the generic error message.
            if (result.contentEquals("true")) {
                if (sendpart3.contentEquals("")) {
                    finish();
                }
                else {
                    Intent intent = new Intent(m_activity,Main.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);

                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                                            @Override
                                            public void onBlurComplete() {

                                                Intent intent = new Intent(m_activity,BluredMessageMenu2.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                intent.putExtra("item",sendpart3);
                                                startActivity(intent);
                                            }
                                        });

                                    } catch (Exception ex) {
                                    }
                                }
                            }, 100
                    );
                }
            } else if (result.contentEquals("error"))
                net_error(2,sendpart2);
            else
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        }
    }

    /**
     * Shows grup_data as groups and child_data as their children, reading both lists live, so any
     * change to them must be followed by notifyDataSetChanged.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {
      
        public ExpandableListAdapter() {
        }
 
        public SurveySubItem getChild(int groupPosition, int childPosition) {
            return child_data.get(groupPosition).get(childPosition);
        }
 
        /**
         * Ids are plain positions and hasStableIds returns false, so rows are not tracked by
         * identity across data changes.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
 
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
 
        	SurveySubItem child_item = getChild(groupPosition, childPosition);
        	
        	// Recycled views keep their old click listener, so a new one is set below on every
        	// bind to capture the current positions.
        	if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) m_activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.z_list_group_item, null);
            }
        	
        	TextView header = (TextView) convertView
                    .findViewById(R.id.header);
        	
        	ImageView img = (ImageView) convertView.findViewById(R.id.img);
        	
        	// The selection is stored per group as a child index; only the row with that index
        	// shows the selected icon.
        	if (grup_data.get(groupPosition).getSelected() == childPosition)
        		img.setImageResource(R.drawable.ic_list_grup_selected);
        	else
        		img.setImageResource(R.drawable.ic_list_grup_unselected);
        	
            header.setText(child_item.getTitle());
        	
            convertView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					// Setting the index replaces any earlier choice in this group, and
					// notifyDataSetChanged redraws all rows so the old icon clears. The submit
					// handler later maps this index to the option id.
					SurveyOptionItem item = grup_data.get(groupPosition);
					item.setSelected(childPosition);
					grup_data.set(groupPosition, item);
					adapter.notifyDataSetChanged();				
				}
			});
        	
            return convertView;
        }
 
        public int getChildrenCount(int groupPosition) {
            return child_data.get(groupPosition).size();
        }
 
        public SurveyOptionItem getGroup(int groupPosition) {
            return grup_data.get(groupPosition);
        }
 
        public int getGroupCount() {
            return grup_data.size();
        }
 
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
 
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
        	SurveyOptionItem group_item = getGroup(groupPosition);
        	
        	if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) m_activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.z_list_group, null);
        	}
        	
        	TextView header = (TextView) convertView
                    .findViewById(R.id.header);
        	
        	// Bold is applied on every bind, so recycled group views keep the same style.
        	header.setTypeface(null, Typeface.BOLD);
        	
            header.setText(group_item.getTitle());
            return convertView;
        }
 
        public boolean hasStableIds() {
            return false;
        }
 
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

}
