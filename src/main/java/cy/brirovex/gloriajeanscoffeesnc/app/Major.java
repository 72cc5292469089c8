/*
 * Shows a ranked list of entries loaded from a server, the signed-in user's own entry in a fixed
 * panel above it, a message line, a looping sliding view and a short-lived status banner. onCreate
 * wires up the views, shows a progress dialog and starts Connection. Connection checks a status
 * URL, then posts for the list and parses the XML reply into the part1 to part5 fields, results
 * and my_data. onPostExecute reads those fields on the UI thread to fill the panel, bind the lazy
 * adapter, start the animation loop and, when part2 is set, open MajorWeekly. Row taps and the top
 * right button open other screens behind a blur of this one, and failures surface through
 * net_error.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendFindListSub;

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

import tr.brirovex.classes.FriendListItem;
import tr.brirovex.classes.MajorItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Major extends Activity {
    Activity m_activity;
    private ListView list;
    private LinearLayout lay_top;
    private MyTextView tv_message;
    /**
     * Target of the two slide animations; it is made visible when either one starts and invisible
     * when either one ends.
     */
    View temp_view;
    private TransparentProgressDialog pd;
    LinearLayout my_data_info;
    MyTextView tv_baslik;
    MyTextView num;
    MyTextView name;
    MyTextView city;
    MyTextView count1;
    MyTextView title1;
    MyTextView count2;
    MyTextView title2;
    MyTextView count3;
    MyTextView title3;
    ShapedImageView img;
    /**
     * Built by fromLeft and fromRight. Each one's end listener starts the other, so both must
     * exist before the first is started.
     */
    TranslateAnimation anim;
    TranslateAnimation anim2;
    /**
     * Filled on the background thread by Connection and handed to the adapter in onPostExecute.
     */
    ArrayList<MajorItem> results;
    public lazy adapter;
    /**
     * Decoded fields of the last row element in the reply. part1 holds the list records, part2 the
     * data for MajorWeekly, part3 the text sent by the top right button, part4 the user's own
     * record and part5 the message line.
     */
    public String[] part1;
    public String part2;
    public String part3;
    public String[] part4;
    public String part5;
    /**
     * Null when part4 is empty; fill_my_data must only run when it is set.
     */
    public MajorItem my_data;
    private String main_id;
    LinearLayout top_right;
    LinearLayout top_left;
    String baslik = "";
    /**
     * Count views of the row bound at position 0, replaced each time that position is bound again.
     */
    View first_target;
    View second_target;
    View thirt_target;
    LinearLayout lay_status;
    ImageView img_status;
    private TextView tv_status_baslik;
    private TextView tv_status_message;
    /**
     * True from the start of showSetting's animation until hideSetting's animation ends;
     * hideSetting does nothing while it is false.
     */
    boolean show_status = false;

    @SuppressLint("InflateParams")
    @Override
    protected void onResume() {
        super.onResume();
        // Hides any banner still showing when the activity returns, skipping the hide animation.
        // It also clears the flag, so a later hideSetting does not animate a view that is already
        // gone.
        if (lay_status != null)
        {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
    }

    @SuppressLint({"ResourceAsColor", "InlinedApi", "NewApi", "InflateParams"})
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Both extras are read without a check, so the starting intent must carry a bundle; title
        // becomes the header text.
        baslik = getIntent().getExtras().getString("title");
        main_id = getIntent().getExtras().getString("main_id");
        // The dialog stays up until Connection.onPostExecute dismisses it, on success or failure.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.z_major);
        tv_message = (MyTextView)findViewById(R.id.tv_message);
        temp_view = (View)findViewById(R.id.temp_view);
        top_left = (LinearLayout)findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        top_right = (LinearLayout)findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads part3 at click time, so it is still null if the load has not finished.
                final String info = part3;
                try {
                    // The blur of the current screen is taken first, and the next activity is
                    // started only when it completes. Any exception from starting the blur is
                    // dropped.
                    BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                        @SuppressLint("InflateParams")
                        @Override public void onBlurComplete() {
                            Intent i = new Intent(m_activity, BluredMessageMenu2.class);
                            // FLAG_ACTIVITY_NO_ANIMATION suppresses the system transition for the
                            // new activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("item", info);
                            startActivity(i);
                        }
                    });
                } catch (Exception ex) {}
            }
        });
        lay_top = (LinearLayout)findViewById(R.id.lay_top);
        tv_baslik = (MyTextView)findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);
        list = (ListView) findViewById(R.id.list);
        tv_status_baslik = (TextView)findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView)findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout)findViewById(R.id.lay_status);
        // Tapping the banner hides it early, before the 3000 ms timer in net_error does.
        lay_status.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSetting();
            }
        });

        img_status = (ImageView)findViewById(R.id.img_status);
        pd.show();
        // The argument is ignored by doInBackground, which builds its URLs from APP.
        new Connection().execute("");
    }

    /**
     * Builds anim2 but does not start it. anim2 slides temp_view from 1.1 to -0.2 of the parent's
     * width over 1500 ms and holds the final position. When it ends the view is hidden, and anim
     * is started again 1500 ms later, which closes the loop.
     */
    private void fromRight() {
        int move2 = 1500;
        anim2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.1f, Animation.RELATIVE_TO_PARENT, -0.2f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim2.setDuration(move2);
        anim2.setFillAfter(true);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                temp_view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                temp_view.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        temp_view.startAnimation(anim);
                    }
                }, 1500);
            }
        });
    }

    private void fromLeft() {
        int move = 1500;
        // Moves from -0.3 to 1.1 of the parent's width, left to right, over 1500 ms; both vertical
        // offsets are zero.
        anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.3f, Animation.RELATIVE_TO_PARENT, 1.1f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(move);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                temp_view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                temp_view.setVisibility(View.INVISIBLE);
                // After a 500 ms pause anim2 takes over. One full round trip takes 1500 + 500 +
                // 1500 + 1500 = 5000 ms, and the cycle has no exit condition.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        temp_view.startAnimation(anim2);
                    }
                }, 500);
            }
        });
    }

    /**
     * Looks up the panel views on each call, shows the panel and copies my_data's fields into it.
     * It is called only from onPostExecute, after my_data has been checked for null. The image
     * goes through the same circular loader the list rows use.
     */
    private void fill_my_data() {
        my_data_info = (LinearLayout)findViewById(R.id.my_data);
        my_data_info.setVisibility(View.VISIBLE);

        num = (MyTextView)findViewById(R.id.num);
        name = (MyTextView)findViewById(R.id.name);
        city = (MyTextView)findViewById(R.id.city);
        count1 = (MyTextView)findViewById(R.id.count1);
        title1 = (MyTextView)findViewById(R.id.title1);
        count2 = (MyTextView)findViewById(R.id.count2);
        title2 = (MyTextView)findViewById(R.id.title2);
        count3 = (MyTextView)findViewById(R.id.count3);
        title3 = (MyTextView)findViewById(R.id.title3);
        img = (ShapedImageView)findViewById(R.id.img);

        num.setText(my_data.getNumber());
        name.setText(my_data.getName());
        city.setText(my_data.getCity());
        count1.setText(my_data.getCount1());
        title1.setText(my_data.getTitle1());
        count2.setText(my_data.getCount2());
        title2.setText(my_data.getTitle2());
        count3.setText(my_data.getCount3());
        title3.setText(my_data.getTitle3());
        Main.imageLoadeCircler.DisplayImage(my_data.getImage(), img);
    }

    /**
     * Opens a full-screen dialog with a transparent background, showing a zoomable image of the
     * item and its name. It is dismissed by the back key, a touch outside or the close area.
     */
    private void zoom(final MajorItem item) {
        final Dialog code_dialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
        code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
        code_dialog.setCancelable(true);
        code_dialog.setCanceledOnTouchOutside(true);

        final TouchImageView image = (TouchImageView) code_dialog.findViewById(R.id.img);
        // Ion loads the bitmap asynchronously. A null bitmap, as after a failed load, falls back
        // to the profile placeholder; the exception itself is not used.
        Ion.with(m_activity).load(item.getImage()).withBitmap().asBitmap().setCallback(
                new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap tempimage) {
                        if (tempimage != null) {
                            image.setImageBitmap(tempimage);
                        }
                        else {
                            image.setImageResource(R.mipmap.ic_placeholder_profile);
                        }
                    }
                }
        );

        LinearLayout lyt_close = (LinearLayout)code_dialog.findViewById(R.id.lyt_close);
        lyt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code_dialog.dismiss();
            }
        });

        MyTextView name = (MyTextView) code_dialog.findViewById(R.id.name);
        name.setText(item.getName());
        image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                image.getScrollPosition();
                image.getZoomedRect();
                image.getCurrentZoom();
                image.isZoomed();
            }
        });
        code_dialog.show();
    }

    /**
     * Plays grow_from_top on the banner and hides it when the animation ends. Clicks are disabled
     * while it runs, so taps during the animation do not reach the banner's listener.
     */
    protected void hideSetting() {
        if (show_status)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override public void onAnimationEnd(Animation animation) {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });
            lay_status.startAnimation(animation);
        }
    }

    /**
     * Makes the banner visible and sets show_status when the animation starts, and re-enables taps
     * only when it ends, so a tap cannot hide the banner mid-show. Unlike hideSetting it has no
     * guard, so calling it while the banner is up restarts the animation.
     */
    protected void showSetting() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }
        });
        lay_status.startAnimation(animation);
    }

    /**
     * Picks the banner's look from errot_type: 0 gives the success icon, colour and title, 1 gives
     * the error set, and any other value gives the warning set. The message goes under the title,
     * the banner is shown, and a 3000 ms timer hides it. For example, net_error(1, text) after a
     * failed load shows the error banner for about three seconds unless it is tapped first.
     */
    public void net_error(int errot_type, String message) {
        if (errot_type == 0)
        {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        }
        else if (errot_type == 1)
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
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                hideSetting();
            }
        }, 3000);
    }

    /**
     * Adapter over the MajorItem list built by Connection; the signed-in user's row uses a
     * different layout from everyone else's.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<MajorItem> data;
        public lazy(ArrayList<MajorItem> d) {
            data = d;
            inflater = (LayoutInflater) LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return data.size();
        }

        public MajorItem getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // With two layouts, ListView recycles a convertView only into rows of the same type,
            // so the cached holder always matches the layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns type 1 when APP.main_user is set and its id equals the row's id, otherwise
            // 0. With no signed-in user every row is type 0.
            return APP.main_user != null && data.get(position).getId().contentEquals(APP.main_user.getId()) ? 1 : 0;
        }

        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View vi;
            final ViewHolder holder;
            // A fresh row inflates the layout for its type and caches its child views in a
            // ViewHolder stored as the view's tag; a recycled row reuses that holder.
            if (convertView == null)
            {
                holder = new ViewHolder();
                if (getItemViewType(position) == 1)
                {
                    vi = inflater.inflate(R.layout.z_major_row2, null); //my
                }
                else
                {
                    vi = inflater.inflate(R.layout.z_major_row, null); //other
                }
                holder.num = (MyTextView) vi.findViewById(R.id.num);
                holder.name = (MyTextView) vi.findViewById(R.id.name);
                holder.city = (MyTextView) vi.findViewById(R.id.city);
                holder.count1 = (MyTextView) vi.findViewById(R.id.count1);
                holder.title1 = (MyTextView) vi.findViewById(R.id.title1);
                holder.count2 = (MyTextView) vi.findViewById(R.id.count2);
                holder.title2 = (MyTextView) vi.findViewById(R.id.title2);
                holder.count3 = (MyTextView) vi.findViewById(R.id.count3);
                holder.title3 = (MyTextView) vi.findViewById(R.id.title3);
                holder.img = (ShapedImageView)vi.findViewById(R.id.img);
                holder.img_friend = (ImageView)vi.findViewById(R.id.img_friend);
                vi.setTag(holder);
            }
            else
            {
                vi = convertView;
                holder = (ViewHolder) vi.getTag();
            }

            holder.num.setText(data.get(position).getNumber());
            holder.name.setText(data.get(position).getName());
            holder.city.setText(data.get(position).getCity());
            holder.count1.setText(data.get(position).getCount1());
            holder.title1.setText(data.get(position).getTitle1());
            holder.count2.setText(data.get(position).getCount2());
            holder.title2.setText(data.get(position).getTitle2());
            holder.count3.setText(data.get(position).getCount3());
            holder.title3.setText(data.get(position).getTitle3());
            Main.imageLoadeCircler.DisplayImage(results.get(position).getImage(), holder.img);
            // The listener is replaced on each bind, so a recycled view opens the item now at this
            // position.
            holder.img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    zoom(data.get(position));
                }
            });

            // img_friend shows only when the item's friend field is exactly "0" and is hidden for
            // any other value. The else branch keeps a recycled row from carrying over the
            // previous item's state.
            if (data.get(position).getFriend().contentEquals("0"))
            {
                holder.img_friend.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.img_friend.setVisibility(View.GONE);
            }

            if (position == 0)
            {
                first_target = holder.count1;
                second_target = holder.count2;
                thirt_target = holder.count3;
            }

            // Tapping a row builds a FriendListItem with only id, name, city and image set, plus
            // eight empty strings. It then blurs the screen and opens FriendFindListSub with type
            // 1, expecting a result under request code 0. Errors from starting the blur are
            // swallowed.
            vi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final FriendListItem fl = new FriendListItem(
                        data.get(position).getId(),
                        data.get(position).getName(),
                        data.get(position).getCity(),
                        data.get(position).getImage(),
                        "", "", "", "", "", "",
                        "", "");

                    try {
                        BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                            @SuppressLint("InflateParams")
                            @Override public void onBlurComplete() {
                                Intent i = new Intent(m_activity, FriendFindListSub.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                i.putExtra("item", fl);
                                i.putExtra("type", 1);
                                startActivityForResult(i, 0);
                            }
                        });
                    } catch (Exception ex) {}
                }
            });

            return vi;
        }

        /**
         * Cached child views of one row, kept in the row's tag so recycling does not repeat
         * findViewById.
         */
        public class ViewHolder
        {
            MyTextView num;
            MyTextView name;
            MyTextView city;
            MyTextView count1;
            MyTextView title1;
            MyTextView count2;
            MyTextView title2;
            MyTextView count3;
            MyTextView title3;
            ShapedImageView img;
            ImageView img_friend;
        }
    }

    /**
     * Runs both network requests off the UI thread and hands the outcome to onPostExecute as the
     * string "true" or "false".
     */
    private class Connection extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            // Stays "false" on every path that does not reach the end of parsing: a status other
            // than ONLINE, a null or "fail" reply, or any exception.
            String web_result = "false";
            URL url1;
            String line;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                url1 = new URL(APP.online);
                connection = (HttpURLConnection) url1.openConnection();
                // Reads time out after 10 s and connects after 15 s; either timeout raises an
                // exception that the catch turns into "false".
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                connection.connect();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
                line = "";
                String result = "";
                // Lines are joined without separators, because readLine strips line endings. A
                // body of "ONLINE" followed by a newline therefore still compares equal.
                while((line = reader.readLine()) != null) {
                    result += line;
                }

                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<BasicNameValuePair> postParameters = new ArrayList<>();
                    // APP Base64-encodes each value before posting; param1 is the user's id, or
                    // "0" when nobody is signed in.
                    postParameters.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    postParameters.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
                    postParameters.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    final String responseString = APP.post2(postParameters, APP.path + "/get_major_data_list.php");
                    if (responseString != null && !responseString.contentEquals("fail")) {
                        // Drops everything up to and including the first '>', so "<?xml
                        // version="1.0"?><rows>" becomes "<rows>". With no '>' at all, indexOf
                        // returns -1, the substring starts at 0 and the whole string is kept.
                        String xml = responseString.substring(responseString.indexOf(">") + 1);
                        Document doc = parser.getDomElement(xml);
                        NodeList nl = null;

                        results = new ArrayList<>();
                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }

                        // Each row overwrites part1 to part5, so only the last row element's
                        // values survive the loop.
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            // part1 is split into records on "[##]", and below each record is
                            // split into fields on "[#]"; part4 is a single record split on "[#]".
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                            part2 = APP.base64Decode(parser.getValue(e, "part2"));
                            part3 = APP.base64Decode(parser.getValue(e, "part3"));
                            part4 = APP.base64Decode(parser.getValue(e, "part4")).split("\\[#\\]");
                            part5 = APP.base64Decode(parser.getValue(e, "part5"));
                        }

                        // Splitting an empty string yields one empty element, so an empty part1[0]
                        // means there are no records.
                        if (!part1[0].contentEquals(""))
                        {
                            for (int j = 0; j < part1.length; j++)
                            {
                                String array[] = part1[j].split("\\[#\\]");

                                // Missing fields are padded with empty strings and fields past the
                                // twelfth are ignored. For example, "7[#]Ann" fills the first two
                                // arguments with "7" and "Ann" and the other ten with "".
                                MajorItem majorItem = new MajorItem(
                                    array.length > 0 ? array[0] : "", array.length > 1 ? array[1] : "",
                                    array.length > 2 ? array[2] : "", array.length > 3 ? array[3] : "",
                                    array.length > 4 ? array[4] : "", array.length > 5 ? array[5] : "",
                                    array.length > 6 ? array[6] : "", array.length > 7 ? array[7] : "",
                                    array.length > 8 ? array[8] : "", array.length > 9 ? array[9] : "",
                                    array.length > 10 ? array[10] : "", array.length > 11 ? array[11] : "");

                                results.add(majorItem);
                            }
                        }

                        // Reset before reading part4, so a reply without the user's own record
                        // leaves the panel hidden.
                        my_data = null;
                        if (!part4[0].contentEquals(""))
                        {
                            my_data = new MajorItem(
                                part4.length > 0 ? part4[0] : "", part4.length > 1 ? part4[1] : "",
                                part4.length > 2 ? part4[2] : "", part4.length > 3 ? part4[3] : "",
                                part4.length > 4 ? part4[4] : "", part4.length > 5 ? part4[5] : "",
                                part4.length > 6 ? part4[6] : "", part4.length > 7 ? part4[7] : "",
                                part4.length > 8 ? part4[8] : "", part4.length > 9 ? part4[9] : "",
                                part4.length > 10 ? part4[10] : "", part4.length > 11 ? part4[11] : "");
                        }

                        return "true";
                    }
                }
            } catch (Exception e) {
                return web_result;
            } finally {
                // The finally block runs on every return, closing the reader and disconnecting.
                if (reader != null) {
                    try { reader.close(); } catch (Exception ex) {}
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return web_result;
        }

        /**
         * Runs on the UI thread after doInBackground finishes, which is why the fields filled
         * there can be read here.
         */
        protected void onPostExecute(final String result) {
            if (pd != null) { pd.dismiss(); }
            if (result.contentEquals("true")) {
                if (my_data != null) { fill_my_data(); }
                // A new adapter is created for each load, wrapping the list Connection has just
                // built.
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                tv_message.setText(part5);
                // Both animations are built before either is started, because each one's end
                // listener starts the other. The loop begins 1500 ms later with anim.
                fromLeft();
                fromRight();
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() { temp_view.startAnimation(anim); }
                }, 1500);

                // A non-empty part2 opens MajorWeekly 500 ms after the list appears, passing part2
                // as "infos" and using the grow animations for the transition.
                if (!part2.contentEquals("")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            try {
                                BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                                    @SuppressLint("InflateParams")
                                    @Override public void onBlurComplete() {
                                        Intent i = new Intent(m_activity, MajorWeekly.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        i.putExtra("infos", part2);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
                                    }
                                });
                            } catch (Exception ex) {}
                        }
                    }, 500);
                }
            }
            else {
                // Any failure, including a status reply other than ONLINE, shows the error banner
                // with the s_tekrar_deneyiniz string.
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
