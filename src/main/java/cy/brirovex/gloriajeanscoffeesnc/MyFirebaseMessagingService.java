/*
 * Receives Firebase data messages, reads the payload from the "price" data field and splits it on
 * "[#]", and the first part picks the kind: chat, friend, gift, ALARM, or anything else for the
 * general list. Chat needs a USER stored as JSON under "USER" in "myPrefs". If that chat is
 * already open in Messaging, the screen is told to update; otherwise SendChatNotification
 * downloads the sender image on a background thread and then calls chatNotification on the main
 * thread, passing the payload through the "message" field. Every kind posts to channel
 * "my_channel_01", created on API 26 and up, with notification id 101, so each new notification
 * replaces the one shown before.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendRequests;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.Messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static String package_name = "cy.brirovex.gloriajeanscoffeesnc";

    Context m_context;

    private SharedPreferences myPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set only on the chat branch, before the download task starts; chatNotification reads its id
     * when the task finishes.
     */
    private USER main_user;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        m_context = getApplicationContext();

        Map<String, String> messages = message.getData();
        // If the message has no "price" key, title is null and showNotification throws on split.
        String title = messages.get("price");

        showNotification(title);
    }

    private void showNotification(String title) {
        // Expected form is kind[#]part[#]part; "gift[#]You got a coffee" gives ["gift", "You got a
        // coffee"]. Every branch but the last reads infos[1], so those kinds need at least one
        // "[#]".
        String[] infos = title.split("\\[#\\]");

        if (infos[0].contentEquals("chat")) {
            myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            myPrefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            prefsEditor = myPrefs.edit();
            Gson gson = new Gson();
            // With no stored user, main_user is null and the chat message is dropped without any
            // notification.
            String json2 = myPrefs.getString("USER", null);
            if (json2 != null) {
                main_user = gson.fromJson(json2, USER.class);
            } else {
                main_user = null;
            }

            if (main_user != null) {
                // The screen is refreshed only when Messaging is visible and its selected chat id
                // equals the decoded sender id in infos[1]; in every other case a notification is
                // posted.
                if (Messaging.visible && Main.selected_chat_id.contentEquals(base64Decode(infos[1]))) {
                    Messaging.update();
                } else {
                    // Passes the whole raw payload; the task splits it again for the image URL.
                    new SendChatNotification().execute(title);
                }
            }
        } else if (infos[0].contentEquals("friend")) {
            friendNotification(m_context, infos[1]);
        } else if (infos[0].contentEquals("gift")) {
            giftNotification(m_context, infos[1]);
        } else if (infos[0].contentEquals("ALARM")) {
            reminderNotification(m_context, infos[1]);
        } else {
            // Unknown kinds, including a payload with no "[#]", go here with the full unsplit
            // string as the text.
            generateNotification(m_context, title);
        }
    }

    /**
     * NO_WRAP keeps the output on one line, with no trailing newline.
     */
    public String base64Encode(String str) {
        byte[] byteArray = null;
        try {
            byteArray = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; "fail" is returned only if
     * UTF-8 decoding is unsupported.
     */
    public String base64Decode(String str) {
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        String text = "fail";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Runs the image download in doInBackground off the main thread, and builds the notification
     * in onPostExecute on the main thread.
     */
    public class SendChatNotification extends AsyncTask<String, Void, Bitmap> {

        private String chatMessage;

        @Override
        protected Bitmap doInBackground(String... params) {
            // chatNotification reads the message from the shared field rather than from an
            // argument, so onPostExecute sets that field from this task's copy before it runs.
            chatMessage = params[0];
            String[] infos = chatMessage.split("\\[#\\]");
            Bitmap icon;
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                // infos[3] holds the Base64 encoded image URL, so chat payloads need at least five
                // parts: kind, sender id, title, image URL and plain text.
                URL url = new URL(base64Decode(infos[3]));
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode. A malformed URL or an IO
                // failure also ends in the null return below, and the notification is then posted
                // without a large icon.
                icon = BitmapFactory.decodeStream(input);
                return icon;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            message = chatMessage;
            chatNotification(result);
        }
    }

    /**
     * Raw chat payload for chatNotification, written on the main thread just before that call.
     */
    String message;

    /**
     * Reads the sender id (infos[1]), title (infos[2]) and image URL (infos[3]) from Base64, and
     * uses the message text in infos[4] as it is, both as the short text and as the expanded big
     * text.
     */
    public void chatNotification(Bitmap icon) {
        String[] infos = message.split("\\[#\\]");

        Intent intent = new Intent(getApplicationContext(), Messaging.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("image", base64Decode(infos[3]));
        intent.putExtra("title", base64Decode(infos[2]));
        intent.putExtra("receiver", base64Decode(infos[1]));
        intent.putExtra("user_id", main_user.id);
        // Intents that differ only in extras match, so with request code 0 and FLAG_UPDATE_CURRENT
        // the same PendingIntent is reused with the latest extras; tapping opens the most recent
        // chat.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + MyFirebaseMessagingService.package_name + "/raw/not");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(base64Decode(infos[2]))
                .setContentText(infos[4])
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(sound).setStyle(new NotificationCompat.BigTextStyle().bigText(infos[4]));
        // Channels exist only from API 26. Creating an existing channel again keeps its original
        // sound and importance, so on those versions the channel's sound is used rather than the
        // builder's.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", importance);
            channel.setDescription(description);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(sound, audioAttributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyFirebaseMessagingService.this);

        // Id 101 is shared by every kind, so this replaces any notification this service is still
        // showing.
        notificationManager.notify(101, builder.build());
    }

    /**
     * Opens FriendRequests with the text as "message" and call_type "0"; CLEAR_TOP closes
     * activities above an existing FriendRequests in the task.
     */
    private static void friendNotification(Context m_context, String username) {
        Intent intent = new Intent(m_context, FriendRequests.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("message", username);
        intent.putExtra("call_type", "0");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_launcher);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + MyFirebaseMessagingService.package_name + "/raw/not");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "my_channel_01")
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(icon)
                .setContentTitle(m_context.getString(R.string.app_name))
                .setContentText(username)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(username));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = m_context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", importance);
            channel.setDescription(description);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(sound, audioAttributes);

            NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);

        notificationManager.notify(101, builder.build());
    }

    /**
     * Builds the alarm notification, which opens StartMain with the text as "message" and uses the
     * "reminder" sound. On API 26 and up, which sound plays depends on which kind first created
     * "my_channel_01".
     */
    private static void reminderNotification(Context m_context, String message) {
        Intent intent = new Intent(m_context, StartMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_launcher);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + MyFirebaseMessagingService.package_name + "/raw/reminder");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "my_channel_01")
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(icon)
                .setContentTitle(m_context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = m_context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", importance);
            channel.setDescription(description);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(sound, audioAttributes);

            NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);

        notificationManager.notify(101, builder.build());
    }

    /**
     * Opens Bildirimler with call_type "1". The text here is the full payload, since this branch
     * gets the unsplit string.
     */
    private static void generateNotification(Context m_context, String username) {
        Intent intent = new Intent(m_context, Bildirimler.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("message", username);
        intent.putExtra("call_type", "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_launcher);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + MyFirebaseMessagingService.package_name + "/raw/not");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "my_channel_01")
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(icon)
                .setContentTitle(m_context.getString(R.string.app_name))
                .setContentText(username)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(username));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = m_context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", importance);
            channel.setDescription(description);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(sound, audioAttributes);

            NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);

        notificationManager.notify(101, builder.build());
    }

    /**
     * Gift notification. It opens StartMain with call_type "0" and, unlike the other kinds,
     * sets no large icon.
     */
    private static void giftNotification(Context m_context, String message) {
        Intent intent = new Intent(m_context, StartMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("message", message);
        intent.putExtra("call_type", "0");
        // Together with NEW_TASK, CLEAR_TOP brings an existing StartMain forward and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_launcher);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + MyFirebaseMessagingService.package_name + "/raw/not");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "my_channel_01")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(m_context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = m_context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", importance);
            channel.setDescription(description);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(sound, audioAttributes);

            NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);

        notificationManager.notify(101, builder.build());
    }
}
