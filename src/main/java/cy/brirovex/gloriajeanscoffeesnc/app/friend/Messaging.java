/*
 * Chat screen between the signed-in user and one receiver, both read from the launching Intent,
 * which loads, sends and deletes messages and shows the receiver's status line. Each network step
 * is an AsyncTask that first GETs APP.online and goes on only if the body is exactly "ONLINE". It
 * then posts Base64-encoded params to a friendship_services script and parses the "row" elements
 * of the XML reply. Reply data passes to the UI thread through shared fields (results, part1,
 * part2, status, sendPart1/2, deletePart1/2) that onPostExecute reads. onResume runs the full load
 * (Connection), which starts a 3-second status poll (Connection6) that lasts while the static
 * visible flag is true. A send (Connection2), a delete (Connection4) or a push through update()
 * each end by reloading the list with Connection3.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MessageItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Messaging extends Activity
{
	/**
	 * Title, receiver and user_id come from the Intent extras in onCreate; receiver and user_id go
	 * into every request.
	 */
	String baslik = "", receiver = "", user_id = "";
	private ListView list;
	private EditText et_message;
	private String user_image;
	private ShapedImageView img;
	private TransparentProgressDialog pd;
	/**
	 * Flat list the adapter renders, replaced as a whole by Connection or Connection3, with
	 * date-separator items mixed in among messages.
	 */
	public ArrayList<MessageItem> results;
	Activity m_activity;
	MyTextView tv_baslik;
	LinearLayout top_left;
	public lazy adapter;
	String message;
	/**
	 * Records from the last "row" of a chat reply, split on "[##]"; each record is later split on
	 * "[#]" into its fields.
	 */
	public String[] part1;
	public String part2;
	private ImageView img_send;
	/**
	 * Reply fields of the delete request; deletePart1 is "OK" on success, otherwise it is shown as
	 * the warning text.
	 */
	public String deletePart1, deletePart2;
	private String selected_row_id;
	/**
	 * Static, so it is shared by every instance; onResume sets it and onPause clears it, and the
	 * status poll stops at its next check once it is false.
	 */
	public static boolean visible;
	private TextView tv_status_baslik, tv_status_message;
	LinearLayout lay_status, lay_compose;
	ImageView img_status;
	boolean show_status = false;
	/**
	 * Reply fields of the send request; sendPart1 decides success and sendPart2 is shown as the
	 * warning text when it is not "OK".
	 */
	public String sendPart1 = null, sendPart2;
	MyTextView tv_online;
	/**
	 * Status text read back by Connection6 (and written by Connection7) before Connection6 puts it
	 * on tv_online.
	 */
	public String status = "";
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing visible before anything else makes the pending Connection6 callback skip its
		// next poll, which ends the status loop.
		visible = false;
		// Posts set_chat_status.php with the user and language; this task has no onPostExecute, so
		// its result is not shown.
		new Connection7().execute("");
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Must be true before Connection finishes, since its onPostExecute only schedules the
		// status poll when visible is set.
		visible = true;
		// lay_status is null on no pass through onResume, as onCreate assigns it first; the null
		// check is only defensive. Any banner left open is hidden without animation.
		if (lay_status != null)
		{
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
		// Rebuilt on each resume so the static update() posts to a handler bound to this live
		// activity; each message plays a sound and reloads the list.
		myHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// A new MediaPlayer per message, released in its own completion callback.
				MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.pop);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer p)
					{
						p.release();
					}
				});
				mp.start();
				new Connection3().execute("");
			}
		};
		// The dialog is dismissed in Connection's onPostExecute on both success and failure.
		pd.show();
		new Connection().execute("");
	}
	/**
	 * Hides the soft keyboard using the given field's window token.
	 */
	private void hideKeyboard(EditText editText)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_activity = this;
		// getExtras() is read without a null check, so the Intent must carry title, receiver and
		// user_id.
		baslik = getIntent().getExtras().getString("title");
		receiver = getIntent().getExtras().getString("receiver");
		user_id = getIntent().getExtras().getString("user_id");
		// user_image stays null when the "image" extra is absent and is passed to DisplayImage as
		// is.
		if (getIntent().hasExtra("image"))
			user_image = getIntent().getExtras().getString("image");
		// Publishes the open chat's receiver in Main.selected_chat_id.
		Main.selected_chat_id = receiver;
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_messaging);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.z_custom_action_bar_layout);
		View actionView = getActionBar().getCustomView();
		tv_online = (MyTextView) actionView.findViewById(R.id.tv_online);
		lay_compose = (LinearLayout) findViewById(R.id.lay_compose);
		top_left = (LinearLayout) actionView.findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		tv_baslik = (MyTextView) actionView.findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);
		img = (ShapedImageView) findViewById(R.id.img);

		Main.imageLoadeCircler.DisplayImage(user_image, img);

		list = (ListView) findViewById(R.id.list);
		View view = findViewById(R.id.empty_list_view);
		// The empty view is shown while the adapter has no items, or before any adapter is set.
		list.setEmptyView(view);
		et_message = (EditText) findViewById(R.id.et_message);
		et_message.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Whitespace-only text counts as empty: "   " trims to length 0, so the send icon
				// is disabled and dimmed to 0.3 alpha.
				if (s.toString().trim().length() == 0)
				{
					img_send.setEnabled(false);
					img_send.setAlpha(0.3f);
				}
				else
				{
					img_send.setEnabled(true);
					img_send.setAlpha(1f);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void afterTextChanged(Editable s)
			{}
		});
		// Assigned after the TextWatcher is added; the watcher only reads img_send on a text
		// change, which happens after onCreate.
		img_send = (ImageView) findViewById(R.id.img_send);
		img_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The trimmed text is kept in the message field, which Connection2 reads on its
				// background thread.
				message = et_message.getText().toString().trim();
				if (message.trim().length() > 0)
				{
					// The compose area is disabled and dimmed until Connection2's onPostExecute
					// enables it again, whatever the result.
					lay_compose.setEnabled(false);
					lay_compose.setAlpha(0.5f);
					new Connection2().execute("");
				}
			}
		});
		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		// Tapping the status banner hides it at once, without waiting for the 3-second timer.
		lay_status.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				hideSetting();
			}
		});
		img_status = (ImageView) findViewById(R.id.img_status);
	}
	/**
	 * Slides the status banner out only when show_status says it is shown; it clears the flag and
	 * sets GONE when the animation ends.
	 */
	protected void hideSetting()
	{
		if (show_status)
		{
			Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			bottomDown.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation a)
				{
					// Clicks are off while the animation runs, so a tap cannot start a second hide
					// on top of this one.
					lay_status.setEnabled(false);

					lay_status.setClickable(false);
				}
				@Override
				public void onAnimationRepeat(final Animation a)
				{
				}
				@Override
				public void onAnimationEnd(final Animation a)
				{
					show_status = false;
					lay_status.setVisibility(View.GONE);

					lay_status.setEnabled(true);

					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(bottomDown);
		}
	}
	/**
	 * Slides the banner in; it is made visible and show_status set at animation start, so a hide
	 * called during the slide still acts.
	 */
	protected void showSetting()
	{
		Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		bottomUp.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation a)
			{
				// Visibility must be set at start, or the animation would run on a GONE view and
				// show nothing.
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;

				lay_status.setClickable(false);

				lay_status.setEnabled(false);
			}
			@Override
			public void onAnimationRepeat(final Animation a)
			{
			}
			@Override
			public void onAnimationEnd(final Animation a)
			{

				lay_status.setEnabled(true);

				lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(bottomUp);
	}
	/**
	 * aint 0 gives the success style, 1 the error style and any other value the warning style. The
	 * message text is shown in the banner, which hides itself after 3000 ms.
	 */
	public void net_error(int aint, String message)
	{
		if (aint == 0)
		{
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}
		else if (aint == 1)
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
		// Delayed hide; if the banner was already closed by a tap, hideSetting does nothing
		// because show_status is false.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				hideSetting();
			}
		}, 3000);
	}
	/**
	 * Parses "yyyy-MM-dd" and returns the localized "today" or "yesterday" string, or the input
	 * unchanged for other days. Year and day-of-year are compared together so that the same day
	 * number in another year does not match.
	 */
	public String formatToYesterdayOrToday(String date) throws ParseException
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date datet = dateFormat.parse(date);
		Calendar c = Calendar.getInstance();
		c.setTime(datet);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		// Subtracting one DATE rolls across month and year bounds, so on the first day of a year
		// "yesterday" is the last day of the previous year.
		yesterday.add(Calendar.DATE, -1);
		if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
			return getResources().getString(R.string.s_bugun);
		else if (c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
			return getResources().getString(R.string.s_dun);
		else
			return date;
	}
	/****************** HANDLER ******************/
	static Handler myHandler;
	/**
	 * Static entry point for code outside this activity; it posts message 1 to the handler set in
	 * onResume.
	 */
	public static void update()
	{
		myHandler.sendEmptyMessage(1);
	}
	/****************** HANDLER ******************/
	private class Connection3 extends AsyncTask<String, Void, String>
	{
		/**
		 * Built on the background thread and handed to results only in onPostExecute, so the
		 * adapter never sees a half-filled list.
		 */
		private ArrayList<MessageItem> fetched;
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Reachability check: readLine drops line breaks, so a body of "ONLINE" followed
				// by a newline still matches exactly.
				URL myFileUrl = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				String answer = "";
				while ((line = reader.readLine()) != null)
					answer += line;
				// Any other body, a null or "fail" reply, or an exception all give "false", which
				// shows the retry error.
				if (answer.contentEquals("ONLINE"))
				{
					XMLParser xml = new XMLParser();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Same request as Connection: user, receiver, the constant "A" and the
					// language, each Base64-encoded.
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(user_id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(receiver)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					answer = APP.post2(nameValuePairs, APP.path + "/friendship_services/get_chat_messages.php");
					if ((answer != null) && (!answer.contentEquals("fail")))
					{
						// Drops everything up to and including the first '>', for example a
						// leading XML declaration; with no '>' indexOf gives -1, so substring(0)
						// keeps the whole reply.
						answer = answer.substring(answer.indexOf(">") + 1);
						Document doc = xml.getDomElement(answer);
						fetched = new ArrayList<MessageItem>();
						NodeList nl = null;
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						// Only the last row's part1 and part2 survive this loop.
						for (int i = 0; i < nl.getLength(); i++)
						{
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(xml.getValue(e, "part1")).split("\\[##\\]");
							part2 = APP.base64Decode(xml.getValue(e, "part2"));
						}
						// An empty first record means no messages, so fetched stays empty and the
						// list shows its empty view.
						if (!part1[0].contentEquals(""))
							for (int i = 0; i < part1.length; i++)
							{
								// Fields by index: 0 goes first to MessageItem, 1 is the
								// "yyyy-MM-dd HH:mm:ss" timestamp, 2 is the message text
								// Base64-encoded twice, 3 goes last.
								String[] parts = part1[i].split("\\[#\\]");
								// The first message always gets a separator; it is built with "0"
								// first and the timestamp as its third argument, which getView
								// splits into day and time.
								if (i == 0)
								{
									MessageItem mi = new MessageItem("0", "", parts.length > 1 ? parts[1] : "", "");
									fetched.add(mi);
									mi = new MessageItem(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "",
											APP.base64Decode(APP.base64Decode(parts.length > 2 ? parts[2] : "")), parts.length > 3 ? parts[3] : "");
									fetched.add(mi);
								}
								else
								{
									// a date separator precedes each message whose day differs from the previous one
									String[] oldDateParts = part1[i - 1].split("\\[#\\]")[1].split(" ");
									String[] newDateParts = parts[1].split(" ");
									// Only the day part before the space is compared, so records
									// at "D 09:00:00" and "D 23:59:00" share one separator.
									if (!oldDateParts[0].contentEquals(newDateParts[0]))
									{
										MessageItem mi = new MessageItem("0", "", parts.length > 1 ? parts[1] : "", "");
										fetched.add(mi);
									}
									// The text field is decoded twice, matching the double
									// encoding Connection2 uses when sending.
									MessageItem mi = new MessageItem(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "", APP.base64Decode(
											APP.base64Decode(parts.length > 2 ? parts[2] : "")), parts.length > 3 ? parts[3] : "");
									fetched.add(mi);
								}
							}
						return "true";
					}
					else
						return "false";
				}
				else
					return "false";
			}
			catch (Exception ex)
			{
				return "false";
			}
		}
		@Override
		protected void onPostExecute(String result)
		{
			// Dismissing here covers the dialog shown by onResume and the delete path, where
			// Connection4 leaves it for this task.
			if (pd != null)
				pd.dismiss();
			if (result.contentEquals("true"))
			{
				results = fetched;
				// The adapter is created only once and reused, unlike Connection, which always
				// builds a new one.
				if (adapter == null)
				{
					adapter = new lazy();
					list.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}
			else
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
	/**
	 * Deletes the message whose id is in selected_row_id and reloads the chat with Connection3
	 * when the server answers "OK".
	 */
	private class Connection4 extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				URL myFileUrl = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				String answer = "";
				while ((line = reader.readLine()) != null)
					answer += line;
				if (answer.contentEquals("ONLINE"))
				{
					XMLParser xml = new XMLParser();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(user_id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(receiver)));
					// selected_row_id is set from the long-pressed item just before this task
					// starts.
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(selected_row_id)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
					answer = APP.post2(nameValuePairs, APP.path + "/friendship_services/remove_chat_messages.php");
					// Cleared before parsing, so a stale value from an earlier delete cannot be
					// read as this reply.
					deletePart1 = null;
					if ((answer != null) && (!answer.contentEquals("fail")))
					{
						answer = answer.substring(answer.indexOf(">") + 1);
						Document doc = xml.getDomElement(answer);
						if (doc != null)
						{
							NodeList nl = doc.getElementsByTagName("row");
							if (nl != null)
								for (int i = 0; i < nl.getLength(); i++)
								{
									Element e = (Element) nl.item(i);
									deletePart1 = APP.base64Decode(xml.getValue(e, "part1"));
									deletePart2 = APP.base64Decode(xml.getValue(e, "part2"));
								}
						}
						// deletePart1 is cleared before parsing, so a row-less reply counts as an
						// error.
						if (deletePart1 != null)
						{
							// "error" means the server answered but refused; its part1 text then
							// becomes the warning banner message.
							if (deletePart1.contentEquals("OK"))
							{
								return "true";
							}
							else
								return "error";
						}
						else
							return "error";
					}
					else
						return "false";
				}
				else
					return "false";
			}
			catch (Exception ex)
			{
				return "false";
			}
		}
		@Override
		protected void onPostExecute(String result)
		{
			// "true" leads to a reload, "error" to a warning (code 2) with the server text, and
			// anything else to the retry error (code 1).
			if (result.contentEquals("true"))
			{
				// The progress dialog, if showing, is dismissed by Connection3 once the reload
				// ends.
				new Connection3().execute("");
			}
			else if (result.contentEquals("error"))
			{
				if (pd != null)
					pd.dismiss();
				net_error(2, deletePart1);
			}
			else
			{
				if (pd != null)
					pd.dismiss();
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
	/**
	 * Sends the typed message, then clears the field and reloads the list on success.
	 */
	private class Connection2 extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				URL myFileUrl = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				String answer = "";
				while ((line = reader.readLine()) != null)
					answer += line;
				if (answer.contentEquals("ONLINE"))
				{
					XMLParser xml = new XMLParser();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(user_id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(receiver)));
					// The message is Base64-encoded twice here, unlike the other params;
					// Connection and Connection3 decode it twice on the way back.
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.base64Encode(message))));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
					answer = APP.post2(nameValuePairs, APP.path + "/friendship_services/send_chat_message.php");
					// Reset per send so a previous "OK" cannot make a reply with no rows look
					// successful.
					sendPart1 = null;
					if ((answer != null) && (!answer.contentEquals("fail")))
					{
						answer = answer.substring(answer.indexOf(">") + 1);
						Document doc = xml.getDomElement(answer);
						if (doc != null)
						{
							NodeList nl = doc.getElementsByTagName("row");
							if (nl != null)
								for (int i = 0; i < nl.getLength(); i++)
								{
									Element e = (Element) nl.item(i);
									sendPart1 = APP.base64Decode(xml.getValue(e, "part1"));
									sendPart2 = APP.base64Decode(xml.getValue(e, "part2"));
								}
						}
						if (sendPart1 != null)
						{
							if (sendPart1.contentEquals("OK"))
							{
								return "true";
							}
							else
								return "error";
						}
						else
							return "error";
					}
					else
						return "false";
				}
				else
					return "false";
			}
			catch (Exception ex)
			{
				return "false";
			}
		}
		@Override
		protected void onPostExecute(String result)
		{
			// Re-enabled first so the user can type again whatever the result.
			lay_compose.setEnabled(true);
			lay_compose.setAlpha(1f);
			// The send sound plays on every result, failures included; the player releases itself
			// when done.
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.right);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer p)
				{
					p.release();
				}
			});
			mp.start();
			if (result.contentEquals("true"))
			{
				// Clearing the field fires the TextWatcher, which disables and dims the send icon
				// again.
				et_message.setText("");
				new Connection3().execute("");
			}
			else if (result.contentEquals("error"))
			{
				if (pd != null)
					pd.dismiss();
				// The server's part2 text is shown as a warning (code 2); it may be null if the
				// reply had no rows.
				net_error(2, sendPart2);
			}
			else
			{
				if (pd != null)
					pd.dismiss();
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
	/**
	 * Renders results into three layouts chosen by MessageItem type: "1" left bubble, "2" right
	 * bubble and any other value the date row.
	 */
	public class lazy extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		public lazy()
		{
			inflater = LayoutInflater.from(m_activity);
		}
		@Override
		public int getCount()
		{
			// results must be set before this adapter is attached, which both load tasks do before
			// setAdapter.
			return results.size();
		}
		@Override
		public MessageItem getItem(int position)
		{
			return results.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new view is inflated for each call; convertView is not used.
			final MessageItem mi = results.get(position);
			LayoutInflater li = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vi;
			if (mi.getType().contentEquals("1"))
			{
				vi = li.inflate(R.layout._c_item_call_center_left, null);
			}
			else if (mi.getType().contentEquals("2"))
			{
				vi = li.inflate(R.layout._c_item_call_center_right, null);
			}
			else
			{
				vi = li.inflate(R.layout._c_item_call_center_date, null);
			}
			final LinearLayout lay = (LinearLayout) vi.findViewById(R.id.lay);
			TextView date = (TextView) vi.findViewById(R.id.date);
			final TextView text = (TextView) vi.findViewById(R.id.text);
			// Type "0" rows are the date separators built by the load tasks; their text holds the
			// full timestamp.
			if (mi.getType().contentEquals("0"))
			{
				// For "D 14:05:30" the day is "D" and the time is cut to "14:05" from its first
				// two colon-separated parts.
				String[] parts = mi.getText().split(" ");
				String[] parts2 = parts[1].split(":");
				String result = parts2[0] + ":" + parts2[1];
				Date datett = null;
				try
				{
					// Today and yesterday show the localized word plus the time; other days are
					// reformatted as "dd MMM yyyy" plus the time.
					if (formatToYesterdayOrToday(parts[0]).contentEquals(
							getResources().getString(R.string.s_bugun)))
						text.setText(getResources().getString(R.string.s_bugun) + " " + result);
					else if (formatToYesterdayOrToday(parts[0]).contentEquals(
							getResources().getString(R.string.s_dun)))
						text.setText(getResources().getString(R.string.s_dun) + " " + result);
					else
					{
						SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
						try
						{
							datett = s.parse(parts[0]);
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
						// The month name in "MMM" follows the device's default locale.
						SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
						String date2 = format.format(datett);
						text.setText(date2 + " " + result);
					}
				}
				catch (Resources.NotFoundException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Message rows read the time from getDate: "14:05:30" has length 8, so
				// substring(0, 5) gives "14:05".
				String[] parts = mi.getDate().split(" ");
				// A time of exactly midnight hides the time label instead of showing "00:00".
				if (parts[1].contentEquals("00:00:00"))
					date.setVisibility(View.GONE);
				else
					date.setText(parts[1].substring(0, parts[1].length() - 3));
				text.setText(mi.getText());
				// A long press opens a two-item popup anchored to the bubble: copy first, delete
				// second.
				text.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						final List<String> items = new ArrayList<String>();
						items.add(getString(R.string.s_action_kopyala));
						items.add(getString(R.string.s_action_sil));
						final ListPopupWindow popup = new ListPopupWindow(m_activity);
						popup.setAnchorView(lay);
						popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
						popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
							{
								// The popup order fixes the meaning: position 0 copies the shown
								// text to the clipboard, position 1 deletes the message.
								if (position == 0)
								{
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									android.content.ClipData clip = android.content.ClipData.newPlainText("GJCs", text.getText().toString());
									clipboard.setPrimaryClip(clip);
								}
								else if (position == 1)
								{
									// The id is stored in a field because Connection4 reads it on
									// its own thread, not from a parameter.
									selected_row_id = mi.getId();
									new Connection4().execute("");
								}
								popup.dismiss();
							}
						});
						ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(m_activity, R.layout.z_popup_list_item_back_black_text_white, items);
						popup.setAdapter(listAdapter);
						popup.show();
						return true;
					}
				});
			}
			// An empty listener still makes the row clickable, so taps are handled by the row and
			// do nothing.
			vi.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{}
			});
			return vi;
		}
	}
	/**
	 * Fired from onPause to report the user's chat status to set_chat_status.php; a returned part1
	 * is stored in status.
	 */
	private class Connection7 extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				URL myFileUrl = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				String answer = "";
				while ((line = reader.readLine()) != null)
					answer += line;
				if (answer.contentEquals("ONLINE"))
				{
					XMLParser xml = new XMLParser();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(user_id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
					// Only user, language and "A" are sent; the receiver is not part of this
					// request.
					answer = APP.post2(nameValuePairs, APP.path + "/friendship_services/set_chat_status.php");
					if ((answer != null) && (!answer.contentEquals("fail")))
					{
						answer = answer.substring(answer.indexOf(">") + 1);
						Document doc = xml.getDomElement(answer);
						if (doc != null)
						{
							NodeList nl = doc.getElementsByTagName("row");
							if (nl != null)
								for (int i = 0; i < nl.getLength(); i++)
								{
									Element e = (Element) nl.item(i);
									// With several rows only the last part1 is kept in status.
									status = APP.base64Decode(xml.getValue(e, "part1"));
								}
						}
						return "true";
					}
					else
						return "false";
				}
				else
					return "false";
			}
			catch (Exception ex)
			{
				return "false";
			}
		}
	}
	/**
	 * Polls the receiver's status and, while the screen is visible, reschedules itself every 3
	 * seconds after each success.
	 */
	private class Connection6 extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				URL myFileUrl = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				String answer = "";
				while ((line = reader.readLine()) != null)
					answer += line;
				if (answer.contentEquals("ONLINE"))
				{
					XMLParser xml = new XMLParser();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(receiver)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(user_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
					// Params are in a different order than the other requests: receiver first,
					// then user, language and "A".
					answer = APP.post2(nameValuePairs, APP.path + "/friendship_services/get_chat_status.php");
					if ((answer != null) && (!answer.contentEquals("fail")))
					{
						answer = answer.substring(answer.indexOf(">") + 1);
						Document doc = xml.getDomElement(answer);
						if (doc != null)
						{
							NodeList nl = doc.getElementsByTagName("row");
							if (nl != null)
								for (int i = 0; i < nl.getLength(); i++)
								{
									Element e = (Element) nl.item(i);
									// The text saved here is what onPostExecute puts on tv_online.
									status = APP.base64Decode(xml.getValue(e, "part1"));
								}
						}
						return "true";
					}
					else
						return "false";
				}
				else
					return "false";
			}
			catch (Exception ex)
			{
				return "false";
			}
		}
		@Override
		protected void onPostExecute(String result)
		{
			if (result.contentEquals("true"))
			{
				// A failed poll, or one that ends after onPause, schedules nothing, so the loop
				// stops until the next full load in onResume.
				if (visible)
				{
					tv_online.setText(status);
					// visible is checked again when the delay ends, since onPause may run within
					// those 3 seconds.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (visible)
								new Connection6().execute("");
						}
					}, 3000);
				}
			}
		}
	}
	/**
	 * Full load run from onResume: it fetches the chat like Connection3, also sets tv_online from
	 * part2 and starts the status poll.
	 */
	private class Connection extends AsyncTask<String, Void, String>
	{
		/**
		 * Kept apart from results until onPostExecute, as in Connection3.
		 */
		private ArrayList<MessageItem> fetched;
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				URL myFileUrl = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				String answer = "";
				while ((line = reader.readLine()) != null)
					answer += line;
				if (answer.contentEquals("ONLINE"))
				{
					XMLParser xml = new XMLParser();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(user_id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(receiver)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
					answer = APP.post2(nameValuePairs, APP.path + "/friendship_services/get_chat_messages.php");
					if ((answer != null) && (!answer.contentEquals("fail")))
					{
						answer = answer.substring(answer.indexOf(">") + 1);
						Document doc = xml.getDomElement(answer);
						fetched = new ArrayList<MessageItem>();
						NodeList nl = null;
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						for (int i = 0; i < nl.getLength(); i++)
						{
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(xml.getValue(e, "part1")).split("\\[##\\]");
							part2 = APP.base64Decode(xml.getValue(e, "part2"));
						}
						if (!part1[0].contentEquals(""))
							for (int i = 0; i < part1.length; i++)
							{
								String[] parts = part1[i].split("\\[#\\]");
								if (i == 0)
								{
									MessageItem mi = new MessageItem("0", "", parts.length > 1 ? parts[1] : "", "");
									fetched.add(mi);
									mi = new MessageItem(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "",
											APP.base64Decode(APP.base64Decode(parts.length > 2 ? parts[2] : "")), parts.length > 3 ? parts[3] : "");
									fetched.add(mi);
								}
								else
								{
									// a date separator precedes each message whose day differs from the previous one
									String[] oldDateParts = part1[i - 1].split("\\[#\\]")[1].split(" ");
									String[] newDateParts = parts[1].split(" ");
									if (!oldDateParts[0].contentEquals(newDateParts[0]))
									{
										MessageItem mi = new MessageItem("0", "", parts.length > 1 ? parts[1] : "", "");
										fetched.add(mi);
									}
									MessageItem mi = new MessageItem(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "", APP.base64Decode(
											APP.base64Decode(parts.length > 2 ? parts[2] : "")), parts.length > 3 ? parts[3] : "");
									fetched.add(mi);
								}
							}
						return "true";
					}
					else
						return "false";
				}
				else
					return "false";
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
				// part2 of the last row is shown as the receiver's status line right away, before
				// the first poll arrives.
				tv_online.setText(part2);
				results = fetched;
				// A new adapter is built on each resume, so the list is redrawn from the top.
				adapter = new lazy();
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// The status poll starts 3 seconds after a successful load, only if the screen is
				// still visible; a failed load starts no poll.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						if (visible)
							new Connection6().execute("");
					}
				}, 3000);
			}
			else
			{
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
}
