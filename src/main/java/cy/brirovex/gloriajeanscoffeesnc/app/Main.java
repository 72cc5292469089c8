/*
 * Drives a screen that first checks that a server is reachable, then posts the user, device and
 * Wi-Fi identity to an init endpoint. It turns the decoded XML row into a category list, up to
 * nine shortcut tiles, story thumbnails, badges and a header video. The first onResume runs the
 * full load through Connection and fillCompoments; later resumes run Connection2, which fills
 * temporary lists that refreshComponents swaps in on the UI thread. After loading, a chain of
 * dialogs runs: an agreement and SMS step (Connection5, Connection1) when the contract field is
 * "0", otherwise a special offer or survey (Connection6, Connection7), otherwise ads, birthday,
 * gift and order messages. The header video is cached on external storage and downloaded again
 * whenever its size differs from the server's. Taps route to other screens, and guests are sent to
 * login where a target requires an account.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.koushikdutta.ion.Ion;
import com.ramijemli.percentagechartview.PercentageChartView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.thebrownarrow.permissionhelper.ActivityManagePermission;
import com.thebrownarrow.permissionhelper.PermissionResult;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.Bildirimler;
import cy.brirovex.gloriajeanscoffeesnc.Gift;
import cy.brirovex.gloriajeanscoffeesnc.QrKod;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.CeptenAlCategories;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.Sepet;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendChat;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.Friends;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Branches;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Favorites;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Menu;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.MenuSub;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.Home;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.DecoderActivity;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.Promotion;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.PromotionMyProms;
import cy.brirovex.gloriajeanscoffeesnc.app.quickorder.QuickOrderBranch;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialOffer;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialSurvey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MenuItem;
import tr.brirovex.classes.SlideMenuItem;
import tr.brirovex.extras.HorizontalListView;
import tr.brirovex.extras.ImageLoader;
import tr.brirovex.extras.ImageLoaderCircle;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyCheckInDialog;
import tr.brirovex.views.MyContractDialog;
import tr.brirovex.views.MyRequestWebContentDialog;
import tr.brirovex.views.MySmsVerificationDialog;
import tr.brirovex.views.MyStoryDialog;

/**
 * Extends ActivityManagePermission for isPermissionGranted and askCompactPermission, and
 * implements OnClickListener so that one onClick serves the header icons, the two top buttons and
 * the nine menu tiles. Most state is kept in fields that background AsyncTasks write in
 * doInBackground and UI callbacks read later, so the order of the load, fill and dialog steps
 * matters.
 */
public class Main extends ActivityManagePermission implements OnClickListener {

    /**
     * Shown before the first load, the agreement request and the QR check. It is dismissed in each
     * task's onPostExecute, or in dialogs and dialogs2 once the load chain reaches them.
     */
    private TransparentProgressDialog progressDialog;
    /**
     * Static, so other classes can reach it. Each onCreate replaces it with a new loader built on
     * the application context.
     */
    public static ImageLoader imageLoader;
    private ListView list;
    /**
     * Built in fillCompoments. It reads the outer results field on every call, so assigning a new
     * list to results and then calling notifyDataSetChanged is enough to show new categories.
     */
    private lazy adapter;
    public static ImageLoaderCircle imageLoadeCircler;
    private SwipeRefreshLayout refresh;
    /**
     * Holds the code typed into the SMS verification dialog. Connection1 sends it together with
     * s_tel.
     */
    private String sms_code = "";
    /**
     * Set from the contract dialog's return_code when that dialog closes with a value. Connection5
     * and Connection1 both send it to the server.
     */
    private String s_tel = "";
    ImageView img_screen, img_status, img_check, img_fav, img_arrow;
    AppCompatActivity m_activity;
    RelativeLayout top_right, top_left, lay_menu1, lay_menu2,
            lay_menu3, lay_menu4, lay_menu5, lay_menu6,
            lay_menu7, lay_menu8, lay_menu9;
    MyTextView badge, badge_total;
    /**
     * Filled by Connection2 on its background thread. refreshComponents then copies it into
     * results_slide on the UI thread, so the visible tiles only change there.
     */
    public ArrayList<SlideMenuItem> results_slide_temp;
    public ArrayList<SlideMenuItem> results_slide;
    /**
     * Same staging role as results_slide_temp, but for the category rows; refreshComponents copies
     * it into results.
     */
    public ArrayList<MenuItem> results_temp;
    public static String selected_chat_id = "";
    public ArrayList<MenuItem> results;
    /**
     * Raw server lists split on "[##]". Each entry is split again on "[#]" into the fields of one
     * MenuItem or SlideMenuItem.
     */
    public String part_category[], part_menus[];
    public String part_order_message2;
    /**
     * Static, so other classes can read it. It is filled from part7 split on "[#]" during both the
     * full load and the refresh.
     */
    public static String part_cities[];
    public String part_mail;
    public String part_tel;
    public String part_customer;
    public String part_intertiate_ads;
    public String part_intertiate_ads2;
    /**
     * Split on "[#]" into title, description and button text, which gift(1) reads at indexes 0 to
     * 2. part_user_message2 plays the same role for gift(2) after a refresh.
     */
    public String part_user_message[];
    public String part_user_message2[];
    /**
     * Numeric strings from the server. fillCompoments and refreshComponents pass them to
     * Integer.parseInt, so a non-numeric value throws NumberFormatException there.
     */
    public String part_total_bage;
    public String part_order_message;
    /**
     * URL of the header video. Its last path segment also names the local copy under the GJCs
     * folder.
     */
    public String part_video;
    public String part_cart_bage;
    LinearLayout lay_status, dragView;
    SlidingUpPanelLayout sliding_layout;
    HorizontalListView list_stories;
    private ImageView img_qr;
    VideoView video;
    public String special_part7;
    public String surveyPart1;
    ColorfulRingProgressView crpv;
    private TextView tv_status_baslik, tv_status_message;
    FrameLayout progress;
    View head;
    TextView tvPercent;
    /**
     * Parallel lists: index i in both lists comes from the same story entry. The small list feeds
     * the thumbnail strip and the large list is handed to MyStoryDialog.
     */
    ArrayList<String> stories_imgs_small = new ArrayList<>();
    ArrayList<String> stories_imgs_large = new ArrayList<>();
    /**
     * Message shown through BluredMessageMenu2 by dialogs. Only the full load sets it; the refresh
     * path leaves it unchanged.
     */
    private String part_gift_acception = "";
    private String part_birtday_meesages = "";
    public String part_contract = "";
    /**
     * Empty by default, so the init request still has a value for each Wi-Fi parameter when the
     * device is not on Wi-Fi. onCreate and onResume overwrite them only when the supplicant state
     * is COMPLETED.
     */
    private String wifi_ssid = "";
    private String wifi_bssid = "";
    private String wifi_ssiddata = "";
    /**
     * Lets onResume tell the first visit, which needs the full load with a progress dialog, from
     * later visits, which only refresh.
     */
    boolean first_time = true;
    /**
     * Decoded fields of the QR check reply. Connection3 treats part1 "OK" as success, part3 "YES"
     * as a gift, part4 as the gift data and part2 as the message shown.
     */
    public String qrPart1;
    public String qrPart2;
    public String qrPart3;
    public String qrPart4;
    /**
     * Reply of the agreement request. acceptPart3 is the value the typed SMS code must equal
     * before Connection1 runs.
     */
    String acceptPart1;
    String acceptPart2;
    String acceptPart3;
    private String smsPart1;
    private String smsPart2;
    /**
     * Text returned by the scanner activity. Connection3 sends it as param2.
     */
    String returnCode = null;
    /**
     * Request code shared by qrOptionDialog, which starts the scanner, and onActivityResult, which
     * accepts only results that carry it.
     */
    protected final int CHECK_REQUEST_CODE = 150;

    /**
     * Written by the download thread and read inside runnables posted to the UI thread, which turn
     * them into the percentage ring and text.
     */
    int downloadedSize = 0;
    private int totalSize;

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Fixed ids handle the header and top buttons; any
        // other id falls to the default branch, which treats the view as a menu tile.
        switch (v.getId()) {
            case R.id.img_check:
                // Check-in needs a logged-in user and fine location permission. When the
                // permission is missing it is requested, and only a grant opens the dialog; a
                // denial or a permanent denial does nothing.
                if (APP.main_user != null) {
                    if (isPermissionGranted(m_activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new MyCheckInDialog(m_activity).show();
                    } else {
                        askCompactPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                new MyCheckInDialog(m_activity).show();
                            }

                            @Override
                            public void permissionDenied() {
                            }

                            @Override
                            public void permissionForeverDenied() {
                            }
                        });
                    }
                } else {
                    // Without a logged-in user, check-in opens the login screen instead; the same
                    // rule holds for favorites, QR, profile and cart below.
                    startActivity(new Intent(m_activity, NewLogin.class));
                }
                break;
            case R.id.img_fav:
                if (APP.main_user != null)
                    startActivity(new Intent(m_activity, Favorites.class));
                else
                    startActivity(new Intent(m_activity, NewLogin.class));
                break;
            case R.id.img_qr:
                if (APP.main_user != null)
                    qrOptionDialog();
                else
                    startActivity(new Intent(m_activity, NewLogin.class));
                break;
            case R.id.top_left:
                if (APP.main_user != null)
                    startActivity(new Intent(m_activity, Home.class));
                else
                    startActivity(new Intent(m_activity, NewLogin.class));
                break;
            case R.id.top_right:
                if (APP.main_user != null)
                    startActivity(new Intent(m_activity, Sepet.class));
                else
                    startActivity(new Intent(m_activity, NewLogin.class));
                break;
            // img_screen is registered as a click target in onCreate, but its click does nothing.
            case R.id.img_screen:
                break;
            default:
                // Menu tiles reach this branch, and every view that does must carry a numeric tag,
                // because parseInt throws on a missing or non-numeric one. For example, tag "3"
                // selects results_slide.get(3), the fourth slide item, which fillCompoments bound
                // to the fourth tile.
                final int pos = Integer.parseInt(v.getTag().toString());
                // The target is chosen by the first prep key the item's getPrep value contains, in
                // the order written here. In each branch an accountable value of "1" without a
                // logged-in user leads to login, and any other value opens the target directly. A
                // prep that matches no key does nothing.
                if (results_slide.get(pos).getPrep().contains("SEGUEFORGIFTSANDPROMOTIONS")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, Promotion.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORPROMOTIONS")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, PromotionMyProms.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("MESSAGETOCOMINGSOON")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else {
                        try {
                            // BlurBehind first captures a blurred copy of this screen, and only
                            // its completion callback opens BluredMessageMenu2 with the item's
                            // message and title. Any exception is swallowed, so a failed blur
                            // shows nothing.
                            BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {

                                @Override
                                public void onBlurComplete() {
                                    Intent i = new Intent(m_activity, BluredMessageMenu2.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    i.putExtra("item", results_slide.get(pos).getMessage());
                                    i.putExtra("caller", results_slide.get(pos).getTitle());
                                    startActivity(i);
                                    // Called right after startActivity so the grow animations
                                    // replace the default transition, which the NO_ANIMATION flag
                                    // has already turned off.
                                    overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
                                }
                            });
                        } catch (Exception e1) {
                        }
                    }
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORQUICKORDERBRANCHVIEW")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, QuickOrderBranch.class));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORCEPTENALVIEW")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, CeptenAlCategories.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORMAJORLISTVIEWFROMMAIN")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, Major.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORFRINENDSLISTVIEWFROMMAIN")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, Friends.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORCHATFRIENDLISTVIEWFROMMAIN")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, FriendChat.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("PRESENTNOTIFICATIONS")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, Bildirimler.class));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORFEEDBACKVIEW")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, Feedback.class).putExtra("title", results_slide.get(pos).getTitle()));
                } else if (results_slide.get(pos).getPrep().contains("SEGUEFORSHOWBRANCHESVIEW")) {
                    if (results_slide.get(pos).getAccountable().contentEquals("1") && APP.main_user == null)
                        startActivity(new Intent(m_activity, NewLogin.class));
                    else
                        startActivity(new Intent(m_activity, Branches.class));
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the views only; no data is loaded here, because onResume runs next and starts the
        // first load.
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Makes the first onResume after creation run the full load, even if the instance is
        // created again by the system.
        first_time = true;

        /* start wifi */
        if (checkWifiOnAndConnected()) {

            // The Wi-Fi identity is read only when the supplicant reports COMPLETED, meaning
            // association finished; in any other state the fields keep their earlier values.
            // getSSID returns the name in quotes, which Connection and Connection2 strip before
            // sending.
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                // => Connected to an access point
                this.wifi_ssid = wifiInfo.getSSID();
                this.wifi_bssid = wifiInfo.getBSSID();
                this.wifi_ssiddata = wifiInfo.getMacAddress();
            }
        }
        /* end wifi */

        /* start datas */
        progressDialog = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        // Both loaders use the application context, so the static fields do not hold on to this
        // activity.
        imageLoader = new ImageLoader(getApplicationContext());
        imageLoadeCircler = new ImageLoaderCircle(getApplicationContext());
        // Must come before every findViewById call below, since until then the views do not exist.
        setContentView(R.layout.z_main);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // Pulling down runs the full Connection load again, which also reruns fillCompoments and
        // its dialog chain. The spinner stops in Connection's onPostExecute.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh.setRefreshing(true);
                new Connection().execute("");
            }
        });

        list = (ListView) findViewById(R.id.list);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the list is scrolled fully to the top. For
                // example, first visible item 0 with a top of 0 enables it, while first item 0
                // with a top of -12 (header partly scrolled away) disables it, so the gesture
                // scrolls the list instead. An empty list counts as top 0.
                int topRowVerticalPosition =
                        (list == null || list.getChildCount() == 0) ?
                                0 : list.getChildAt(0).getTop();
                refresh.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        badge_total = (MyTextView) findViewById(R.id.badge_total);
        badge = (MyTextView) findViewById(R.id.badge);
        // The nine tiles all use this activity's onClick. Tile i is matched by index to
        // results_slide and to the resource arrays at the end of the class.
        lay_menu1 = (RelativeLayout) findViewById(R.id.lay_menu1);
        lay_menu2 = (RelativeLayout) findViewById(R.id.lay_menu2);
        lay_menu3 = (RelativeLayout) findViewById(R.id.lay_menu3);
        lay_menu4 = (RelativeLayout) findViewById(R.id.lay_menu4);
        lay_menu5 = (RelativeLayout) findViewById(R.id.lay_menu5);
        lay_menu6 = (RelativeLayout) findViewById(R.id.lay_menu6);
        lay_menu7 = (RelativeLayout) findViewById(R.id.lay_menu7);
        lay_menu8 = (RelativeLayout) findViewById(R.id.lay_menu8);
        lay_menu9 = (RelativeLayout) findViewById(R.id.lay_menu9);
        lay_menu1.setOnClickListener(this);
        lay_menu2.setOnClickListener(this);
        lay_menu3.setOnClickListener(this);
        lay_menu4.setOnClickListener(this);
        lay_menu5.setOnClickListener(this);
        lay_menu6.setOnClickListener(this);
        lay_menu7.setOnClickListener(this);
        lay_menu8.setOnClickListener(this);
        lay_menu9.setOnClickListener(this);
        dragView = (LinearLayout) findViewById(R.id.dragView);
        // Must run after list is found, since it adds the header row to it, and before
        // fillCompoments sets the adapter, so the header is in place first.
        addHeadView();

        top_right = (RelativeLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(this);
        top_left = (RelativeLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(this);
        img_arrow = (ImageView) findViewById(R.id.img_arrow);

        img_screen = (ImageView) findViewById(R.id.img_screen);
        img_screen.setOnClickListener(this);
        sliding_layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Turns the arrow only on transitions into or out of EXPANDED. Moves between other states
        // leave it as it is.
        sliding_layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelStateChanged(View p, PanelState previousState, PanelState newState) {
                if (newState == PanelState.EXPANDED) {
                    firstRotateAnim();
                } else if (previousState == PanelState.EXPANDED) {
                    secondRotateAnim();
                }
            }

            @Override
            public void onPanelSlide(View arg0, float arg1) {
            }
        });
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the status banner hides it before its three-second timer does.
        lay_status.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);
    }

    /**
     * Inflates the header row that holds the video, the download ring, the check-in, favorites and
     * QR icons, and the stories strip, then adds it as the list's first row.
     */
    private void addHeadView() {
        head = LayoutInflater.from(m_activity).inflate(R.layout.z_main_head_view, null);
        crpv = (ColorfulRingProgressView) head.findViewById(R.id.crpv);
        tvPercent = (TextView) head.findViewById(R.id.tv_percentage);
        progress = (FrameLayout) head.findViewById(R.id.progress);
        video = (VideoView) head.findViewById(R.id.video);
        // Copies the video's current size and aligns it to all four parent edges so it fills the
        // header area. These rules take effect only if the video's parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(video.getLayoutParams());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        video.setLayoutParams(layoutParams);

        img_check = (ImageView) head.findViewById(R.id.img_check);
        img_check.setOnClickListener(this);
        img_fav = (ImageView) head.findViewById(R.id.img_fav);
        img_fav.setOnClickListener(this);
        img_qr = (ImageView) head.findViewById(R.id.img_qr);
        img_qr.setOnClickListener(this);

        // The pulse runs on the check-in icon once the header is built, whatever data loads later.
        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.pulse);
        img_check.startAnimation(anim2);

        list_stories = (HorizontalListView) head.findViewById(R.id.list_stories);
        // Because the header is position 0 of the list, the scroll listener's firstVisibleItem of
        // 0 refers to the header, not the first category.
        list.addHeaderView(head);
    }

    @SuppressWarnings("unchecked")
    private void fillMenu() {
        if (stories_imgs_small.size() > 0) {
            lazy_stories adapter = new lazy_stories();
            list_stories.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else
            list_stories.setAdapter(null);

        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private void fillCompoments() throws IOException {
        adapter = new lazy();
        list.setAdapter(adapter);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String video_path;
        String s[] = part_video.split("/");
        video_path = path + "/GJCs/" + s[s.length - 1];
        // The folder is created before saveFile, because the file stream in downloadFile cannot
        // create missing directories.
        new File(path + "/GJCs").mkdirs();
        saveFile(video_path);
        fillMenu();

        // Slide item i fills tile i through the nine-entry resource arrays, so the tile order
        // follows the server's list order.
        for (int i = 0; i < results_slide.size(); i++) {
            SlideMenuItem item = results_slide.get(i);
            TextView title = (TextView) findViewById(tv_resources[i]);
            title.setText(item.getTitle());
            title.setTypeface(APP.type2);
            // The logo is shown while the image loads and also when loading fails, so a tile never
            // stays empty.
            Ion.with((ImageView) findViewById(img_resources[i]))
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .load(item.getImage());

            // An empty prom value leaves the tile's overlay untouched. Otherwise the overlay image
            // loads and pulses to mark the tile.
            if (!item.getProm().contentEquals("")) {
                Ion.with((ImageView) findViewById(img_prom_resources[i]))
                        .load(item.getProm());
                Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.pulse);
                findViewById(img_prom_resources[i]).startAnimation(anim2);
            }

            // This local badge hides the field of the same name inside the loop only. The item's
            // badge must be an integer string: "0" hides the badge and "5" shows "5".
            MyTextView badge = (MyTextView) findViewById(badge_resources[i]);
            if (Integer.parseInt(item.getBadge()) > 0) {
                badge.setText(item.getBadge());
                badge.setVisibility(View.VISIBLE);
            } else
                badge.setVisibility(View.GONE);
        }

        // The total badge follows the same rule: any value above zero is shown and zero or less
        // hides it.
        if (Integer.parseInt(part_total_bage) > 0) {
            badge_total.setText("" + part_total_bage);
            badge_total.setVisibility(View.VISIBLE);
        } else
            badge_total.setVisibility(View.GONE);

        // Here badge again means the field, the cart badge in the layout, because the loop's local
        // is out of scope. For example, a part_cart_bage of "2" shows "2", while "0" hides it.
        if (Integer.parseInt(part_cart_bage) > 0) {
            badge.setText("" + part_cart_bage);
            badge.setVisibility(View.VISIBLE);
        } else
            badge.setVisibility(View.GONE);

        // A contract value of "0" holds the dialog chain behind the agreement dialog. Closing it
        // with an empty return_code ends the screen; a value becomes s_tel and starts the
        // agreement request. Any other contract value goes straight to dialogs.
        if (part_contract.contentEquals("0")) {
            final MyContractDialog alert = new MyContractDialog(m_activity);
            alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (alert.return_code.contentEquals("")) {
                        finish();
                    } else {
                        s_tel = alert.return_code;
                        progressDialog.show();
                        new Connection5().execute();
                    }
                }
            });
            alert.show();

        } else
            dialogs();
    }

    /**
     * Runs after the full load or a completed SMS verification. A special customer state takes
     * priority; otherwise the loading UI is cleared and the queued messages are shown.
     */
    private void dialogs() {
        if (part_customer != null && !part_customer.contentEquals("")) {
            // Matching is exact. Any other non-empty value matches neither branch, and nothing
            // further runs here.
            if (part_customer.contentEquals("SEGUEFORSPECIALOFFERVIEW")) {
                new Connection6().execute("");
            } else if (part_customer.contentEquals("SEGUEFORINTENDSURVEYVIEW")) {
                new Connection7().execute("");
            }
        } else {
            // Both are null-checked because this method can also run from the later task
            // callbacks, not only right after fillCompoments.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (refresh != null)
                refresh.setRefreshing(false);

            // The ads dialog and the birthday message never both show from one call: ads win when
            // present. Its positive button opens Feedback and its negative button only closes it.
            if (!part_intertiate_ads.contentEquals("")) {
                final MyRequestWebContentDialog alert = new MyRequestWebContentDialog(m_activity, part_intertiate_ads, getString(R.string.s_start), getString(R.string.s_not_now), false);
                alert.setNegativeClicl(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.setPositiveClicl(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        startActivity(new Intent(m_activity, Feedback.class).putExtra("title", getString(R.string.s_geribildirim)));
                    }
                });
                alert.show();

            } else if (!part_birtday_meesages.contentEquals("")) {
                try {
                    // The birthday text is shown through the same blur-then-open sequence as the
                    // tile messages, with failures swallowed.
                    BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {

                        @Override
                        public void onBlurComplete() {
                            Intent i = new Intent(m_activity, BluredMessageMenu2.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("item", part_birtday_meesages);
                            startActivity(i);
                        }
                    });

                } catch (Exception e1) {
                }
            }

            // split always returns at least one element, so index 0 exists even for an empty
            // reply, where "".split gives [""] and no gift is shown. gift then reads indexes 1 and
            // 2, so a gift needs three parts, such as "Hello[#]You won a drink[#]OK".
            if (!part_user_message[0].contentEquals("")) {
                // Both this gift and the order message below are posted with the same 250 ms delay
                // on the main thread's looper, so they run in posting order: the gift first, then
                // the order message.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        gift(1);
                    }
                }, 250);
            }

            if (!part_order_message.contentEquals("")) {
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        try {
                            BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {

                                @Override
                                public void onBlurComplete() {
                                    Intent i = new Intent(m_activity, BluredMessageMenu2.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    i.putExtra("item", part_order_message);
                                    startActivity(i);
                                }
                            });
                        } catch (Exception e1) {
                        }
                    }
                }, 250);

            }
        }
    }

    /**
     * Refresh counterpart of dialogs, run from refreshComponents. It uses the second set of
     * message fields and shows no ads or birthday message.
     */
    private void dialogs2() {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (refresh != null)
            refresh.setRefreshing(false);

        if (!part_user_message2[0].contentEquals("")) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    gift(2);
                }
            }, 250);
        }

        if (!part_order_message2.contentEquals("")) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    try {
                        BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {

                            @Override
                            public void onBlurComplete() {
                                Intent i = new Intent(m_activity, BluredMessageMenu2.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                i.putExtra("item", part_order_message2);
                                startActivity(i);
                            }
                        });
                    } catch (Exception e1) {
                    }
                }
            }, 250);

        }
    }

    /**
     * Decides whether the cached video can be played or must be fetched, doing all network work on
     * new threads, because network calls on the main thread throw NetworkOnMainThreadException.
     */
    private void saveFile(final String video_path) {
        File f = new File(video_path);
        // With no local copy, the progress ring is shown at once on the calling UI thread and the
        // download starts on its own thread.
        if (!f.exists()) {
            showProgress(part_video);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    downloadFile(video_path);
                }
            });
            thread.start();
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // The local length is turned into an int, so a file longer than
                    // Integer.MAX_VALUE bytes would make parseInt throw inside this thread.
                    int file_size = Integer.parseInt(String.valueOf(new File(video_path).length()));
                    URLConnection urlConnection = null;
                    URL url;

                    // A connection is opened here only to read the remote content length; no body
                    // is read.
                    try {
                        url = new URL(part_video);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        urlConnection = url.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        urlConnection.connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A local copy with the same size as the remote file, or any when its size is unknown, is played, otherwise it is downloaded again
                    if (file_size == urlConnection.getContentLength() || urlConnection.getContentLength() < 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress.setVisibility(View.GONE);
                                // Playback is set up only when storage permission is granted;
                                // without it nothing is loaded into the VideoView.
                                // APP.PreparedListener is attached as the prepared listener.
                                if (isPermissionGranted(m_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    video.setVideoURI(Uri.parse(video_path));
                                    video.setOnPreparedListener(APP.PreparedListener);
                                    video.requestFocus();
                                }
                            }
                        });
                    } else {
                        // Runs the download on this background thread. Because downloadFile is
                        // synchronized, it waits for any download already running.
                        downloadFile(video_path);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * which 1 reads the first-load message parts and 2 reads the refresh parts. Each array must
     * have at least three elements.
     */
    private void gift(int which) {
        final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        code_dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        code_dialog.setContentView(R.layout.z_dialog_gift);
        // The dialog ignores back presses and outside touches, so only its OK button closes it.
        code_dialog.setCancelable(false);
        code_dialog.setCanceledOnTouchOutside(false);

        ((MyTextView) code_dialog.findViewById(R.id.title)).setText(which == 1 ? part_user_message[0] : part_user_message2[0]);
        ((MyTextView) code_dialog.findViewById(R.id.desc)).setText(which == 1 ? part_user_message[1] : part_user_message2[1]);
        MyTextView ok = (MyTextView) code_dialog.findViewById(R.id.ok);
        ok.setText(which == 1 ? part_user_message[2] : part_user_message2[2]);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                code_dialog.dismiss();
            }
        });
        code_dialog.show();
        // A new player plays the raw sound once per gift. The completion listener releases it, so
        // each call frees its own player.
        MediaPlayer mp3 = MediaPlayer.
                create(getApplicationContext(),
                        R.raw.right);
        mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp3.start();
    }

    /**
     * Turns the arrow from 0 to 180 degrees about its centre over 300 ms when the panel expands.
     */
    private void firstRotateAnim() {
        final RotateAnimation rotateAnim = new RotateAnimation(0.0f, 180.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(300);
        rotateAnim.setInterpolator(new LinearInterpolator());
        // Fill-after keeps the arrow at its end angle once the animation finishes; without it the
        // arrow would jump back. That is why secondRotateAnim starts from 180.
        rotateAnim.setFillAfter(true);
        rotateAnim.setFillEnabled(true);
        img_arrow.startAnimation(rotateAnim);
    }

    private void secondRotateAnim() {
        // Continues from 180 to 360 degrees, which looks the same as 0, so the arrow returns to
        // its starting pose.
        final RotateAnimation rotateAnim = new RotateAnimation(180.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(300);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setFillAfter(true);
        rotateAnim.setFillEnabled(true);
        img_arrow.startAnimation(rotateAnim);
    }

    @Override
    public void onBackPressed() {
        // An expanded panel is collapsed first; back closes the screen only when the panel is not
        // expanded.
        if (sliding_layout.getPanelState() == PanelState.EXPANDED)
            sliding_layout.setPanelState(PanelState.COLLAPSED);
        else
            finish();
    }

    @Override
    protected void onResume() {
        // Any banner left from an earlier visit is hidden at once, and its flag is reset so a
        // pending hide timer finds nothing to do.
        super.onResume();
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }

        /* start wifi */
        if (checkWifiOnAndConnected()) {

            // Wi-Fi values are read again on every resume, so a refresh sends the current network
            // when the device has moved since creation.
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                // => Connected to an access point
                this.wifi_ssid = wifiInfo.getSSID();
                this.wifi_bssid = wifiInfo.getBSSID();
                this.wifi_ssiddata = wifiInfo.getMacAddress();
            }
        }
        /* end wifi */
        if (first_time) {
            // The flag is cleared before the load starts, so a failed first load is not retried by
            // the next resume; that resume runs Connection2 instead.
            first_time = false;
            progressDialog.show();
            new Connection().execute("");
        } else
            new Connection2().execute("");
    }

    /**
     * Called only after a successful Connection2. It swaps in the staged lists and rebinds the
     * same views as fillCompoments, without the video step, and ends with the contract gate or
     * dialogs2.
     */
    public void refreshComponents() {
        // Both references are replaced on the UI thread, so the adapters never see lists that are
        // still being filled.
        results = results_temp;
        results_slide = results_slide_temp;
        // fillMenu rebuilds the stories strip from the refreshed lists and notifies the category
        // adapter, which reads the new results at once.
        fillMenu();
        for (int i = 0; i < results_slide.size(); i++) {
            SlideMenuItem slideMenuItem = results_slide.get(i);
            TextView title = (TextView) findViewById(tv_resources[i]);
            title.setText(slideMenuItem.getTitle());
            title.setTypeface(APP.type2);
            Ion.with((ImageView) findViewById(img_resources[i]))
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .load(slideMenuItem.getImage());

            if (!slideMenuItem.getProm().contentEquals("")) {
                Ion.with((ImageView) findViewById(img_prom_resources[i]))
                        .load(slideMenuItem.getProm());
                Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.pulse);
                findViewById(img_prom_resources[i]).startAnimation(anim2);
            }

            MyTextView badge = (MyTextView) findViewById(badge_resources[i]);
            if (Integer.parseInt(slideMenuItem.getBadge()) > 0) {
                badge.setText(slideMenuItem.getBadge());
                badge.setVisibility(View.VISIBLE);
            } else
                badge.setVisibility(View.GONE);
        }

        if (Integer.parseInt(part_total_bage) > 0) {
            badge_total.setText("" + part_total_bage);
            badge_total.setVisibility(View.VISIBLE);
        } else
            badge_total.setVisibility(View.GONE);

        if (Integer.parseInt(part_cart_bage) > 0) {
            badge.setText("" + part_cart_bage);
            badge.setVisibility(View.VISIBLE);
        } else
            badge.setVisibility(View.GONE);

        // The contract gate is checked again on every refresh, so a user who has not accepted
        // still gets the agreement dialog after each resume.
        if (part_contract.contentEquals("0")) {
            final MyContractDialog alert = new MyContractDialog(m_activity);
            alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (alert.return_code.contentEquals("")) {
                        finish();
                    } else {
                        s_tel = alert.return_code;
                        progressDialog.show();
                        new Connection5().execute();
                    }
                }
            });
            alert.show();

        } else
            dialogs2();
    }

    /**
     * True from the start of the show animation until the end of the hide animation. hideSetting
     * checks it so that a second hide call does nothing.
     */
    boolean show_status = false;

    /**
     * Slides the banner out only when it is showing. Clicks are blocked during the animation and
     * turned back on after the view is set to GONE.
     */
    protected void hideSetting() {
        if (show_status) {
            Animation an = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            an.setAnimationListener(new AnimationListener() {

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
            lay_status.startAnimation(an);
        }
    }

    /**
     * Makes the banner visible when the animation starts and blocks clicks until it ends, so a tap
     * during the slide-in cannot start a hide.
     */
    protected void showSetting() {
        Animation an = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        an.setAnimationListener(new AnimationListener() {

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
        lay_status.startAnimation(an);
    }

    /**
     * which 0 shows the success style, 1 the error style and any other value the warning style,
     * each with the given message. A hide is scheduled 3000 ms later; if the user has already
     * tapped the banner away, show_status is false by then and the scheduled hide does nothing.
     */
    public void net_error(int which, String message) {
        if (which == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (which == 1) {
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
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);
    }

    /**
     * List adapter over the outer results field. Each row shows a category and opens a menu screen
     * for it.
     */
    public class lazy extends BaseAdapter {
        public class ViewHolder {
            MyTextView title;
            ImageView img;
            ImageView prom;
        }

        private LayoutInflater inflater = null;

        public lazy() {
            inflater = LayoutInflater.from(m_activity);
        }

        /**
         * Reads results on each call, so the count follows whichever list was last assigned.
         */
        public int getCount() {
            return results.size();
        }

        public MenuItem getItem(int position) {
            return results.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position from z_menu_row, and its click handler is
            // bound to that position.
            View vi = inflater.inflate(R.layout.z_menu_row, null);
            MyTextView title = (MyTextView) vi.findViewById(R.id.title);
            ImageView img = (ImageView) vi.findViewById(R.id.img);
            final ImageView prom = (ImageView) vi.findViewById(R.id.prom);

            title.setTypeface(APP.type2);
            title.setText(results.get(position).getTitle());
            Ion.with(img)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .load(results.get(position).getImage());

            if (!results.get(position).getProm().contentEquals("")) {
                Ion.with(prom)
                        .load(results.get(position).getProm());

                // The pulse starts 500 ms after the row is built. prom is final so the delayed
                // runnable can reach it.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Animation a = AnimationUtils.loadAnimation(Main.this, R.anim.pulse2);
                        prom.startAnimation(a);
                    }
                }, 500);
            }
            vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A sub value of "1" opens Menu with the category id. Any other value opens
                    // MenuSub with type "1" and the same id.
                    if (results.get(position).getSub().contentEquals("1")) {
                        Intent i = new Intent(m_activity, Menu.class);
                        i.putExtra("title", results.get(position).getTitle());
                        i.putExtra("main_id", results.get(position).getId());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(m_activity, MenuSub.class);
                        i.putExtra("title", results.get(position).getTitle());
                        i.putExtra("type", "1");
                        i.putExtra("main_id", results.get(position).getId());
                        startActivity(i);
                    }
                }
            });

            return vi;
        }
    }

    /**
     * Only a successful result from the scanner started in qrOptionDialog counts. A null or empty
     * scan text starts no request; otherwise the progress dialog shows until Connection3 finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHECK_REQUEST_CODE && resultCode == RESULT_OK) {
            String result = data.getStringExtra("result");
            returnCode = result;
            if (returnCode != null && !returnCode.contentEquals("")) {
                progressDialog.show();
                new Connection3().execute("IMAGE_IDS");
            }
        }
    }

    /**
     * Adapter for the horizontal stories strip. It shows the small images and opens the large
     * ones.
     */
    public class lazy_stories extends BaseAdapter {
        private LayoutInflater inflater = null;

        public lazy_stories() {
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return stories_imgs_small.size();
        }

        public String getItem(int position) {
            return stories_imgs_small.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = inflater.inflate(R.layout._c_item_stories, null);
            PercentageChartView progress = (PercentageChartView) vi.findViewById(R.id.progress);
            SimpleDraweeView img = (SimpleDraweeView) vi.findViewById(R.id.img);

            img.setImageURI(stories_imgs_small.get(position));
            // Every story ring is set to 100 percent, with animation.
            progress.setProgress(100, true);
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped position is passed with the whole large list, so the dialog opens
                    // at the matching story, since both lists share indexes.
                    new MyStoryDialog(m_activity, stories_imgs_large, position).show();
                }
            });

            return vi;
        }
    }

    /**
     * Full load: a reachability check, then the init request, then parsing the reply into fields
     * and lists. The returned string tells onPostExecute what happened.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        /**
         * Kept private to the task until onPostExecute assigns it to results on the UI thread.
         */
        private ArrayList<MenuItem> fetched;

        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                // The body, with its lines joined without separators, must equal "ONLINE" exactly.
                // Any other text gives "bos" and the init request is never sent.
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                // The reachability request allows 15 s to connect and 10 s between reads; a
                // timeout throws and ends as "false".
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {
                    XMLParser xmlParser = new XMLParser();
                    fetched = new ArrayList<MenuItem>();
                    results_slide = new ArrayList<SlideMenuItem>();
                    List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                    // A guest is sent as "0". param2 to param4 all carry the device id and no
                    // param5 is sent. Each value is passed through APP.base64Encode.
                    nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    // The quotes around the SSID are removed before encoding. For example,
                    // "\"HomeNet\"" is sent as HomeNet.
                    nameValuePairs2.add(new BasicNameValuePair("param6", APP.base64Encode(wifi_ssid != null ? wifi_ssid.replaceAll("\"", "") : "")));
                    nameValuePairs2.add(new BasicNameValuePair("param7", APP.base64Encode(wifi_bssid != null ? wifi_bssid : "")));
                    nameValuePairs2.add(new BasicNameValuePair("param8", APP.base64Encode(wifi_ssiddata != null ? wifi_ssiddata : "")));
                    nameValuePairs2.add(new BasicNameValuePair("param9", APP.base64Encode(APP.language_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param10", APP.base64Encode("A")));

                    // A null reply or the text "fail" ends as "hata" without parsing.
                    String response = APP.post2(nameValuePairs2, APP.path + "/init_scr.php");
                    if (response != null && !response.contentEquals("fail")) {
                        // Everything up to and including the first ">" is dropped before parsing.
                        // For example, "abc><row>…" becomes "<row>…". With no ">" at all, indexOf
                        // gives -1 and substring(0) keeps the whole reply.
                        response = response.substring(response.indexOf(">") + 1);
                        Document dc = xmlParser.getDomElement(response);
                        NodeList nl = dc.getElementsByTagName("row");
                        String[] stories = new String[0];
                        if (nl != null) {
                            // Each row overwrites the same fields, so the last row wins. With zero
                            // rows the fields keep their earlier values; on a first load part_mail
                            // is then still null, its check throws, and the result becomes
                            // "false".
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                part_user_message = APP.base64Decode(xmlParser.getValue(e, "part2")).split("\\[#\\]");
                                part_intertiate_ads = APP.base64Decode(xmlParser.getValue(e, "part4"));
                                part_category = APP.base64Decode(xmlParser.getValue(e, "part5")).split("\\[##\\]");
                                part_menus = APP.base64Decode(xmlParser.getValue(e, "part6")).split("\\[##\\]");
                                part_cities = APP.base64Decode(xmlParser.getValue(e, "part7")).split("\\[#\\]");
                                part_mail = APP.base64Decode(xmlParser.getValue(e, "part8"));
                                part_tel = APP.base64Decode(xmlParser.getValue(e, "part9"));
                                part_customer = APP.base64Decode(xmlParser.getValue(e, "part12"));
                                part_total_bage = APP.base64Decode(xmlParser.getValue(e, "part13"));
                                part_video = APP.base64Decode(xmlParser.getValue(e, "part14"));
                                part_contract = APP.base64Decode(xmlParser.getValue(e, "part15"));
                                part_order_message = APP.base64Decode(xmlParser.getValue(e, "part17"));
                                stories = APP.base64Decode(xmlParser.getValue(e, "part18")).split("\\[##\\]");
                                part_cart_bage = APP.base64Decode(xmlParser.getValue(e, "part19"));
                                part_birtday_meesages = APP.base64Decode(xmlParser.getValue(e, "part20"));
                            }

                            // A non-empty part_mail is the sign of a usable reply; an empty one
                            // gives "error" and no lists are built.
                            if (!part_mail.contentEquals("")) {
                                stories_imgs_large = new ArrayList<>();
                                stories_imgs_small = new ArrayList<>();
                                // A reply with no stories splits into [""], so this check leaves
                                // both story lists empty.
                                if (!stories[0].contentEquals(""))
                                    for (int j = 0; j < stories.length; j++) {
                                        // Each story splits into small and large URLs. For
                                        // example, "s1.jpg[#]l1.jpg[##]s2.jpg" gives small
                                        // [s1.jpg, s2.jpg] and large [l1.jpg, ""]; a missing part
                                        // becomes "".
                                        String[] img = stories[j].split("\\[#\\]");
                                        stories_imgs_small.add(img.length > 0 ? img[0] : "");
                                        stories_imgs_large.add(img.length > 1 ? img[1] : "");
                                    }
                                if (!part_category[0].contentEquals("")) {
                                    for (int j = 0; j < part_category.length; j++) {
                                        String[] item = part_category[j].split("\\[#\\]");
                                        // Parts missing from a category entry are filled with "",
                                        // so a short entry still builds a MenuItem with six
                                        // fields.
                                        MenuItem c = new MenuItem(item.length > 0 ? item[0] : "",
                                                item.length > 1 ? item[1] : "",
                                                item.length > 2 ? item[2] : "",
                                                item.length > 3 ? item[3] : "",
                                                item.length > 4 ? item[4] : "",
                                                item.length > 5 ? item[5] : "");
                                        fetched.add(c);
                                    }
                                }

                                if (!part_menus[0].contentEquals("")) {
                                    for (int j = 0; j < part_menus.length; j++) {
                                        String[] item = part_menus[j].split("\\[#\\]");
                                        // Slide entries take up to eight fields, padded the same
                                        // way.
                                        SlideMenuItem c = new SlideMenuItem(item.length > 0 ? item[0] : "",
                                                item.length > 1 ? item[1] : "",
                                                item.length > 2 ? item[2] : "",
                                                item.length > 3 ? item[3] : "",
                                                item.length > 4 ? item[4] : "",
                                                item.length > 5 ? item[5] : "",
                                                item.length > 6 ? item[6] : "",
                                                item.length > 7 ? item[7] : "");

                                        results_slide.add(c);
                                    }
                                }
                                // total doubles as the result code: "true", "error", "hata" or
                                // "bos".
                                total = "true";
                            } else
                                total = "error";
                        } else
                            total = "hata";
                    } else
                        total = "hata";

                } else
                    total = "bos";
            } catch (Exception e) {
                // Any exception, including parse errors and a null field, turns into "false".
                total = "false";
            }

            return total;
        }

        /**
         * Runs on the UI thread. Only "true" publishes the new categories and fills the screen,
         * leaving the progress dialog to the later dialog steps. Every other code gets the same
         * retry banner.
         */
        protected void onPostExecute(String total) {

            if (refresh != null)
                refresh.setRefreshing(false);
            if (total.contentEquals("true")) {
                results = fetched;
                try {
                    // Only IOException is caught here, and it is just printed. Other exceptions
                    // from fillCompoments are not caught here.
                    fillCompoments();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    /**
     * Synchronized on the activity, so the first download thread and the later re-check threads
     * never write the same file at the same time.
     */
    synchronized void downloadFile(final String video_path) {
        try {
            URL url = new URL(part_video);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            // A plain GET with no request body.
            c.setDoOutput(false);
            c.connect();

            File file = new File(video_path);
            // Creates or empties the target file, which needs the GJCs folder made in
            // fillCompoments.
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = null;
            try {
                inputStream = c.getInputStream();
                // The content length is saved before reading starts, since the progress runnables
                // divide by it.
                totalSize = c.getContentLength();
                // showProgress touches views, so it is posted to the UI thread from this
                // background thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgress(part_video);
                    }
                });

                // The file is copied in 1 KB chunks until read reports no more bytes, and each
                // chunk posts a progress update.
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                downloadedSize = 0;

                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // For example, 512000 of 2048000 bytes gives 0.25 × 100 = 25.0, so the
                            // ring shows 25 and the text "%25".
                            float per = ((float) downloadedSize / totalSize) * 100;
                            crpv.setPercent(per);
                            tvPercent.setText("%" + (int) per);
                        }
                    });
                }
            } finally {
                // Streams and connection are closed even when reading fails. A partial file stays
                // on disk, and the next size check finds the mismatch and downloads it again.
                fileOutput.close();
                if (inputStream != null)
                    inputStream.close();
                c.disconnect();
            }
            // After a full copy the ring is hidden. 250 ms later a new thread repeats the size
            // check from saveFile, and plays the file only when the sizes agree.
            runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The check runs on a new thread because the posted runnable is on the
                            // main thread, where network calls are not allowed.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    int file_size = Integer.parseInt(String.valueOf(new File(video_path).length()));
                                    URLConnection urlConnection = null;
                                    URL url;

                                    try {
                                        url = new URL(part_video);
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    try {
                                        urlConnection = url.openConnection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        urlConnection.connect();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    if (file_size == urlConnection.getContentLength() || urlConnection.getContentLength() < 0) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progress.setVisibility(View.GONE);
                                                if (isPermissionGranted(m_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                    video.setVideoURI(Uri.parse(video_path));
                                                    video.setOnPreparedListener(APP.PreparedListener);
                                                    video.requestFocus();
                                                }
                                            }
                                        });
                                    } else {
                                        // A mismatch starts another full download from this
                                        // thread, which repeats the same cycle.
                                        downloadFile(video_path);
                                    }
                                }
                            });
                            thread.start();
                        }
                    }, 250);
                }
            });
        } catch (MalformedURLException e) {
            // Failures are reported as a long Toast with the exception text; nothing retries
            // automatically.
            showError("Error : MalformedURLException " + e);
            e.printStackTrace();
        } catch (IOException e) {
            showError("Error : IOException " + e);
            e.printStackTrace();
        } catch (Exception e) {
            showError("Error : Please check your internet connection " + e);
        }
    }

    /**
     * Posts to the UI thread so it can be called from the download thread.
     */
    void showError(final String err) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(m_activity, err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides the video and shows the ring reset to zero. The file_path argument is not read.
     */
    void showProgress(String file_path) {
        video.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        crpv.setPercent(0);
    }

    /**
     * Sends a scanned QR code to the server and shows a gift, a success message or an error based
     * on the decoded reply.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {
                    XMLParser xmlParser = new XMLParser();
                    List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                    nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    // The scanned text goes as param2, next to the user id, which is "0" for a
                    // guest, and the device id three times.
                    nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(returnCode)));
                    nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param5", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
                    nameValuePairs2.add(new BasicNameValuePair("param7", APP.base64Encode(APP.language_id)));

                    String response = APP.post2(nameValuePairs2, APP.path + "/promotions/check_scanned_qrcode_android.php");
                    if (response != null && !response.contentEquals("fail")) {
                        response = response.substring(response.indexOf(">") + 1);
                        Document dc = xmlParser.getDomElement(response);
                        NodeList nl = dc.getElementsByTagName("row");
                        if (nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                qrPart1 = APP.base64Decode(xmlParser.getValue(e, "part1"));
                                qrPart2 = APP.base64Decode(xmlParser.getValue(e, "part2"));
                                qrPart3 = APP.base64Decode(xmlParser.getValue(e, "part3"));
                                qrPart4 = APP.base64Decode(xmlParser.getValue(e, "part4"));
                            }
                            // Only a part1 of "OK" counts as success. With no rows and a null
                            // qrPart1, the comparison throws and the result becomes "false".
                            if (qrPart1.contentEquals("OK"))
                                total = "true";
                            else
                                total = "error";
                        } else
                            total = "hata";
                    } else
                        total = "hata";

                } else
                    total = "bos";
            } catch (Exception e) {
                total = "false";
            }

            return total;
        }

        protected void onPostExecute(String total) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (total.contentEquals("true")) {
                // A part3 of "YES" opens the Gift screen with part4 behind a blur; any other value
                // shows part2 as a success banner.
                if (qrPart3.contentEquals("YES")) {
                    try {
                        BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {

                            @Override
                            public void onBlurComplete() {
                                Intent i = new Intent(m_activity, Gift.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                i.putExtra("infos", qrPart4);
                                startActivity(i);
                                overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
                            }
                        });
                    } catch (Exception e1) {
                    }
                } else
                    net_error(0, qrPart2);

            } else if (total.contentEquals("error")) {
                // "error" shows the server's own message as a warning. Other failures show the
                // generic retry message.
                net_error(2, qrPart2);
            } else
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        }
    }

    /**
     * Nine view ids for each tile part, indexed by slide position. Tile i uses entry i of all four
     * arrays.
     */
    int img_resources[] = {R.id.img_menu1, R.id.img_menu2, R.id.img_menu3,
            R.id.img_menu4, R.id.img_menu5, R.id.img_menu6, R.id.img_menu7,
            R.id.img_menu8, R.id.img_menu9};
    int tv_resources[] = {R.id.tv_menu1, R.id.tv_menu2, R.id.tv_menu3,
            R.id.tv_menu4, R.id.tv_menu5, R.id.tv_menu6, R.id.tv_menu7,
            R.id.tv_menu8, R.id.tv_menu9};
    int badge_resources[] = {R.id.badge_menu1, R.id.badge_menu2,
            R.id.badge_menu3, R.id.badge_menu4, R.id.badge_menu5,
            R.id.badge_menu6, R.id.badge_menu7, R.id.badge_menu8,
            R.id.badge_menu9};
    int img_prom_resources[] = {R.id.img_prom1, R.id.img_prom2,
            R.id.img_prom3, R.id.img_prom4, R.id.img_prom5, R.id.img_prom6,
            R.id.img_prom7, R.id.img_prom8, R.id.img_prom9};

    /**
     * Sends the agreement request with s_tel and reads back a status, a message and the value the
     * SMS code must match.
     */
    private class Connection5 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {
                    new XMLParser();
                    // A second reachability check through the static XMLParser.isOnline; false
                    // gives "hata".
                    if (XMLParser.isOnline()) {
                        List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                        // APP.main_user is dereferenced without a null check, so with no logged-in
                        // user this throws and the result is "catch".
                        nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                        nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(s_tel)));
                        nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                        nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode("A")));

                        // The whole reply is passed through APP.base64Decode before it is parsed
                        // as JSON with keys part1 to part3.
                        String response = APP.base64Decode(APP.post2(nameValuePairs2, APP.path + "/account_panel/send_user_agreement_request_v2.php"));
                        if (response != null && !response.contentEquals("")) {
                            JSONObject jArray = new JSONObject(response);
                            acceptPart1 = jArray.getString("part1");
                            acceptPart2 = jArray.getString("part2");
                            acceptPart3 = jArray.getString("part3");
                            // "OK" gives "true" and "FAIL" gives "error"; any other status gives
                            // "false".
                            if (acceptPart1.contentEquals("OK"))
                                total = "true";
                            else if (acceptPart1.contentEquals("FAIL")) {
                                total = "error";
                            } else {
                                total = "false";
                            }
                        } else
                            total = "hata";
                    } else
                        total = "hata";
                } else
                    total = "false";
            } catch (Exception e) {
                total = "catch";
            }
            return total;
        }

        protected void onPostExecute(String total) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (total.contentEquals("true")) {
                // On success the SMS dialog opens; "90000" is passed to it as given.
                final MySmsVerificationDialog alert = new MySmsVerificationDialog(m_activity, "90000");
                alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // An empty code, such as closing without typing, does nothing further. A
                        // typed code is compared with acceptPart3 here, and only a match sends it
                        // to the server; a mismatch shows a status of type 2 with the wrong-code
                        // text.
                        sms_code = alert.return_code;
                        if (!sms_code.contentEquals("")) {
                            if (sms_code.contentEquals(acceptPart3)) {
                                progressDialog.show();
                                new Connection1().execute();
                            } else
                                APP.show_status(m_activity, 2,
                                        m_activity.getString(R.string.s_entered_verification_code_is_wrong));
                        }
                    }
                });
                alert.show();
            } else if (total.contentEquals("error")) {
                net_error(2, acceptPart2);
            } else if (total.contentEquals("catch"))
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            else
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        }
    }

    /**
     * Sends the verified SMS code with s_tel and, on "OK", resumes the dialog chain that the
     * contract gate held back.
     */
    private class Connection1 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {
                    new XMLParser();
                    if (XMLParser.isOnline()) {
                        List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                        // Like Connection5, this needs a logged-in user; a null APP.main_user
                        // throws and the result is "catch".
                        nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                        nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(sms_code)));
                        nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(s_tel)));
                        nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                        nameValuePairs2.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                        String response = APP.base64Decode(APP.post2(nameValuePairs2, APP.path + "/account_panel/send_sms_verification_request.php"));
                        if (response != null && !response.contentEquals("")) {
                            JSONObject jArray = new JSONObject(response);
                            smsPart1 = jArray.getString("part1");
                            smsPart2 = jArray.getString("part2");
                            if (smsPart1.contentEquals("OK"))
                                total = "true";
                            else if (smsPart1.contentEquals("FAIL")) {
                                total = "error";
                            } else {
                                total = "false";
                            }
                        } else
                            total = "hata";
                    } else
                        total = "hata";
                } else
                    total = "false";
            } catch (Exception e) {
                total = "catch";
            }
            return total;
        }

        protected void onPostExecute(String total) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (total.contentEquals("true")) {
                // Shows the server's message as a status of type 3, then calls dialogs, so the
                // special offer, survey or message steps run now.
                APP.show_status(m_activity, 3, smsPart2);
                dialogs();
            } else if (total.contentEquals("error")) {
                net_error(2, smsPart2);
            } else if (total.contentEquals("catch"))
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            else
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        }
    }

    /**
     * Quiet reload for later resumes. It parses the same init reply into the temporary lists and
     * the second set of message fields, and refreshComponents applies them.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {
                    XMLParser xmlParser = new XMLParser();
                    // The new lists are only staged here; the visible ones are swapped in by
                    // refreshComponents on the UI thread.
                    results_temp = new ArrayList<MenuItem>();
                    results_slide_temp = new ArrayList<SlideMenuItem>();
                    List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                    nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param6", APP.base64Encode(wifi_ssid != null ? wifi_ssid.replaceAll("\"", "") : "")));
                    nameValuePairs2.add(new BasicNameValuePair("param7", APP.base64Encode(wifi_bssid != null ? wifi_bssid : "")));
                    nameValuePairs2.add(new BasicNameValuePair("param8", APP.base64Encode(wifi_ssiddata != null ? wifi_ssiddata : "")));
                    nameValuePairs2.add(new BasicNameValuePair("param9", APP.base64Encode(APP.language_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param10", APP.base64Encode("A")));

                    String response = APP.post2(nameValuePairs2, APP.path + "/init_scr.php");
                    if (response != null && !response.contentEquals("fail")) {
                        response = response.substring(response.indexOf(">") + 1);
                        Document dc = xmlParser.getDomElement(response);
                        NodeList nl = dc.getElementsByTagName("row");
                        String[] stories = new String[0];
                        if (nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                // Shared fields such as part_contract, part_video and the badges
                                // are overwritten here as well, while the birthday message keeps
                                // its first-load value.
                                part_user_message2 = APP.base64Decode(xmlParser.getValue(e, "part2")).split("\\[#\\]");
                                part_intertiate_ads2 = APP.base64Decode(xmlParser.getValue(e, "part4"));
                                part_category = APP.base64Decode(xmlParser.getValue(e, "part5")).split("\\[##\\]");
                                part_menus = APP.base64Decode(xmlParser.getValue(e, "part6")).split("\\[##\\]");
                                part_cities = APP.base64Decode(xmlParser.getValue(e, "part7")).split("\\[#\\]");
                                part_mail = APP.base64Decode(xmlParser.getValue(e, "part8"));
                                part_tel = APP.base64Decode(xmlParser.getValue(e, "part9"));
                                part_customer = APP.base64Decode(xmlParser.getValue(e, "part12"));
                                part_total_bage = APP.base64Decode(xmlParser.getValue(e, "part13"));
                                part_video = APP.base64Decode(xmlParser.getValue(e, "part14"));
                                part_contract = APP.base64Decode(xmlParser.getValue(e, "part15"));
                                part_order_message2 = APP.base64Decode(xmlParser.getValue(e, "part17"));
                                stories = APP.base64Decode(xmlParser.getValue(e, "part18")).split("\\[##\\]");
                                part_cart_bage = APP.base64Decode(xmlParser.getValue(e, "part19"));
                            }

                            if (!part_mail.contentEquals("")) {
                                stories_imgs_large = new ArrayList<>();
                                stories_imgs_small = new ArrayList<>();
                                if (!stories[0].contentEquals("")) {
                                    for (int j = 0; j < stories.length; j++) {
                                        String[] img = stories[j].split("\\[#\\]");
                                        stories_imgs_small.add(img.length > 0 ? img[0] : "");
                                        stories_imgs_large.add(img.length > 1 ? img[1] : "");
                                    }
                                }
                                if (!part_category[0].contentEquals("")) {
                                    for (int j = 0; j < part_category.length; j++) {
                                        String[] item = part_category[j].split("\\[#\\]");
                                        MenuItem c = new MenuItem(item.length > 0 ? item[0] : "",
                                                item.length > 1 ? item[1] : "",
                                                item.length > 2 ? item[2] : "",
                                                item.length > 3 ? item[3] : "",
                                                item.length > 4 ? item[4] : "",
                                                item.length > 5 ? item[5] : "");
                                        results_temp.add(c);
                                    }
                                }

                                if (!part_menus[0].contentEquals("")) {
                                    for (int j = 0; j < part_menus.length; j++) {
                                        String[] item = part_menus[j].split("\\[#\\]");
                                        SlideMenuItem c = new SlideMenuItem(item.length > 0 ? item[0] : "",
                                                item.length > 1 ? item[1] : "",
                                                item.length > 2 ? item[2] : "",
                                                item.length > 3 ? item[3] : "",
                                                item.length > 4 ? item[4] : "",
                                                item.length > 5 ? item[5] : "",
                                                item.length > 6 ? item[6] : "",
                                                item.length > 7 ? item[7] : "");

                                        results_slide_temp.add(c);
                                    }
                                }
                                total = "true";
                            } else
                                total = "error";
                        } else
                            total = "hata";
                    } else
                        total = "hata";

                } else
                    total = "bos";
            } catch (Exception e) {
                total = "false";
            }

            return total;
        }

        /**
         * Failure is silent: no banner is shown and the previous screen contents stay.
         */
        protected void onPostExecute(String total) {
            if (total.contentEquals("true"))
                refreshComponents();
        }
    }

    /**
     * Asks for a special offer when the customer state requests it, and opens it if the reply
     * carries data.
     */
    private class Connection6 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {

                    XMLParser xmlParser = new XMLParser();
                    List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                    nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    nameValuePairs2.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                    String response = APP.post2(nameValuePairs2, APP.path + "/survey/get_special_offer.php");
                    if (response != null && !response.contentEquals("fail")) {
                        response = response.substring(response.indexOf(">") + 1);
                        Document dc = xmlParser.getDomElement(response);
                        NodeList nl = dc.getElementsByTagName("row");
                        if (nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                special_part7 = APP.base64Decode(xmlParser.getValue(e, "part7"));
                            }
                            // An empty part7 gives "error". With no rows and a null special_part7,
                            // the check throws and the result becomes "false".
                            if (!special_part7.contentEquals(""))
                                total = "true";
                            else
                                total = "error";
                        } else
                            total = "hata";
                    } else
                        total = "hata";

                } else
                    total = "bos";
            } catch (Exception e) {
                total = "false";
            }
            return total;
        }

        protected void onPostExecute(String total) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (total.contentEquals("true")) {
                // The offer screen opens instead of the rest of the dialog chain, so the ads and
                // messages are not shown in this case.
                startActivity(new Intent(m_activity, SpecialOffer.class).putExtra("datas", special_part7));
            } else {
                // Any other result calls dialogs again.
                dialogs();
            }
        }
    }

    /**
     * Same flow as Connection6, but it fetches survey questions and opens SpecialSurvey with
     * part1.
     */
    private class Connection7 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String total = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream instream = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        instream, "UTF-8"));
                String line = "";
                while ((line = r.readLine()) != null) {
                    total += line;
                }
                r.close();
                urlConnection.disconnect();

                if (total.contentEquals("ONLINE")) {

                    XMLParser xmlParser = new XMLParser();
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                    String response = APP.post2(nameValuePairs, APP.path + "/survey/get_survey_questions.php");
                    if (response != null && !response.contentEquals("fail")) {
                        response = response.substring(response.indexOf(">") + 1);
                        Document dc = xmlParser.getDomElement(response);
                        NodeList nl = dc.getElementsByTagName("row");
                        if (nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                surveyPart1 = APP.base64Decode(xmlParser.getValue(e, "part1"));
                            }
                            if (!surveyPart1.contentEquals(""))
                                total = "true";
                            else
                                total = "error";
                        } else
                            total = "hata";
                    } else
                        total = "hata";

                } else
                    total = "bos";
            } catch (Exception e) {
                total = "false";
            }

            return total;
        }

        protected void onPostExecute(String total) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (total.contentEquals("true")) {
                startActivity(new Intent(m_activity, SpecialSurvey.class).putExtra("datas", surveyPart1));
            } else {
                dialogs();
            }
        }
    }

    /**
     * Returns true only when the Wi-Fi adapter is on and the connection has a network id other
     * than -1. Callers also require a COMPLETED supplicant state before reading the identity.
     */
    private boolean checkWifiOnAndConnected() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo.getNetworkId() == -1) {
                return false; // Not connected to an access point
            }
            return true; // Connected to an access point
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    /**
     * Opens a full-screen, transparent chooser that the close icon, a tap on its background, back
     * or an outside touch can dismiss. Scanning starts the decoder for a result under
     * CHECK_REQUEST_CODE, and onActivityResult picks it up. The QR option opens QrKod without a
     * second login check, since the QR icon already needs a user.
     */
    private void qrOptionDialog() {
        final Dialog deliveryDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        deliveryDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        deliveryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deliveryDialog.setContentView(R.layout._z_dialog_qr_option);
        deliveryDialog.setCancelable(true);
        deliveryDialog.setCanceledOnTouchOutside(true);

        ((ImageView) deliveryDialog.findViewById(R.id.img_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deliveryDialog.dismiss();
            }
        });

        ((LinearLayout) deliveryDialog.findViewById(R.id.main)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deliveryDialog.dismiss();
            }
        });
        ((LinearLayout) deliveryDialog.findViewById(R.id.lay_scan)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deliveryDialog.dismiss();
                if (APP.main_user != null) {
                    startActivityForResult(new Intent(m_activity, DecoderActivity.class), CHECK_REQUEST_CODE);
                } else
                    startActivity(new Intent(m_activity, NewLogin.class));
            }
        });
        ((LinearLayout) deliveryDialog.findViewById(R.id.lay_qr)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deliveryDialog.dismiss();
                startActivity(new Intent(m_activity, QrKod.class));

            }
        });
        deliveryDialog.show();
    }

}
