/*
 * Shows a list of survey entries passed in through the "datas" intent extra, drawing each as a row
 * with an image and a background that marks whether it is complete, and opens SpecialSurvey2 when
 * an incomplete row is tapped. onCreate splits the extra into part1 and wires the views. The first
 * onResume builds the list from part1 through components(). Later resumes run Connection7 in the
 * background, which replaces part1 from the server's XML and rebuilds the list, or shows the
 * status banner on failure. showSetting, hideSetting and net_error slide the status banner in and
 * out, with show_status tracking whether it is shown.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.special;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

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

import tr.brirovex.classes.SurveyMainItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class SpecialSurvey extends Activity {
	Activity m_activity;
	private ListView list;
	/**
	 * Recreated on every components() call, so it always wraps the current results list.
	 */
	public lazy adapter;
    LinearLayout top_left;
    MyTextView tv_baslik;
	/**
	 * Set in onCreate and cleared on the first onResume, so only that first resume uses the intent
	 * data without a network refresh.
	 */
	boolean first_time = true;
	ArrayList<SurveyMainItem> results;
	/**
	 * Records split on "[##]", each later split on "[#]" in components(); Connection7 overwrites
	 * it from its background thread.
	 */
	public String part1[];
    private TransparentProgressDialog pd;

    private TextView tv_status_baslik, tv_status_message;
    LinearLayout lay_status;
    boolean show_status = false;
    ImageView img_status;

	@Override
	protected void onResume() {
		super.onResume();

        // A banner left visible when the activity paused is hidden at once, without animation, and
        // its flag reset.
        if (lay_status!=null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }

        // Later resumes, such as after returning from SpecialSurvey2, refetch the list so
        // completed surveys are redrawn with their new state.
        if (first_time) {
            first_time = false;

            components();
        } else {
            // The dialog shown here is dismissed in Connection7.onPostExecute whatever the result.
            pd.show();
            new Connection7().execute("");
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		first_time = true;

        Bundle extras = getIntent().getExtras();
        // Expects a "datas" extra; for example "1[#]A[##]2[#]B" splits into the two records
        // "1[#]A" and "2[#]B".
        String datas[] = extras.getString("datas").split("\\[##\\]");
        part1 = datas;

        // Created here because onResume shows it on every resume after the first.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.z_menu);
        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_anket));
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list_view));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Item clicks do nothing here; taps are handled by the listener getView sets on each
            // row view.
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
            }
        });

        tv_status_baslik = (TextView)findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView)findViewById(R.id.tv_status_message);

        lay_status = (LinearLayout)findViewById(R.id.lay_status);
        lay_status.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideSetting();
            }
        });

        img_status = (ImageView)findViewById(R.id.img_status);
	}

    private void components() {
        results = new ArrayList<SurveyMainItem>();

        // Splitting an empty extra yields one empty element, so an empty part1[0] means no records
        // and the empty view is shown.
        if (!part1[0].contentEquals("")) {
            for (int i=0; i<part1.length; i++) {
                // Missing fields default to "", e.g. "7[#]Title" splits into two fields and the
                // third and fourth constructor arguments become empty.
                String dizi[] = part1[i].split("\\[#\\]");
                SurveyMainItem item = new SurveyMainItem(dizi.length>0?dizi[0]:"", dizi.length>1?dizi[1]:"", dizi.length>2?dizi[2]:"", dizi.length>3?dizi[3]:"");
                results.add(item);
            }
        }

        adapter = new lazy(results);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Posts a second refresh 250 ms later on the main thread, after the adapter has been
        // attached.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };
        handler.postDelayed(runnable, 250);
    }

    protected void hideSetting() {
        // Only animates when the banner is shown; the banner is disabled while it slides out, and
        // onAnimationEnd hides it and restores clicks.
        if (show_status) {
            Animation grow_from_top = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            grow_from_top.setAnimationListener(new Animation.AnimationListener() {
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
            lay_status.startAnimation(grow_from_top);
        }
    }

    protected void showSetting() {
        // The banner becomes visible at animation start so the slide is seen, and stays
        // unclickable until the end so a tap cannot start hideSetting mid-animation.
        Animation grow_from_bottom = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        grow_from_bottom.setAnimationListener(new Animation.AnimationListener() {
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
        lay_status.startAnimation(grow_from_bottom);
    }

    /**
     * durum 0 selects the success style, 1 the error style and any other value the warning style;
     * Connection7 only passes 1. The banner hides itself after 3000 ms, and if a tap already hid
     * it, show_status is false and hideSetting does nothing.
     */
    public void net_error(int durum, String message) {
        if(durum==0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if(durum==1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(this.getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(this.getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(message);

        showSetting();

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        };
        handler.postDelayed(runnable, 3000);
    }
	
	/**
	 * getCount and getItem read data, while getView reads the outer results; components() passes
	 * results in, so both are the same list.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<SurveyMainItem> data;
		private LayoutInflater inflater = null;

		
		public lazy(ArrayList<SurveyMainItem> d) {
			data=d;
			inflater = (LayoutInflater)LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public SurveyMainItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			// Taken from results, the same list that components() handed to the constructor.
			final SurveyMainItem tmp = (SurveyMainItem) results.get(position);			
			
			// Rows are inflated once and their subviews cached in a ViewHolder tag, so recycled
			// rows skip the findViewById lookups.
			if(convertView==null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.z_menu_sub_row, null);
				
				holder.title = (MyTextView)convertView.findViewById(R.id.title);
				holder.img = (ImageView)convertView.findViewById(R.id.img);				
				holder.lay = (LinearLayout)convertView.findViewById(R.id.lay);				
				
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder)convertView.getTag();
			}

			holder.title.setText(tmp.getTitle());
			holder.title.setTypeface(APP.type2);
			((Builders.IV.F) ((Builders.IV.F) Ion.with(holder.img).placeholder(R.mipmap.logo2)).error(R.mipmap.logo2)).load(tmp.getImage());
			// "0" means not complete: an orange outline, and the row opens the survey; any other
			// value gives a green background and taps are ignored.
			if(tmp.getComplete().contentEquals("0")) {
				holder.lay.setBackgroundResource(R.drawable.but_oval_str2_orange2_tra);
			} else {
				holder.lay.setBackgroundResource(R.drawable.back_rnd_more_green);
			}
			
			// Set again on each bind so a recycled row opens the survey for its current position
			// rather than an earlier one.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(tmp.getComplete().contentEquals("0")) {
						Intent i = new Intent(m_activity, SpecialSurvey2.class);
						i.putExtra("title", data.get(position).getTitle());
						i.putExtra("id", data.get(position).getId());
						startActivity(i);
					}
				}
			});
			return convertView;
		}
		
		public class ViewHolder {
			MyTextView title;
			ImageView img;			
			LinearLayout lay;
		}
	}

    private class Connection7 extends AsyncTask<String, Void, String> {

        /**
         * Returns a status for onPostExecute: "true" on success, "error" for an empty list, "hata"
         * for a bad or failed reply, "bos" when the check is not "ONLINE", "false" on any
         * exception.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                String url_select = APP.online;
                URL url = new URL(url_select);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s, connect timeout 15 s; hitting either throws and yields
                // "false".
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                String result = "";
                // Lines are joined without separators, so the body must read exactly "ONLINE" for
                // the query to proceed.
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();

                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Every value is Base64-encoded; param1 is the user id or "0" with no user,
                    // param2 and param3 both carry the device id, param5 is the constant "A".
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                    String xml = APP.post2(nameValuePairs, APP.path + "/survey/get_survey_questions.php");
                    if (xml!=null&&!xml.contentEquals("fail")) {
                        // Text up to and including the first ">" is dropped before parsing; with
                        // no ">", indexOf returns -1 and the whole string is kept.
                        xml=xml.substring(xml.indexOf(">")+1); Document doc = parser.getDomElement(xml);
                        NodeList nl = doc.getElementsByTagName("row");
                        if(nl!=null) {
                            // Each row overwrites part1, so only the last row's value is kept;
                            // with zero rows part1 keeps its previous contents.
                            for (int i=0; i < nl.getLength(); i++) {
                                Element e = (Element)nl.item(i);
                                part1=APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                            }

                            // A decoded value that is empty, or missing rows leaving an empty
                            // part1[0], reports "error" so the list is not rebuilt.
                            return (part1[0].contentEquals("")?"error":"true");
                        } else {
                            return "hata";
                        }
                    } else {
                        return "hata";
                    }
                } else {
                    return "bos";
                }
            } catch (Exception e) {
                return "false";
            } finally {
                // Disconnects on every path, including the early returns and exceptions.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so dismissing the dialog and rebuilding the list here are
            // done on the UI thread.
            if (pd!=null)
                pd.dismiss();

            // Only "true" rebuilds the list from the new part1; every other status shows the error
            // banner with a retry message and leaves the old list in place.
            if (s.contentEquals("true")) {
                components();
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
