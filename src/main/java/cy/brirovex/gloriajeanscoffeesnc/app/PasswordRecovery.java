/*
 * Runs a screen where the user enters an email address and asks the server to start password
 * recovery for it. onCreate sizes eleven layout rows from the screen height and wires the
 * controls. A tap on tv_login, or Enter in the email field, validates the address into logEmail,
 * shows the progress dialog and starts the Connection task. In the background the task first
 * checks an online-status URL, then posts the base64-encoded email and parses the XML reply into
 * respPart1 and respPart2. onPostExecute reads those fields on the UI thread and either opens a
 * dialog that closes the screen when dismissed, or calls net_error to slide in a coloured status
 * panel.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MySendMessageDialog;

public class PasswordRecovery extends Activity
{
    MyTextView tv_baslik, tv_error;
    LinearLayout top_left, lay1,lay2,lay3,lay4,lay5,lay6,lay7,lay8, lay9, lay10, lay11;
    /**
     * Only height1 to height11 are assigned and used, each as the fixed height of the matching lay
     * row.
     */
    private int height, height1, height2, height3, height4, height5, height6, height7, height8, height9, height10, height11;

    EditText et_user;

    private TextView tv_status_baslik;
    private TextView tv_status_message;
    ImageView img_status;
    LinearLayout lay_status;
    private Animation shake;
    MyTextView tv_login;
    String logEmail;
    /**
     * show_status is true while the status panel is shown or sliding in; hideSetting runs its
     * slide-out only when it is true.
     */
    boolean checkMail = false, checkValid = false, show_status = false;
    /**
     * Written by Connection.doInBackground and read in onPostExecute; respPart2 is the text shown
     * to the user for both the success and the server-failure outcomes.
     */
    private String respPart1, respPart2;
    /**
     * Shown just before each Connection task starts and dismissed in onPostExecute, so it stays up
     * for the whole request.
     */
    private TransparentProgressDialog pd;

    /**
     * Kept so the anonymous listeners and the inner task can pass this activity as a Context.
     */
    private Activity m_activity;

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hides any status panel left over from before the activity was paused, and resets the
        // flag so a later hideSetting does not animate a panel that is already gone.
        if (lay_status != null)
        {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_activity = this;

        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The product is truncated to an int and then stored as a float, so the row heights are
        // taken from whole pixels: for a 1920-pixel-high display this gives 1824.
        float usable_height = (int) (size.y * 0.95F);

        // The eleven fractions add up to 1.0 of the usable height; with 1824 pixels, height1 is
        // 0.07 × 1824 = 127.68, which is cut to 127.
        height1 = (int) (0.07F * usable_height);
        height2 = (int) (0.1F * usable_height);
        height3 = (int) (0.07F * usable_height);
        height4 = (int) (0.05F * usable_height);
        height5 = (int) (0.14F * usable_height);
        height6 = (int) (0.14F * usable_height);
        height7 = (int) (0.14F * usable_height);
        height8 = (int) (0.1F * usable_height);
        height9 = (int) (0.1F * usable_height);
        height10 = (int) (0.07F * usable_height);
        height11 = (int) (usable_height * 0.02F);

        // Must come before the findViewById calls below, which look their views up in this layout.
        setContentView(R.layout.z_pass_recovery);

        lay1 = (LinearLayout) findViewById(R.id.lay1);
        lay2 = (LinearLayout) findViewById(R.id.lay2);
        lay3 = (LinearLayout) findViewById(R.id.lay3);
        lay4 = (LinearLayout) findViewById(R.id.lay4);
        lay5 = (LinearLayout) findViewById(R.id.lay5);
        lay6 = (LinearLayout) findViewById(R.id.lay6);
        lay7 = (LinearLayout) findViewById(R.id.lay7);
        lay8 = (LinearLayout) findViewById(R.id.lay8);
        lay9 = (LinearLayout) findViewById(R.id.lay9);
        lay10 = (LinearLayout) findViewById(R.id.lay10);
        lay11 = (LinearLayout) findViewById(R.id.lay11);

        // Each row's height from the layout is replaced by its computed pixel height, while its
        // width always fills the parent.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height1);
        lay1.setLayoutParams(layoutParams1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height2);
        lay2.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height3);
        lay3.setLayoutParams(layoutParams3);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4);
        lay4.setLayoutParams(layoutParams4);

        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height5);
        lay5.setLayoutParams(layoutParams5);

        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height6);
        lay6.setLayoutParams(layoutParams6);

        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height7);
        lay7.setLayoutParams(layoutParams7);

        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height8);
        lay8.setLayoutParams(layoutParams8);

        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height9);
        lay9.setLayoutParams(layoutParams9);

        LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height10);
        lay10.setLayoutParams(layoutParams10);

        LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height11);
        lay11.setLayoutParams(layoutParams11);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        tv_login = (MyTextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each submit resets both flags and rereads the field, so nothing is carried over
                // from an earlier attempt.
                checkMail = false;
                checkValid = false;
                hideKeyboard(et_user);

                logEmail = et_user.getText().toString();
                if(APP.isValidEmail(logEmail))
                {
                    pd.show();
                    // The string argument is not read by doInBackground, which takes the address
                    // from logEmail instead.
                    new Connection().execute("");
                }
                else
                    error(getResources().getString(R.string.s_gecerli_mail));
            }
        });

        // et_user
        et_user = (EditText) findViewById(R.id.et_user);
        // Repeats the tv_login submit logic for the keyboard's Enter key, except that it does not
        // hide the soft keyboard.
        et_user.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    checkMail = false;
                    checkValid = false;

                    logEmail = et_user.getText().toString();
                    if(APP.isValidEmail(logEmail))
                    {
                        //bekletici ekran ve status
                        pd.show();

                        // connection
                        new Connection().execute("");
                    }
                    else
                    {
                        error(getResources().getString(R.string.s_gecerli_mail));
                    }
                    // Returning true consumes Enter so the field does not handle it as well; every
                    // other key returns false and is handled normally.
                    return true;
                }
                return false;
            }
        });

        // Loaded once and reused for every validation error.
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        tv_error = (MyTextView) findViewById(R.id.tv_error);

        // status
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        img_status = (ImageView) findViewById(R.id.img_status);

    }

    /**
     * Shows the message in tv_error and starts the shake 150 ms later, on the main thread through
     * a Handler.
     */
    protected void error(String error_message)
    {
        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(error_message);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                tv_error.startAnimation(shake);
            }
        }, 150);
    }

    /**
     * Hides the soft keyboard for the window holding the given field; flag 0 means no special hide
     * conditions.
     */
    private void hideKeyboard(EditText etView)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etView.getWindowToken(), 0);
    }

    /**
     * Slides the status panel out only if it is currently shown. Clicks are disabled while the
     * animation runs; at its end the panel is set to GONE and made clickable again, ready for the
     * next showSetting.
     */
    protected void hideSetting()
    {
        if (show_status)
        {
            Animation slide_out = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            slide_out.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationEnd(Animation animation)
                {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);

                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationStart(Animation animation)
                {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }
            });
            lay_status.startAnimation(slide_out);
        }
    }

    /**
     * Makes the panel visible and sets show_status as soon as the slide-in starts. Clicks stay
     * disabled until the slide-in ends, so a tap during the animation cannot start hideSetting or
     * finish.
     */
    protected void showSetting()
    {
        Animation slide_in = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);

        slide_in.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }
        });
        lay_status.startAnimation(slide_in);
    }

    /**
     * status 0 means success, 1 means error and any other value means warning; each sets its own
     * icon, background colour and title before the panel slides in.
     */
    public void net_error(final int status, String text)
    {
        if(status == 0)
        {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        }
        else if(status == 1)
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

        // A tap on the panel, and the timer below, act the same way: after success the screen
        // closes, otherwise only the panel is hidden so the user can try again.
        lay_status.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(status != 0)
                    hideSetting();
                else
                    finish();
            }
        });
        tv_status_message.setText(text);

        showSetting();

        Handler handler = new Handler();
        // Three seconds later the panel closes itself. If the user has already tapped it,
        // show_status is false by then and hideSetting does nothing.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(status != 0)
                    hideSetting();
                else
                    finish();
            }
        }, 3000);
    }

    /**
     * Returns one of three strings to onPostExecute: "true" when the server answers OK, "error"
     * when it answers FAIL, and "false" for everything else, including any exception.
     */
    private class Connection extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // This default stays in place when the reply's part1 is neither OK nor FAIL, so that
            // case is handled like a connection failure.
            String resp = "false";
            HttpURLConnection conOnline = null;
            BufferedReader reader = null;
            try
            {
                boolean onlineResponse = false;

                String urlString = APP.online;
                URL urlOnline = new URL(urlString);

                conOnline = (HttpURLConnection) urlOnline.openConnection();

                // Read timeout 10 s, connect timeout 15 s; when either runs out an exception is
                // thrown, the catch below handles it, and the result is "false".
                conOnline.setReadTimeout(10000);
                conOnline.setConnectTimeout(15000);
                conOnline.setRequestMethod("GET");
                conOnline.setDoInput(true);

                conOnline.connect();

                InputStream inputStream = conOnline.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                String result = "";
                // readLine drops line breaks, so a body of "ONLINE" followed by a newline still
                // joins into exactly "ONLINE".
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }

                if (result != null)
                {
                    // The comparison is exact and case-sensitive; any other body skips the
                    // recovery request and leaves resp as "false".
                    if (result.contentEquals("ONLINE"))
                        onlineResponse = true;
                }

                if (onlineResponse)
                {
                    String respXML = "";
                    NodeList nl = null;

                    XMLParser parser = new XMLParser();
                    List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

                    // Every value is base64-encoded before posting; param2 is always the fixed
                    // value "A", and param3 carries the app's language id.
                    paramsList.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
                    paramsList.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
                    paramsList.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));

                    respXML = APP.post2(paramsList, APP.path + "/account_panel/password_recovery.php");

                    if (respXML == null || respXML.contentEquals("fail"))
                    {
                        resp = "false";
                    }
                    else
                    {
                        // Parsing starts after the first '>', which skips the first tag or
                        // declaration; if the reply contains no '>', indexOf returns -1 and the
                        // whole string is parsed.
                        Document doc = parser.getDomElement(respXML.substring(respXML.indexOf(">") + 1));

                        // If parsing yields no document, nl stays null and the loop below throws;
                        // the catch then sets resp to "false".
                        if (doc != null)
                        {
                            nl = doc.getElementsByTagName("row");
                        }

                        respPart1 = "";
                        respPart2 = "";
                        // Each row overwrites both parts, so with several rows only the values
                        // from the last one are kept; with no rows both stay empty and resp stays
                        // "false".
                        for (int i = 0; i < nl.getLength(); i++)
                        {
                            Element e = (Element) nl.item(i);

                            respPart1 = APP.base64Decode(parser.getValue(e, "part1"));

                            respPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                        }

                        if (respPart1.contentEquals("OK"))
                        {
                            resp = "true";
                        }
                        else if (respPart1.contentEquals("FAIL"))
                        {
                            resp = "error";
                        }
                    }
                }
                else
                {
                    resp = "false";
                }
            }
            catch (Exception e)
            {
                resp = "false";
            }
            finally
            {
                // Runs on success and on failure, closing the reader (and with it the stream) and
                // releasing the connection.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                if (conOnline != null)
                    conOnline.disconnect();
            }

            return resp;
        }

        /**
         * Runs on the UI thread after doInBackground; AsyncTask makes the background thread's
         * writes to respPart1 and respPart2 visible here.
         */
        @Override
        protected void onPostExecute(String resp)
        {
            if(pd != null)
                pd.dismiss();

            if (resp.contentEquals("true"))
            {
                // The dialog shows the server's respPart2 text with an OK-style button and an
                // empty cancel label.
                final MySendMessageDialog alert = new MySendMessageDialog(m_activity,
                        R.drawable.ic_pass_recovery, "", respPart2, getString(R.string.s_tamam), /*cancel*/"", true);

                // Any dismissal closes the screen, whether it comes from the positive button below
                // or from cancelling the dialog.
                alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                alert.setPositiveClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        alert.dismiss();
                    }
                });
                alert.setNegativeButtonVisibility(false);
                alert.show();
            }
            else if (resp.contentEquals("error"))
            {
                // A server FAIL is shown as a warning (status 2) using the server's own message in
                // respPart2.
                net_error(2, respPart2);
            }
            else
            {
                // Every other outcome, network or parse failure included, is shown as an error
                // (status 1) with a generic retry message.
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
