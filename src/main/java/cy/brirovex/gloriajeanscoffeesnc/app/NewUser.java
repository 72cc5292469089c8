/*
 * Runs a three-page sign-up wizard in a pager whose swiping is disabled, so pages change only from
 * code: page 0 picks a gender, page 1 takes name and surname, and page 2 takes email, phone,
 * password, country and agreement consent. Each network step runs as an AsyncTask that first
 * fetches APP.online and goes on only when the body is exactly ONLINE, then posts base64-encoded
 * parameters to a script under APP.path. Finishing page 1 loads the country list before page 2
 * opens. Submitting page 2 creates the account, then an SMS code dialog checks the typed code
 * against the server's value before a last request stores the new user. Tasks pass their results
 * through shared fields, and the activity result starts as RESULT_CANCELED and becomes RESULT_OK
 * with result OK on success.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.StartMain;
import cy.brirovex.gloriajeanscoffeesnc.USER;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.CountryItem;
import tr.brirovex.extras.CustomViewPager;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyCountrySelectionDialog;
import tr.brirovex.views.MySmsVerificationDialog;
import tr.brirovex.views.MyWebviewDialog;

public class NewUser extends AppCompatActivity {
    private AppCompatActivity m_activity;
    private MyTextView tv_baslik;
    private Animation shake;
    private TransparentProgressDialog pd;
    private CustomViewPager mJazzy;
    EditText et_temp;
    private LinearLayout top_left;
    private Intent returnIntent;

    /**
     * Title resources indexed by page position; the array length also sets the adapter's page
     * count, so a new page needs a title here and a branch in instantiateItem.
     */
    int[] titles = { R.string.s_cinsiyet, R.string.s_kullanici, R.string.s_iletisim_bilgileri};
    /**
     * Mirrors the pager's current page; onPageSelected updates it and the top_left back handler
     * reads it to step back one page or finish.
     */
    int selected_page = 0;
    /**
     * True while the status banner is shown; hideSetting runs its exit animation only while this
     * is set.
     */
    boolean show_status = false;
    private TextView tv_status_baslik;
    private TextView tv_status_message;
    LinearLayout lay_status;
    ImageView img_status;

    String s_city = "";
    String s_mail;
    String s_pass;
    String s_tel;
    String s_name;
    String s_surname;
    /**
     * Holds N/A until a gender image is tapped; taps cycle it between N/A and one of two stored
     * values, and inflating page 0 resets it to N/A.
     */
    String s_gender = "N/A";
    public String s_country_name = "";
    XMLParser parser;
    public String part1;
    public String part2;
    /**
     * Decoded part1 to part4 of the account-creation response: part1 OK marks success, part2 is
     * shown as a warning otherwise, part3 goes to the USER constructor and is sent as param1 of
     * the SMS request, and part4 is compared with the code typed in the SMS dialog.
     */
    public String loginPart1;
    public String loginPart2;
    public String loginPart3;
    public String loginPart4;
    /**
     * Decoded agreement text from the contract response, shown in a webview dialog by Connection4.
     */
    public String contPart1;
    /**
     * Code returned by the SMS dialog; an empty string means it was closed without a code and
     * nothing further happens.
     */
    String sms_code = "";
    public ImageView img;
    TextView tv_code;
    int keyDel;
    /**
     * Built when account creation succeeds, but made APP.main_user only after the SMS request
     * answers OK.
     */
    USER temp_user;
    /**
     * Status and message from the SMS request; smsPart2 is shown as a warning when the status is
     * FAIL.
     */
    private String smsPart1;
    private String smsPart2;
    AnimCheckBox acb;
    /**
     * Agreement checkbox state, reset to false whenever page 2 is inflated; submission is refused
     * while it is false.
     */
    boolean is_check;
    /**
     * Country list loaded by Connection2; each load replaces it with a new list, and entries are
     * read by index selecting_country.
     */
    ArrayList<CountryItem> results;
    SimpleDraweeView img_flag;
    /**
     * Index into results of the chosen country; it starts at 0, so the first entry is shown until
     * the user picks another.
     */
    int selecting_country = 0;

    /**
     * Hides the soft keyboard through the window token of the given field, so any field in this
     * window can be passed.
     */
    private void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any banner still showing when the activity comes back, without its exit animation,
        // and clears show_status so a pending hideSetting does nothing.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // A canceled result with an empty result extra is set up front, so leaving by back or
        // finish before success reports RESULT_CANCELED; only success paths replace it with
        // RESULT_OK.
        returnIntent = new Intent();
        returnIntent.putExtra("result","");
        setResult(RESULT_CANCELED,returnIntent);
        // Must run before the listener is attached, because components assigns mJazzy.
        components();
        mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the header and selected_page in step with the shown page, including pages
                // set by setCurrentItem from code.
                tv_baslik.setText(titles[position]);
                selected_page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mJazzy.setCurrentItem(0);
        // A limit of 3 keeps all three pages alive, so text typed on earlier pages and the page-2
        // views held in tv_code and img_flag are not destroyed when moving between pages.
        mJazzy.setOffscreenPageLimit(3);
        selected_page = 0;
    }

    private void components() {
        setContentView(R.layout.z_new_account);
        // One progress dialog shared by every request; each task dismisses it in onPostExecute.
        pd = new TransparentProgressDialog(m_activity,getString(R.string.s_bekleyiniz),true);
        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back control steps one page back, 2 to 1 and 1 to 0, and only finishes the
                // activity from page 0.
                if (selected_page == 2) {
                    mJazzy.setCurrentItem(1,true);
                    hideKeyboard(et_temp);
                }
                else if (selected_page == 1) {
                    mJazzy.setCurrentItem(0,true);
                    hideKeyboard(et_temp);
                }
                else {
                    finish();
                }
            }
        });

        et_temp = (EditText) findViewById(R.id.et_temp);

        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        img_status = (ImageView) findViewById(R.id.img_status);
        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(titles[0]);
        mJazzy = (CustomViewPager) findViewById(R.id.jazzy_pager);
        // With swiping off, only the setCurrentItem calls in this class move between pages, so
        // each page's checks cannot be skipped by a swipe.
        mJazzy.setPagingEnabled(false);
        mJazzy.setAdapter(new pageAdapter());
    }

    /**
     * Builds each of the three pages from its own layout and wires its listeners to the activity
     * fields; each instantiateItem call inflates a new view, so fields such as tv_code point at
     * the latest instance.
     */
    private class pageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Placeholder for any position outside 0 to 2; each branch below replaces it with the
            // inflated layout.
            View v = new LinearLayout(NewUser.this);

            if (position == 0) {
                // Gender resets whenever this page is rebuilt, matching the newly inflated images
                // that show no selection.
                s_gender = "N/A";
                v = inflater.inflate(R.layout.z_page1, null);
                MyTextView tv_go = (MyTextView) v.findViewById(R.id.tv_go);
                tv_go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Gender is optional: the page advances even while s_gender is still N/A.
                        mJazzy.setCurrentItem(1);
                    }
                });
                final MyTextView tv_female = (MyTextView) v.findViewById(R.id.tv_female);
                final MyTextView tv_male = (MyTextView) v.findViewById(R.id.tv_male);
                final ImageView img_female = (ImageView) v.findViewById(R.id.img_female);
                final ImageView img_male = (ImageView) v.findViewById(R.id.img_male);
                img_male.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping male selects it from N/A or female, and tapping it again while
                        // selected clears back to N/A; the female handler mirrors this with the
                        // other stored value.
                        if (s_gender.contentEquals("N/A") || s_gender.contentEquals("Kadın")) {
                            s_gender = "Erkek";
                            img_male.setImageResource(R.drawable.ic_male2);
                            img_female.setImageResource(R.drawable.ic_female);
                            tv_female.setSelected(false);
                            tv_male.setSelected(true);
                        }
                        else if (s_gender.contentEquals("Erkek")) {
                            s_gender = "N/A";
                            img_male.setImageResource(R.drawable.ic_male);
                            img_female.setImageResource(R.drawable.ic_female);
                            tv_female.setSelected(false);
                            tv_male.setSelected(false);
                        }
                    }
                });
                img_female.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (s_gender.contentEquals("N/A") || s_gender.contentEquals("Erkek")) {
                            s_gender = "Kadın";
                            img_male.setImageResource(R.drawable.ic_male);
                            img_female.setImageResource(R.drawable.ic_female2);
                            tv_female.setSelected(true);
                            tv_male.setSelected(false);
                        }
                        else if (s_gender.contentEquals("Kadın")) {
                            s_gender = "N/A";
                            img_male.setImageResource(R.drawable.ic_male);
                            img_female.setImageResource(R.drawable.ic_female);
                            tv_female.setSelected(false);
                            tv_male.setSelected(false);
                        }
                    }
                });
            }
            if (position == 1) {
                v = inflater.inflate(R.layout.z_page2, null);
                final MyTextView tv_error = (MyTextView) v.findViewById(R.id.tv_error);
                final EditText et_name = (EditText) v.findViewById(R.id.et_name);
                // Uppercases the first letter of each name field as the user types.
                setCapitalizeTextWatcher(et_name);
                final EditText et_surname = (EditText) v.findViewById(R.id.et_surname);
                setCapitalizeTextWatcher(et_surname);
                    et_surname.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean handled = false;
                           // Only the key-down of Enter is handled, so the matching key-up cannot
                           // submit a second time; other keys return false and reach the field.
                           if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                s_name = et_name.getText().toString();
                                s_surname = et_surname.getText().toString();
                                if (s_name.length() > 0) {
                                    if (s_surname.length() > 0) {
                                        hideKeyboard(et_name);
                                        tv_error.setVisibility(View.GONE);
                                        pd.show();
                                        // Loads the country list; Connection2 moves to page 2 only
                                        // after the list arrives and is not empty.
                                        new Connection2().execute();
                                    }
                                    else {
                                        error(getResources().getString(R.string.s_soyisim_gir), tv_error);
                                    }
                                }
                                else {
                                    error(getResources().getString(R.string.s_isim_gir), tv_error);
                                }
                                handled = true;
                           }
                            return handled;
                        }
                });
                MyTextView tv_go = (MyTextView) v.findViewById(R.id.tv_go);
                tv_go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same checks as the Enter path, except the keyboard is not hidden here;
                        // Connection2 hides it on success.
                        s_name = et_name.getText().toString();
                        s_surname = et_surname.getText().toString();
                        if (s_name.length() > 0) {
                            if (s_surname.length() > 0) {
                                tv_error.setVisibility(View.GONE);
                                pd.show();
                                new Connection2().execute();
                            }
                            else {
                                error(getResources().getString(R.string.s_soyisim_gir), tv_error);
                            }
                        }
                        else {
                            error(getResources().getString(R.string.s_isim_gir), tv_error);
                        }
                    }
                });
            }
            if (position == 2) {
                v = inflater.inflate(R.layout.z_page5, null);
                final MyTextView tv_error = (MyTextView) v.findViewById(R.id.tv_error);
                final MyTextView tv_contract = (MyTextView) v.findViewById(R.id.tv_contract);
                // tv_code and img_flag are kept in fields because Connection2 fills them with the
                // selected country before this page is shown.
                tv_code = (TextView) v.findViewById(R.id.tv_code);
                img_flag = (SimpleDraweeView) v.findViewById(R.id.img_flag);
                img_flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog gets the list loaded by Connection2; a selected_pos of -1
                        // after dismiss means nothing was picked, and the current country stays.
                        final MyCountrySelectionDialog alert = new MyCountrySelectionDialog(m_activity,results);
                        alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (alert.selected_pos != -1) {
                                    selecting_country = alert.selected_pos;
                                    tv_code.setText(results.get(selecting_country).getCode());
                                    img_flag.setImageURI(results.get(selecting_country).getFlag());
                                }
                            }
                        });
                        alert.show();
                    }
                });
                tv_contract.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pd.show();
                        // Fetches the agreement text and shows it in a webview dialog.
                        new Connection4().execute();
                    }
                });
                final EditText et_mail = (EditText) v.findViewById(R.id.et_mail);
                final EditText et_pass = (EditText) v.findViewById(R.id.et_pass);
                final EditText et_tel = (EditText) v.findViewById(R.id.et_tel);
                is_check = false;
                acb = (AnimCheckBox) v.findViewById(R.id.acb);
                acb.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onChange(AnimCheckBox animCheckBox, boolean b) {
                        is_check = b;
                    }
                });
                MyTextView tv_go = (MyTextView) v.findViewById(R.id.tv_go);
                tv_go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        s_mail = et_mail.getText().toString();
                        s_tel = et_tel.getText().toString();
                        s_pass = et_pass.getText().toString();
                        // Checks run in order: email format, non-blank phone, password of 6 to 20
                        // characters inclusive, then the agreement box; the first failure is shown
                        // and stops the rest. Example: a 5-character password fails at the length
                        // check even with the box ticked.
                        if (APP.isValidEmail(s_mail)) {
                            if (s_tel.trim().length() > 0) {
                                if (s_pass.length() > 5 && s_pass.length() < 21) {
                                    if (is_check) {
                                        pd.show();
                                        // Despite its name, this task sends the new-account
                                        // request with all collected fields and, on success, opens
                                        // the SMS code dialog.
                                        new DeleteData().execute("");
                                        hideKeyboard(et_tel);
                                    }
                                    else {
                                        error(getResources().getString(R.string.s_kullanici_sozlesmesi_hata_aciklama), tv_error);
                                    }
                                }
                                else {
                                    error(getResources().getString(R.string.s_sifre_gir_aciklama), tv_error);
                                }
                            }
                            else {
                                error(getResources().getString(R.string.s_telefon_gir), tv_error);
                            }
                        }
                        else {
                            error(getResources().getString(R.string.s_gecerli_mail), tv_error);
                        }
                    }
                });
            }
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs each page's root view to be a LinearLayout; any other root type
            // throws ClassCastException here.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The key object for each page is its view itself, as returned by instantiateItem.
            return arg0 == arg1;
        }
    }
    /**
     * Shows the message in the page's error label at once, then starts the shake animation 150 ms
     * later through a Handler on the main thread.
     */
    protected void error(String status_message, final MyTextView tv_error) {
        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(status_message);
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                tv_error.startAnimation(shake);
            }
        };
        handler.postDelayed(runnable, 150);
    }

    public void setCapitalizeTextWatcher(final EditText editText) {
        TextWatcher textWatcher = new TextWatcher() {
            int mStart = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Records where the cursor should land after capitalizing: start of the change
                // plus the inserted count, e.g. typing one letter at index 3 gives 4.
                mStart = start + count;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String string = editable.toString();
                // Only the first character is uppercased and the rest stays as typed, so ali
                // becomes Ali and aLI becomes ALI.
                if (string.length() >= 1) {
                    string = string.substring(0, 1).toUpperCase()
                            + string.substring(1);
                }

                // Rewriting only when the text differs ends the loop: the setText below fires this
                // watcher again, and that second pass finds the text already capitalized.
                if (!string.equals(editText.getText().toString())) {
                    // One-shot watcher: restores the cursor after setText and removes itself
                    TextWatcher mTextWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            editText.setSelection(mStart);
                            editText.removeTextChangedListener(this);
                        }
                    };
                    // Added before setText so it runs during that same change and puts the cursor
                    // back at mStart, which setText would otherwise move.
                    editText.addTextChangedListener(mTextWatcher);
                    editText.setText(string);
                }
            }
        };
        editText.addTextChangedListener(textWatcher);
    }
    /**
     * Slides the status banner in; it becomes visible and show_status is set when the animation
     * starts, but taps are ignored until it ends.
     */
    protected void showSetting()
    {
        final Animation img_grow = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        img_grow.setAnimationListener(new Animation.AnimationListener() {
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
            public void onAnimationRepeat(Animation animation) {}
        });
        lay_status.startAnimation(img_grow);
    }
    /**
     * Does nothing once show_status is false; otherwise the banner animates out and at the end
     * becomes GONE and tappable again, with show_status cleared.
     */
    protected void hideSetting()
    {
        if (show_status) {
            final Animation img_grow = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            img_grow.setAnimationListener(new Animation.AnimationListener() {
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
            lay_status.startAnimation(img_grow);
        }
    }
    /**
     * Shows the status banner styled by type: 0 success, 1 error, any other value warning. A tap
     * or a 3000 ms timer dismisses it, except that for type 0 both instead set RESULT_OK and
     * finish. Example: net_error(2, msg) shows the warning style and hides after 3 seconds unless
     * tapped first.
     */
    public void net_error(int type,String message) {
        if (type == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        }
        else if (type == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        }
        else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(message);
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type != 0) {
                    hideSetting();
                }
                else {
                    returnIntent = new Intent();
                    returnIntent.putExtra("result","OK");
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            }
        });
        showSetting();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                if (type != 0) {
                    hideSetting();
                }
                else {
                    returnIntent = new Intent();
                    returnIntent.putExtra("result","OK");
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            }
        };
        handler.postDelayed(runnable, 3000);
    }

    //--ASYNS
    private class Connection1 extends AsyncTask<String, Void, String> {
        /**
         * Sends the SMS verification request and, when the server answers OK, makes temp_user the
         * current user and stores it. It returns a status string that onPostExecute maps to the
         * next step: true, error, hata, catch or false.
         */
        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String Content = "false";
            try {
                // Reachability check used by every task here: the body of APP.online, with its
                // lines joined without separators, must equal ONLINE exactly, or nothing is
                // posted.
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                is = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                urlConnection.disconnect();
                if (!result.contentEquals("ONLINE")) {
                    Content = "false";
                }
                else {
                    new XMLParser();
                    // XMLParser.isOnline is a second gate; when it returns false the result is
                    // hata.
                    if (XMLParser.isOnline()) {
                        List<NameValuePair> param = new ArrayList<NameValuePair>();
                        // param1 is the part3 value from the account response, and param2 is the
                        // code the user typed, which has already matched part4.
                        param.add(new BasicNameValuePair("param1", APP.base64Encode(loginPart3)));
                        param.add(new BasicNameValuePair("param2", APP.base64Encode(sms_code)));
                        param.add(new BasicNameValuePair("param3", APP.base64Encode(s_tel)));
                        param.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                        param.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
                        // Unlike the other requests here, this response is base64-decoded as a
                        // whole and parsed as JSON with part1 and part2 keys.
                        String data = APP.base64Decode(APP.post2(param, APP.path + "/account_panel/send_sms_verification_request.php"));
                        if (data == null || data.contentEquals("")) {
                            Content = "hata";
                        }
                        else {
                            JSONObject jObject = null;
                            jObject = new JSONObject(data);
                            smsPart1 = jObject.getString("part1");
                            smsPart2 = jObject.getString("part2");
                            // On OK, APP.main_user becomes temp_user, is serialized with Gson, put
                            // under the key USER and committed; APP.welcome is set to no.
                            if (smsPart1.contentEquals("OK")) {
                                APP.welcome = "no";
                                APP.main_user = temp_user;
                                Gson gson = new Gson();
                                String json = gson.toJson(APP.main_user);
                                APP.e.putString("USER", json);
                                APP.e.commit();
                                Content = "true";
                            }
                            else if (smsPart1.contentEquals("FAIL")) Content =  "error";
                            else Content =  "false";
                        }
                    }
                    else Content = "hata";
                }
            } catch (Exception e) {
                // Any exception, including network failures and a response that is not valid JSON,
                // ends as catch.
                Content = "catch";
            }
            return Content;
        }
        /**
         * Success sets RESULT_OK and finishes; a FAIL status shows smsPart2 as a warning, and
         * every other result shows the retry message as an error.
         */
        @Override
        protected void onPostExecute(String Content) {
            if (pd != null) pd.dismiss();
            if (Content.contentEquals("true")) {
                returnIntent = new Intent();
                returnIntent.putExtra("result","OK");
                setResult(RESULT_OK,returnIntent);
                finish();
            }
            else if (Content.contentEquals("error")) {
                net_error(2,smsPart2);
            }
            else if (Content.contentEquals("catch")) {
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }
            else {
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
    /**
     * Creates the account from the fields on all three pages plus device and location details, and
     * on success opens the SMS code dialog. It returns true, error, hata, catch or false for
     * onPostExecute.
     */
    private class DeleteData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String Content = "";
            // Location stays 0.0 and city and town stay empty when no fix is available or
            // geocoding fails; the request is still sent with these defaults.
            double longitude = 0.0;
            double latittude = 0.0;
            String city = "";
            String town = "";
            String device = "";
            String temp_system_version = "";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                is = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                urlConnection.disconnect();
                if (!result.contentEquals("ONLINE")) {
                    Content = "false";
                }
                else {
                    XMLParser parser = new XMLParser();
                    if (XMLParser.isOnline()) {

                        // Device name and OS version are read in their own try blocks, so a
                        // failure there leaves them empty without stopping the request.
                        try {
                            device = Build.MANUFACTURER + " "  + Build.MODEL;
                        }
                        catch (Exception e) {}
                        try {
                            temp_system_version = Build.VERSION.RELEASE;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Coordinates are read only when GPSTracker reports that a location can be
                        // obtained.
                        GPSTracker gps = new GPSTracker(m_activity);
                        if (gps.canGetLocation()) {
                            latittude = gps.getLatitude();
                            longitude = gps.getLongitude();
                            //--TOWN&CITY
                            Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());
                            List<Address> addresses;
                            try {
                                // Asks for at most one address; its admin area becomes city and
                                // its sub-admin area town. A geocoder IOException is caught here
                                // so the account request still goes out.
                                addresses = geocoder.getFromLocation(latittude, longitude, 1);
                                if (addresses.size() > 0) {
                                    city = addresses.get(0).getAdminArea();
                                    town = addresses.get(0).getSubAdminArea();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        List<NameValuePair> param = new ArrayList<NameValuePair>();
                        // All values are base64-encoded; param6 carries the s_city field, while
                        // the geocoded city goes in param12.
                        param.add(new BasicNameValuePair("param1", APP.base64Encode(s_name)));
                        param.add(new BasicNameValuePair("param2", APP.base64Encode(s_surname)));
                        param.add(new BasicNameValuePair("param3", APP.base64Encode(s_mail)));
                        param.add(new BasicNameValuePair("param4", APP.base64Encode(s_pass)));
                        param.add(new BasicNameValuePair("param5", APP.base64Encode(s_tel)));
                        param.add(new BasicNameValuePair("param6", APP.base64Encode(s_city)));
                        param.add(new BasicNameValuePair("param7", APP.base64Encode(s_gender)));
                        param.add(new BasicNameValuePair("param8", APP.base64Encode(APP.device_id)));
                        param.add(new BasicNameValuePair("param9", APP.base64Encode("A")));
                        param.add(new BasicNameValuePair("param10", APP.base64Encode("" + latittude)));
                        param.add(new BasicNameValuePair("param11", APP.base64Encode("" + longitude)));
                        param.add(new BasicNameValuePair("param12", APP.base64Encode(city)));
                        param.add(new BasicNameValuePair("param13", APP.base64Encode(town)));
                        param.add(new BasicNameValuePair("param14", APP.base64Encode(APP.android_id)));
                        param.add(new BasicNameValuePair("param15", APP.base64Encode(device)));
                        param.add(new BasicNameValuePair("param17", APP.base64Encode(temp_system_version)));
                        param.add(new BasicNameValuePair("param18", APP.base64Encode(APP.android_id)));
                        // When StartMain.version is null, Content is sent instead, and it is still
                        // the empty string at this point.
                        param.add(new BasicNameValuePair("param19", APP.base64Encode(StartMain.version != null ? StartMain.version : Content)));
                        // param20 is the code shown in tv_code and param21 the code of the entry
                        // at selecting_country; both come from results, from that entry or an
                        // earlier one shown there.
                        param.add(new BasicNameValuePair("param20", APP.base64Encode(tv_code.getText().toString())));
                        param.add(new BasicNameValuePair("param21", APP.base64Encode(results.get(selecting_country).getCode())));
                        param.add(new BasicNameValuePair("param22", APP.base64Encode(APP.language_id)));
                        // This response is XML and is not decoded as a whole; null or fail gives
                        // hata.
                        String data = APP.post2(param, APP.path + "/account_panel/send_new_account_request.php");
                        if (data == null || data.contentEquals("fail")) {
                            Content = "hata";
                        }
                        else {
                            // Text up to and including the first > is dropped before parsing; each
                            // row's part1 to part4 are base64-decoded, and the last row's values
                            // win.
                            org.w3c.dom.Document doc = parser.getDomElement(data.substring(data.indexOf(">") + 1));
                            NodeList nl = null;
                            if (doc != null) nl = doc.getElementsByTagName("row");
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                loginPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                loginPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                                loginPart3 = APP.base64Decode(parser.getValue(e, "part3"));
                                loginPart4 = APP.base64Decode(parser.getValue(e, "part4"));
                            }
                            // part1 OK builds temp_user with part3 as its first argument; the user
                            // is stored only later, after the SMS step.
                            if (loginPart1.contentEquals("OK")) {
                                temp_user = new USER(loginPart3,s_name,s_surname,s_mail, "",s_tel,s_city,"",s_pass);
                                Content = "true";
                            }
                            else Content = "error";
                        }
                    }
                    else Content = "hata";
                }
            } catch (Exception e) {
                // Any exception, including a response with no row elements, ends as catch.
                Content = "catch";
            }
            return Content;
        }
        @Override
        protected void onPostExecute(String Content) {
            if (pd != null) pd.dismiss();
            if (Content.contentEquals("true")) {
                final MySmsVerificationDialog alert = new MySmsVerificationDialog(m_activity,"90000");
                alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        sms_code = alert.return_code;
                        if (!sms_code.contentEquals("")) {
                            if (sms_code.contentEquals(loginPart4)) {
                                pd.show();
                                new Connection1().execute();
                            }
                            else {
                                APP.show_status(m_activity,2,m_activity.getString(R.string.s_entered_verification_code_is_wrong));
                            }
                        }
                    }
                });
                alert.show();
            }
            else if (Content.contentEquals("error")) {
                net_error(2,loginPart2);
            }
            else if (Content.contentEquals("catch")) {
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }
            else {
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
    /**
     * Fetches the country list for page 2 and returns true once the response is parsed, even when
     * it holds no countries; onPostExecute also needs a non-empty list before it opens the page.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String Content = "false";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                is = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                urlConnection.disconnect();
                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    // param1 is the current user's id, or 0 when APP.main_user is null.
                    param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    param.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
                    param.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
                    String data = APP.post2(param, APP.path + "/account_panel/get_country_data_list.php");
                    if (data == null || data.contentEquals("fail")) Content = "false";
                    else {
                        org.w3c.dom.Document doc = parser.getDomElement(data.substring(data.indexOf(">") + 1));
                        results = new ArrayList<>();
                        // Only the last row's part1 is kept; its decoded text is split on [##]
                        // into one string per country.
                        String[] owner = new String[0];
                        NodeList nl = null;
                        if (doc != null) nl = doc.getElementsByTagName("row");
                        for(int i = 0; i < nl.getLength(); i++){
                            Element e = (Element) nl.item(i);
                            owner = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                        }
                        // An empty first element means the server sent no countries, so results
                        // stays empty and onPostExecute shows the retry message.
                        if (!owner[0].contentEquals("")) {
                            for (int i = 0;i < owner.length; i++) {
                                // Each country string is split on [#] into up to four fields, and
                                // missing trailing fields become empty strings; a string with two
                                // fields gives those two values plus two empty strings.
                                String[] temp = owner[i].split("\\[#\\]");
                                CountryItem country = new CountryItem(temp.length > 0 ? temp[0] : "",temp.length > 1 ? temp[1] : "",temp.length > 2 ? temp[2] : "",temp.length > 3 ? temp[3] : "");
                                results.add(country);
                            }
                        }
                        Content = "true";
                    }

                }
                else Content = "false";
            } catch (Exception e) {
                // Every failure here, including a failed reachability check, ends as false, so
                // onPostExecute shows one retry message for all of them.
                Content = "false";
            }
            return Content;
        }
        @Override
        protected void onPostExecute(String Content) {
            if (pd != null) pd.dismiss();
            if (Content.contentEquals("true") && !results.isEmpty()) {
                tv_code.setText(results.get(selecting_country).getCode());
                img_flag.setImageURI(results.get(selecting_country).getFlag());
                hideKeyboard(et_temp);
                mJazzy.setCurrentItem(2);
            }
            else {
                APP.show_status(m_activity,1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
    /**
     * Fetches the user agreement text for the contract link on page 2 and shows it in a webview
     * dialog.
     */
    private class Connection4 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String Content = "false";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                is = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                urlConnection.disconnect();
                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    // param1 is the current user's id, or 0 when no user is set; param2 is
                    // APP.android_id.
                    param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    param.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    param.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                    String data = APP.post2(param, APP.path + "/account_panel/get_user_agreement_contract.php");
                    if (data == null || data.contentEquals("fail")) Content = "hata";
                    else {
                        // contPart1 keeps the decoded part1 of the last row; an empty value gives
                        // hata.
                        org.w3c.dom.Document doc = parser.getDomElement(data.substring(data.indexOf(">") + 1));
                        NodeList nl = null;
                        if (doc != null) nl = doc.getElementsByTagName("row");
                        for(int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            contPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                        }
                        if (contPart1.contentEquals("")) Content = "hata";
                        else Content = "true";
                    }
                    
                }
                else Content = "bos";
            } catch (Exception e) {
                Content = "false";
            }
            return Content;
        }
        @Override
        protected void onPostExecute(String Content) {
            if (pd != null) pd.dismiss();
            if (Content.contentEquals("true")) {
                new MyWebviewDialog(m_activity,getString(R.string.s_contract),contPart1).show();
            }
            else {
                net_error(1, getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

}
