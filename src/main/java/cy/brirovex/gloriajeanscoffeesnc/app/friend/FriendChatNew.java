/*
 * Lists the signed-in user's friends so a new chat can be started, and lets a search box filter
 * that list. Each onResume resets the search, shows the progress dialog and runs Connection.
 * Connection first checks an online endpoint, then posts the user id and language, and splits the
 * decoded reply into ChatNewItem rows. On the UI thread, Connection then binds those rows through
 * the lazy adapter and attaches a new search TextWatcher to its filter. Tapping a row opens
 * Messaging for that friend, and outcomes are shown in a status banner that slides in and hides
 * itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.ChatNewItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendChatNew extends Activity {

    String baslik = "";
    private TransparentProgressDialog pd;
    /**
     * Filled by Connection on the background thread and handed to a new adapter in onPostExecute;
     * it is replaced on each reload.
     */
    ArrayList<ChatNewItem> results;
    /**
     * Entries of the decoded "part1" value, split on "[##]"; each entry becomes one ChatNewItem.
     */
    public String[]part1;
    /**
     * Recreated after each successful load; the search watcher reads this field when text changes,
     * so it always filters the adapter currently set on the list.
     */
    public lazy adapter;
    private ListView list;
    Activity m_activity;
    EditText et_search;
    int selected_pos;
    /**
     * Kept so onPostExecute can detach the previous watcher before attaching a new one; without
     * that, each reload would stack another watcher on et_search.
     */
    TextWatcher searchWatcher;
    MyTextView cancel;
    LinearLayout lay_search;
    LinearLayout top_left;

    /**
     * Reloads the list on every resume, so it is refreshed after returning from any screen opened
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The banner is hidden at once, without the slide animation, so a message from an earlier
        // visit does not linger.
        if(lay_status!=null)
        {
            show_status=false;
            lay_status.setVisibility(View.GONE);
        }

        // Clearing the search text also runs the attached watcher, if any, which calls filter("")
        // and restores the full list.
        closeSearch();

        pd.show();
        new Connection().execute("");
    }

    /**
     * True while the search field is expanded; the lay_search click listener checks it so a second
     * tap does not reopen the search.
     */
    boolean search=false;
    View.OnClickListener click=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(!search)
                openSearch();

        }
    };

    /**
     * Widens et_search by raising its layout weight from 20 to 65, hides the lay_search tap area
     * and shows cancel. It then focuses the field and asks for the soft keyboard; the text is
     * cleared first so the filter starts from the full list.
     */
    private void openSearch() {

        search=true;
        cancel.setVisibility(View.VISIBLE);
        et_search.setText("");
        LinearLayout.LayoutParams layoutParams
                = (LinearLayout.LayoutParams) et_search.getLayoutParams();
        layoutParams.weight = 65f;
        et_search.setLayoutParams(layoutParams);
        et_search.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
        lay_search.setVisibility(View.GONE);


    }

    /**
     * Reverses openSearch: weight back to 20, cancel hidden, lay_search shown again, and the
     * keyboard dismissed using the field's window token.
     */
    private void closeSearch() {

        search=false;
        cancel.setVisibility(View.GONE);
        et_search.setText("");
        LinearLayout.LayoutParams layoutParams
                = (LinearLayout.LayoutParams) et_search.getLayoutParams();
        layoutParams.weight = 20f;
        et_search.setLayoutParams(layoutParams);
        hideKeyboard(et_search);
        lay_search.setVisibility(View.VISIBLE);


    }

    private void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_activity = this;

        // The launching Intent must carry extras, since getExtras() is dereferenced directly to
        // read "title".
        baslik = getIntent().getExtras().getString("title");

        // Created once and reused: onResume shows it and Connection.onPostExecute dismisses it.
        pd = new TransparentProgressDialog(m_activity,getString(R.string.s_bekleyiniz), true);

		/* NEW VIEW */
        setContentView(R.layout.z_chat_new);

        et_search=(EditText)findViewById(R.id.et_search);
        cancel=(MyTextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSearch();

            }
        });
        lay_search=(LinearLayout)findViewById(R.id.lay_search);
        lay_search.setOnClickListener(click);
        top_left=(LinearLayout)findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                finish();

            }
        });

		/* LIST */
        list=(ListView)findViewById(R.id.list);
        // When the adapter has no rows, the ListView shows empty_list_view instead.
        list.setEmptyView(findViewById(R.id.empty_list_view));


        tv_status_baslik=(TextView)findViewById(R.id.tv_status_baslik);
        tv_status_message=(TextView)findViewById(R.id.tv_status_message);
        lay_status=(LinearLayout)findViewById(R.id.lay_status);
        // Tapping the banner dismisses it early through hideSetting.
        lay_status.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });
        img_status=(ImageView)findViewById(R.id.img_status);



    }

    ImageView img_status;
    private TextView tv_status_baslik;
    private TextView tv_status_message;
    LinearLayout lay_status;
    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting
     * does nothing while it is false, so the delayed auto-hide is harmless after a manual dismiss.
     */
    boolean show_status = false;

    protected void hideSetting() {

        if (show_status) {

            // The banner is disabled while the hide animation runs so taps cannot start a second
            // one. Visibility becomes GONE only at the end, so the animation stays visible while
            // it plays.
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(FriendChatNew.this, R.anim.grow_from_top);
            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {

                    show_status = false;
                    lay_status.setVisibility(View.GONE);

                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });

            lay_status.startAnimation(myFadeInAnimation);
        }

    }

    /**
     * Makes the banner visible and sets show_status as soon as the animation starts, and keeps the
     * banner unclickable until the animation ends.
     */
    protected void showSetting() {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(FriendChatNew.this, R.anim.grow_from_bottom);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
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

        lay_status.startAnimation(myFadeInAnimation);
    }

    /**
     * Picks the icon, background colour and heading from type: 0 selects success, 1 selects error,
     * and any other value selects warning. For example, net_error(2, mes) from onActivityResult
     * selects the warning set. The banner is then slid in, and hideSetting is posted 3000 ms later
     * on a Handler tied to the calling thread's looper, so this must run on the UI thread.
     */
    public void net_error(int type, String mes) {

        /*type -> 0 success, 1 error, other warning*/

            if(type==0)
            {
                img_status.setImageResource(R.drawable.s_success);
                lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
                tv_status_baslik.setText(getString(R.string.s_basarili));
            }
            else if(type==1)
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

            tv_status_message.setText(mes);

            showSetting();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    hideSetting();
                }
            }, 3000);

    }

    /**
     * Acts only on requestCode 0 with RESULT_OK, reading the same "result" and "mes" extras that
     * FriendFindListSub returns. "OK" shows a success banner and reloads the list, and "FAIL"
     * shows a warning. Any other value, including the empty string, does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {

                String result=data.getStringExtra("result");
                String mes=data.getStringExtra("mes");

                if(result != null)
                    if (result.contentEquals("OK")) {
                        net_error(0, mes);
                        new Connection().execute("");
                    }
                    else if (result.contentEquals("FAIL"))
                        net_error(2, mes);

            }}

    }

    /**
     * Keeps two lists: arraylist, a copy of every item taken at construction, and
     * worldpopulationlist, the rows currently shown, which filter replaces. getCount and getItem
     * read the shown list, so positions refer to filtered rows.
     */
    public class lazy extends BaseAdapter {
        private List<ChatNewItem> worldpopulationlist = null;
        private java.util.ArrayList<ChatNewItem> arraylist;
        private LayoutInflater mInflater;

        public lazy(ArrayList<ChatNewItem> worldpopulationlist) {
            mInflater = (LayoutInflater)m_activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.worldpopulationlist = worldpopulationlist;
            this.arraylist = new java.util.ArrayList<ChatNewItem>();
            // The copy lets each filter call start again from the full set, whatever an earlier
            // query removed.
            this.arraylist.addAll(worldpopulationlist);

        }

        @Override
        public int getCount() {
            return worldpopulationlist.size();
        }

        @Override
        public ChatNewItem getItem(int position) {
            return worldpopulationlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {

            MyTextView name;
            ShapedImageView img;
        }

        /**
         * Reuses convertView and its ViewHolder when the list recycles a row, avoiding repeated
         * findViewById calls. The click listener is set on every bind, so a recycled row opens the
         * item now at its position, not the one it showed before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.z_chat_friends_new_row, null);

                holder.name=(MyTextView)convertView.findViewById(R.id.name);
                holder.img=(ShapedImageView)convertView.findViewById(R.id.img);


                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // Setting all values in listview
            holder.name.setText(worldpopulationlist.get(position).getName());

            // The row image is loaded from the item's image value through the shared circular
            // loader held by Main.
            Main.imageLoadeCircler.DisplayImage(worldpopulationlist.get(position).getImage(), holder.img);

            final ChatNewItem rowItem = worldpopulationlist.get(position);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Messaging opens only when the signed-in user's chat value is not "1";
                    // otherwise the tap does nothing. APP.main_user must be set at this point.
                    if(!APP.main_user.getChat().contentEquals("1")){

                        Intent intent=new Intent(m_activity, Messaging.class);
                        intent.putExtra("title", rowItem.getName());
                        intent.putExtra("receiver", rowItem.getId());
                        intent.putExtra("image", rowItem.getImage());
                        intent.putExtra("user_id", APP.main_user.id);
                        startActivity(intent);

                    }
                }
            });

            return convertView;
        }

        //SEARCH BOX
        public void filter(String charText) {
            // Lower-cases the query with the default locale and keeps items whose lower-cased name
            // or city contains it. For example, "dri" keeps an item whose city is "Madrid" even if
            // its name does not match. An empty query copies every item back from arraylist.
            charText = charText.toLowerCase(Locale.getDefault());
            worldpopulationlist = new java.util.ArrayList<ChatNewItem>();
            if (charText.length() == 0) {
                worldpopulationlist.addAll(arraylist);


            }
            else
            {
                for (ChatNewItem wp : arraylist)
                {
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText) ||
                            wp.getCity().toLowerCase(Locale.getDefault()).contains(charText))
                        worldpopulationlist.add(wp);
                }
            }
            // Tells the ListView to reread the newly built list.
            notifyDataSetChanged();
        }
    }

    /**
     * Fetches the friend list off the UI thread. The result is "true" only when the online check
     * returns exactly "ONLINE", the list reply is neither null nor "fail", and parsing completes.
     * An exception anywhere leaves "false".
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String ret = "false";
            HttpURLConnection urlConnection = null;

            try {

                //TEST FOR ONLINE
                URL get_url=new URL(APP.online);
                urlConnection = (HttpURLConnection) get_url.openConnection();

                // Reads time out after 10 s and connecting after 15 s; either timeout throws and
                // ends in the "false" path.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.connect();


                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new  InputStreamReader(stream, "UTF-8"));
                String line = null;
                String temp = "";

                // Lines are joined without separators, so a body of "ONLINE" followed by a newline
                // still matches the check below.
                while ((line = reader.readLine()) != null)
                {
                    temp=temp+line;
                }
                reader.close();

                if(temp.contentEquals("ONLINE"))
                {
                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    String xml = null;


                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Falls back to "0" when no user is signed in; every parameter is
                    // base64-encoded through APP before posting.
                    String data = APP.main_user != null ? APP.main_user.id : "0";

                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(data)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));

                    xml = APP.post2(nameValuePairs, APP.path+"/friendship_services/get_friends_list_for_new_chat.php");

                    if(xml != null)
                        if(!xml.contentEquals("fail")) {

                                // Drops everything up to and including the first ">". For a reply
                                // starting "<?xml version=\"1.0\"?><rows>", parsing begins at
                                // "<rows>".
                                xml=xml.substring(xml.indexOf(">")+1);

                                doc = parser.getDomElement(xml);

                                results = new ArrayList<ChatNewItem>();

                                NodeList nl = null;
                                if(doc!=null)
                                    nl = doc.getElementsByTagName("row");


                                for (int i = 0; i < nl.getLength(); i++) {
                                    Element e = (Element) nl.item(i);
                                    part1=APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");

                                }



                                // An empty first entry means there are no friends: results stays
                                // empty and the list's empty view appears.
                                if(!part1[0].contentEquals(""))
                                    for(int i=0;i<part1.length;i++)
                                    {
                                        // Fields are split on "[#]", and any missing trailing
                                        // field becomes "". For example, "7[#]abc" gives two
                                        // details, so the last four constructor arguments are
                                        // empty strings.
                                        String[]details=part1[i].split("\\[#\\]");

                                        ChatNewItem wp=new ChatNewItem(
                                                details.length>0?details[0]:"",
                                                details.length>1?details[1]:"",
                                                details.length>2?details[2]:"",
                                                details.length>3?details[3]:"",
                                                details.length>4?details[4]:"",
                                                details.length>5?details[5]:"");
                                        results.add(wp);
                                    }


                                ret="true";
                            }

                }

            } catch (Exception e)
            {
            } finally {
                // Runs on success and after an exception alike, so the online-check connection is
                // released either way.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return ret;
        }
        /**
         * Runs on the UI thread once doInBackground returns, so views and the adapter can be
         * touched here.
         */
        @Override
        protected void onPostExecute(String result)
        {

                if(pd!=null)
                    pd.dismiss();

                if(result.contentEquals("true"))
                {
                        // A new adapter is built on each load, so arraylist holds a fresh copy of
                        // the full list.
                        adapter=new lazy(results);
                        list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();


                        // Capture Text in EditText
                        et_search.removeTextChangedListener(searchWatcher);
                        // Detaching the old watcher first leaves exactly one watcher on et_search
                        // after repeated reloads, and the new watcher reads the adapter field set
                        // above.
                        searchWatcher = new TextWatcher() {

                            @Override
                            public void afterTextChanged(Editable arg0) {
                                // The text is lower-cased here and again inside filter; the second
                                // pass changes nothing.
                                String text = et_search.getText().toString().toLowerCase(Locale.getDefault());
                                adapter.filter(text);

                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence arg0, int arg1,
                                                          int arg2, int arg3) {


                            }

                            @Override
                            public void onTextChanged(CharSequence arg0, int arg1,
                                                      int arg2, int arg3) {
                            }
                        };
                        et_search.addTextChangedListener(searchWatcher);

                }
                else
                {
                    // Being offline, a null or "fail" reply, or any exception all end here,
                    // showing the error banner with the retry message.
                    net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
                }

        }
    }

}
