/*
 * Shows the signed-in user's friend list, fetched from a server and rendered by the inner adapter,
 * with a local search box, three radio tabs that pick which list is requested, and a status banner
 * that slides in and out. Each load runs the Connection task: it checks that the service answers
 * "ONLINE", posts the user id, tab number and language id, and parses the XML reply into
 * FriendItem rows plus user-level values stored in shared fields. onPostExecute then rebuilds the
 * adapter, updates the header badge and tab highlight, and wires the search box to the adapter's
 * filter. Loads start from onResume, from tab clicks and after a successful result from
 * FriendsSub.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.FriendItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyApproveDialog;

public class Friends extends Activity {

    /**
     * Kept as this activity so the anonymous listeners and the inner adapter can start activities
     * and build dialogs from it.
     */
    Activity m_activity;
    String baslik = "";
    private ListView list;
    /**
     * Replaced by a new instance after every successful load, so any filter text typed earlier
     * applies only until the next reload.
     */
    public lazy adapter;

    /**
     * Filled on the background thread in doInBackground and read in onPostExecute to build the
     * adapter; a fresh list is created per load.
     */
    ArrayList<FriendItem> results;
    EditText et_search;
    MyTextView cancel;
    LinearLayout lay_search, top_left;

    private RelativeLayout top_right;
    private MyTextView badge;
    private LinearLayout lay_find, lay_select, radio1, radio2, radio3;

    /**
     * Runs on first start, after onCreate, and every time the user comes back from another screen,
     * so the list is always reloaded with the current selection.
     */
    protected void onResume() {
        super.onResume();

        // Hides the banner instantly, without the slide animation, so a banner left over from
        // before leaving the screen does not reappear half-shown.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);

        }

        closeSearch();
        pd.show();
        new Connection().execute("");
    }

    /**
     * Filled from the first server field split on "[##]"; each element is one friend record whose
     * own fields are separated by "[#]".
     */
    public String part1[];
    /**
     * Holds the count shown in the header badge; it must parse as an integer in onPostExecute.
     */
    public String part2;
    /**
     * Copied into the main user's profile flag; a value of "1" makes the find and select buttons
     * show a dialog instead of opening their screens.
     */
    public String part3;
    /**
     * Copied into the main user's chat flag, which the row click checks before opening Messaging.
     */
    public String part4;

    private TransparentProgressDialog pd;

    private TextView tv_status_baslik;
    private TextView tv_status_message;
    LinearLayout lay_status;
    /**
     * Tab number 1, 2 or 3; it is read on the background thread and sent as param2, so it must be
     * set before a Connection is executed.
     */
    protected int selection = 1;

    ImageView img_status;
    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting
     * does nothing while it is false.
     */
    boolean show_status = false;

    MyTextView tv_baslik;
    MyTextView tv_radio1, tv_radio2, tv_radio3;

    int selected_pos = 0;

    /**
     * Puts the search bar into edit mode: the cancel button appears, the field widens to weight
     * 65, takes focus and asks for the soft keyboard, and the lay_search placeholder is hidden.
     */
    private void openSearch() {
        search = true;
        cancel.setVisibility(View.VISIBLE);
        // Clearing the text fires the TextWatcher once an adapter is set, so the list goes back to
        // the full unfiltered set.
        et_search.setText("");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_search.getLayoutParams();
        params.weight = 65.0f;
        et_search.setLayoutParams(params);
        et_search.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
        lay_search.setVisibility(View.GONE);

    }


    /**
     * Reverses openSearch: weight back to 20, cancel hidden, keyboard closed, placeholder shown.
     * Clearing the text also resets the adapter filter to the full list.
     */
    private void closeSearch() {
        search = false;
        cancel.setVisibility(View.GONE);
        et_search.setText("");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_search.getLayoutParams();
        params.weight = 20.0f;
        et_search.setLayoutParams(params);
        hideKeyboard(et_search);
        lay_search.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard(EditText edit_text) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);
    }

    /**
     * Guards the click listener so a tap on lay_search while already searching does not reset the
     * typed text.
     */
    boolean search = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Requires the starting intent to carry extras with a "title" key; it becomes the header
        // text.
        baslik = getIntent().getExtras().getString("title");
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.z_friends);


        badge = (MyTextView) findViewById(R.id.badge);


        lay_find = (LinearLayout) findViewById(R.id.lay_find);
        lay_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A profile flag of "1" blocks opening FriendsFind and instead offers a shortcut
                // to the friendship settings screen.
                if (!APP.main_user.getProfile().contentEquals("1")) {
                    startActivity(new Intent(m_activity, FriendsFind.class).putExtra("title", getString(R.string.s_arkadas_bul2)));
                } else {
                    final MyApproveDialog alert = new MyApproveDialog(m_activity, 0, getString(R.string.s_bilgi), getString(R.string.s_profil_ac), getString(R.string.s_arkadas_ayarlara_git), getString(R.string.s_vazgec), true);
                    alert.setNegativeClicl(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.setPositiveClicl(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();


                            startActivity(new Intent(m_activity, FriendMenu.class).putExtra("title", getString(R.string.s_arkadaslik_ayarlari)));

                        }
                    });

                    alert.show();
                }
            }
        });


        lay_select = (LinearLayout) findViewById(R.id.lay_select);
        lay_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same profile check as lay_find, but the allowed path opens FriendsFindList.
                if (!APP.main_user.getProfile().contentEquals("1")) {
                    startActivity(new Intent(m_activity, FriendsFindList.class).putExtra("title", getString(R.string.s_listeden_sec2)));
                } else {
                    final MyApproveDialog alert = new MyApproveDialog(m_activity, 0, getString(R.string.s_bilgi), getString(R.string.s_profil_ac), getString(R.string.s_arkadas_ayarlara_git), getString(R.string.s_vazgec), true);
                    alert.setNegativeClicl(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.setPositiveClicl(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();


                            startActivity(new Intent(m_activity, FriendMenu.class).putExtra("title", getString(R.string.s_arkadaslik_ayarlari)));

                        }
                    });

                    alert.show();
                }


            }
        });


        et_search = (EditText) findViewById(R.id.et_search);
        cancel = (MyTextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        lay_search = (LinearLayout) findViewById(R.id.lay_search);
        lay_search.setOnClickListener(click);

        top_right = (RelativeLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(m_activity, FriendMenu.class).putExtra("title", getString(R.string.s_arkadaslik_ayarlari)));
            }
        });

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);


        list = (ListView) findViewById(R.id.list);
        // When the adapter has no rows, the ListView shows this view instead.
        list.setEmptyView(findViewById(R.id.empty_list_view));

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        lay_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });

        img_status = (ImageView) findViewById(R.id.img_status);

        tv_radio1 = (MyTextView) findViewById(R.id.tv_radio1);
        tv_radio2 = (MyTextView) findViewById(R.id.tv_radio2);
        tv_radio3 = (MyTextView) findViewById(R.id.tv_radio3);


        // Each tab sets its number, shows the progress dialog and starts a new load; the tab
        // highlight only changes once that load succeeds in onPostExecute.
        radio1 = (LinearLayout) findViewById(R.id.radio1);
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 1;
                pd.show();
                new Connection().execute("");
            }
        });

        radio2 = (LinearLayout) findViewById(R.id.radio2);
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 2;
                pd.show();
                new Connection().execute("");
            }
        });

        radio3 = (LinearLayout) findViewById(R.id.radio3);
        radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 3;
                pd.show();
                new Connection().execute("");

            }
        });
        // No load happens here; the first request is made by onResume, which runs right after
        // onCreate.
        selection = 1;


    }

    OnClickListener click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!search)
                openSearch();
        }
    };

    /**
     * Slides the banner away with grow_from_top; clicks on it are disabled while the animation
     * runs so a second tap cannot restart it, and it becomes GONE and clickable again at the end.
     */
    protected void hideSetting() {
        if (show_status) {

            Animation slide;
            slide = AnimationUtils.loadAnimation(Friends.this, R.anim.grow_from_top);

            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);

                }
            });
            lay_status.startAnimation(slide);

        }

    }

    /**
     * Makes the banner visible at the start of grow_from_bottom and keeps it unclickable until the
     * animation ends, so a tap cannot start hideSetting midway through showing.
     */
    protected void showSetting() {

        Animation slide;
        slide = AnimationUtils.loadAnimation(Friends.this, R.anim.grow_from_bottom);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);

            }
        });
        lay_status.startAnimation(slide);


    }

    /**
     * Fills and shows the banner: level 0 gives the success icon, color and title, 1 the error
     * style, and any other value the warning style. The banner hides itself 3000 ms later, for
     * example a success message shown at load end disappears three seconds afterwards.
     */
    public void net_error(int level, String message) {

        if (level == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (level == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(message);
        showSetting();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);

    }

    /**
     * Handles the result of FriendsSub, which each row's more button starts with request code 0;
     * results with other codes or without RESULT_OK are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {

                final String result = data.getStringExtra("result");
                final String message = data.getStringExtra("mes");

                if (result != null) {
                    // "OK" shows a success banner with the returned message and reloads the list;
                    // "FAIL" shows a warning banner only. Any other value, or a null result,
                    // changes nothing.
                    if (result.contentEquals("OK")) {

                        net_error(0, message);

                        // This reload does not show the progress dialog, unlike the tab and resume
                        // paths, but onPostExecute still dismisses it.
                        new Connection().execute("");

                    } else if (result.contentEquals("FAIL")) {

                        net_error(2, message);
                    }

                }

            }
        }
    }

    /**
     * Serves two lists: worldpopulationlist is what the ListView shows and may be a filtered
     * subset, while arraylist is a full copy made at construction that filter always starts from.
     */
    public class lazy extends BaseAdapter {

        private List<FriendItem> worldpopulationlist = null;
        private ArrayList<FriendItem> arraylist;
        LayoutInflater mInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public lazy(final ArrayList<FriendItem> worldpopulationlist) {
            this.worldpopulationlist = worldpopulationlist;
            arraylist = new ArrayList<FriendItem>();
            arraylist.addAll(worldpopulationlist);

        }

        public int getCount() {
            return worldpopulationlist.size();
        }

        public FriendItem getItem(final int position) {
            return worldpopulationlist.get(position);
        }

        public long getItemId(final int position) {
            return position;
        }

        public class ViewHolder {
            MyTextView badge;
            MyTextView name;

            MyTextView detail;


            ImageView img_profil, img_chat, img_block, img_more;

            ShapedImageView img;

        }

        /**
         * Recycles row views through a ViewHolder stored in the view tag, so findViewById runs
         * only when a new row is inflated; every bind then sets text, visibility and listeners
         * again, since a recycled view still carries the previous row's state.
         */
        public View getView(final int position, View view, ViewGroup parent) {

            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.z_friend_row, null);
                holder.badge = (MyTextView) view.findViewById(R.id.badge);
                holder.name = (MyTextView) view.findViewById(R.id.name);

                holder.detail = (MyTextView) view.findViewById(R.id.detail);

                holder.img_chat = (ImageView) view.findViewById(R.id.img_chat);
                holder.img_profil = (ImageView) view.findViewById(R.id.img_profil);
                holder.img_block = (ImageView) view.findViewById(R.id.img_block);
                holder.img_more = (ImageView) view.findViewById(R.id.img_more);

                holder.img = (ShapedImageView) view.findViewById(R.id.img);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            holder.badge.setText(worldpopulationlist.get(position).getBadge());
            holder.name.setText(worldpopulationlist.get(position).getName());
            holder.detail.setText(worldpopulationlist.get(position).getDetail());

            // The listener captures this row's position, so it must be set on every bind,
            // otherwise a recycled view would open the item it showed before.
            holder.img_more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Blurs the current screen first and starts FriendsSub only when the blur
                        // finishes, passing the item and asking for no transition animation so the
                        // blurred backdrop stays in view.
                        BlurBehind.getInstance()
                                .execute(m_activity, new OnBlurCompleteListener() {
                                    @Override
                                    public void onBlurComplete() {
                                        Intent i = new Intent(m_activity, FriendsSub.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        i.putExtra("item", worldpopulationlist.get(position));
                                        startActivityForResult(i, 0);
                                    }
                                });
                    } catch (Exception e) {
                    }

                }
            });

            // A badge that is empty or not numeric fails to parse and stays 0, so it is hidden;
            // for example "3" shows the badge, while "0" or "" hides it.
            int badge_number = 0;

            try {
                badge_number = Integer.parseInt(worldpopulationlist.get(position).getBadge());
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }

            if (badge_number < 1) {
                holder.badge.setVisibility(View.GONE);
            } else {
                holder.badge.setVisibility(View.VISIBLE);
            }

            if (worldpopulationlist.get(position).getChat().contentEquals("1"))
                holder.img_chat.setVisibility(View.VISIBLE);
            else
                holder.img_chat.setVisibility(View.GONE);

            if (worldpopulationlist.get(position).getProfil().contentEquals("1"))
                holder.img_profil.setVisibility(View.VISIBLE);
            else
                holder.img_profil.setVisibility(View.GONE);

            // The block icon appears when either block flag is "1", whether the other user blocked
            // this one or the reverse.
            if (worldpopulationlist.get(position).getBlock_me().contentEquals("1") || worldpopulationlist.get(position).getBlocked().contentEquals("1"))
                holder.img_block.setVisibility(View.VISIBLE);
            else
                holder.img_block.setVisibility(View.GONE);

            Main.imageLoadeCircler.DisplayImage(worldpopulationlist.get(position).getImage(), holder.img);
            // Tapping the avatar opens a full-screen zoomable copy of the same image instead of
            // acting on the whole row.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoom(worldpopulationlist.get(position));

                }
            });

            // A row tap opens Messaging only when the item's chat flag is not "1", neither block
            // flag is "1", and the main user's own chat flag is not "1"; if the main user's flag
            // is "1" the tap does nothing.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    if (!worldpopulationlist.get(position).getChat().contentEquals("1"))
                        if (!worldpopulationlist.get(position).getBlock_me().contentEquals("1") && !worldpopulationlist.get(position).getBlocked().contentEquals("1"))
                            if (APP.main_user.getChat().contentEquals("1")) {
                            } else {
                                final Intent i = new Intent(m_activity, Messaging.class);
                                i.putExtra("title", worldpopulationlist.get(position).getName());
                                i.putExtra("receiver", worldpopulationlist.get(position).getId());
                                i.putExtra("user_id", APP.main_user.id);
                                i.putExtra("image", worldpopulationlist.get(position).getImage());
                                startActivity(i);
                            }

                }
            });

            return view;
        }

        /**
         * Rebuilds the visible list from the full copy: empty text restores every item, otherwise
         * an item stays when its name or city contains the lowercased text, for example "ist"
         * keeps an item whose city contains "Ist" in any case. The rebuilt list is a new object,
         * so later getItem calls see the filtered positions.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            worldpopulationlist = new ArrayList<FriendItem>();
            if (charText.length() == 0) {
                worldpopulationlist.addAll(arraylist);
            } else {
                for (FriendItem wp : arraylist) {
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText) || wp.getCity().toLowerCase(Locale.getDefault()).contains(charText)) {
                        worldpopulationlist.add(wp);
                    }
                }

            }

            notifyDataSetChanged();
        }

    }

    /**
     * Opens a full-screen dialog with a zoomable image of the friend and their name; it closes on
     * back, an outside tap or the close area.
     */
    private void zoom(final FriendItem item) {
        final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
        code_dialog.setCancelable(true);
        code_dialog.setCanceledOnTouchOutside(true);

        final TouchImageView image = (TouchImageView) code_dialog.findViewById(R.id.img);


        // The image loads asynchronously with Ion; a failed load gives a null bitmap, and the
        // callback then shows the placeholder profile picture instead.
        Ion.with(m_activity)
                .load(item.getImage())
                .withBitmap()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(final Exception e, final Bitmap result) {
                        if (result != null) {
                            image.setImageBitmap(result);
                        } else {
                            image.setImageResource(R.mipmap.ic_placeholder_profile);
                        }
                    }
                });

        final MyTextView name = (MyTextView) code_dialog.findViewById(R.id.name);

        final LinearLayout lyt_close = (LinearLayout) code_dialog.findViewById(R.id.lyt_close);
        lyt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                code_dialog.dismiss();
            }
        });

        name.setText(item.getName());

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

    /**
     * Runs the whole network load off the UI thread and reports "true" or "false" to
     * onPostExecute; any exception inside leaves the result at "false", which ends as an error
     * banner.
     */
    private class Connection extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(final String... params) {
            String result = "false";
            try {

                // The friend list is only requested when the service reports itself online
                String online_string = APP.online;
                final URL url = new URL(online_string);
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String s = "";
                try {
                    // Waits at most 15 seconds to connect and 10 seconds between reads, so a dead
                    // server ends the load with an error banner instead of leaving the progress
                    // dialog up indefinitely.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    final InputStream is = conn.getInputStream();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    try {
                        String line = "";
                        // Lines are joined without separators, so the comparison below needs a
                        // reply that is exactly "ONLINE" apart from line breaks; any other text
                        // skips the request and the load reports "false".
                        while ((line = reader.readLine()) != null) {
                            s += line;
                        }
                    } finally {
                        reader.close();
                    }
                } finally {
                    conn.disconnect();
                }
                if (s.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    NodeList nl = null;
                    final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

                    // All four values are sent base64 encoded; without a signed-in user, "0" is
                    // sent as the user id.
                    pairs.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
                    pairs.add(new BasicNameValuePair("param2", APP.base64Encode(selection + "")));
                    pairs.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                    pairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));


                    String res_string = APP.post2(pairs, APP.path + "/friendship_services/get_friends_data_list.php");

                    if (res_string != null) {
                        // A reply of "fail" leaves the result at "false", so the user sees the
                        // retry error banner rather than an empty list.
                        if (res_string.contentEquals("fail")) {

                        } else {

                            // Drops everything up to and including the first ">", so a reply such
                            // as "<?xml version='1.0'?><rows>…" reaches the parser as "<rows>…".
                            String xml = res_string.substring(res_string.indexOf(">") + 1);

                            Document doc = parser.getDomElement(xml);


                            results = new ArrayList<FriendItem>();
                            if (doc != null) {
                                nl = doc.getElementsByTagName("row");
                            }

                            // Each row overwrites the four part fields, so after the loop they
                            // hold the values of the last row element.
                            for (int i = 0; i < nl.getLength(); ++i) {
                                Element e = (Element) nl.item(i);
                                part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                                part2 = APP.base64Decode(parser.getValue(e, "part2"));
                                part3 = APP.base64Decode(parser.getValue(e, "part3"));
                                part4 = APP.base64Decode(parser.getValue(e, "part4"));
                            }

                            // An empty first field yields a one-element array holding "", which is
                            // treated as no friends and leaves results empty.
                            if (!part1[0].contentEquals("")) {
                                FriendItem item;
                                String[] tokens;

                                for (int i = 0; i < part1.length; i++) {
                                    // Splits one record on "[#]" into up to twelve constructor
                                    // arguments; missing fields become "", for example "a[#]b"
                                    // gives the first two fields and ten empty ones.
                                    tokens = part1[i].split("\\[#\\]");
                                    item = new FriendItem(
                                            (tokens.length > 0 ? tokens[0] : ""),
                                            (tokens.length > 1 ? tokens[1] : ""),
                                            (tokens.length > 2 ? tokens[2] : ""),
                                            (tokens.length > 3 ? tokens[3] : ""),
                                            (tokens.length > 4 ? tokens[4] : ""),
                                            (tokens.length > 5 ? tokens[5] : ""),
                                            (tokens.length > 6 ? tokens[6] : ""),
                                            (tokens.length > 7 ? tokens[7] : ""),
                                            (tokens.length > 8 ? tokens[8] : ""),
                                            (tokens.length > 9 ? tokens[9] : ""),
                                            (tokens.length > 10 ? tokens[10] : ""),
                                            (tokens.length > 11 ? tokens[11] : ""));


                                    results.add(item);

                                }


                            }
                            result = "true";
                        }
                    }
                }
            } catch (final Exception e) {
            }
            return result;
        }

        /**
         * Runs on the UI thread once the background work ends; it always dismisses the progress
         * dialog first so a failed load does not leave it on screen.
         */
        @Override
        protected void onPostExecute(final String checkResult) {
            if (pd != null)
                pd.dismiss();

            if (checkResult.contentEquals("true")) {
                // The stored flags govern later clicks: the profile flag gates the find and select
                // buttons and the chat flag gates opening Messaging from a row.
                APP.main_user.setProfile(part3);
                APP.main_user.setChat(part4);


                // A positive count shows it on the header badge, for example "2"; "0" or a
                // negative value hides it.
                if (Integer.valueOf(part2) > 0) {
                    badge.setText(part2);
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.GONE);
                }

                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // Highlights only the tab whose data was just loaded, so the highlight changes
                // only once a load for that tab succeeds.
                if (selection == 1) {
                    radio1.setSelected(true);
                    radio2.setSelected(false);
                    radio3.setSelected(false);
                } else if (selection == 2) {
                    radio1.setSelected(false);
                    radio2.setSelected(true);
                    radio3.setSelected(false);
                } else {
                    radio1.setSelected(false);
                    radio2.setSelected(false);
                    radio3.setSelected(true);
                }

                // Each keystroke lowercases the current text and passes it to the adapter that is
                // current at that moment, because the field is read inside the callback.
                et_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {

                    }

                    @Override
                    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {

                    }

                    @Override
                    public void afterTextChanged(final Editable editable) {
                        String text = et_search.getText().toString().toLowerCase(Locale.getDefault());
                        adapter.filter(text);
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }

    }
}
