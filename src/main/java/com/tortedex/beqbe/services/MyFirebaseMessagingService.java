/*
 * Handles Firebase Cloud Messaging tokens and data messages. onNewToken saves a changed token in
 * the MyApp_Settings preferences. When an auth_token is stored there, it sends the token to the
 * backend through a job run by MyJobService on API 26 and above, or directly through
 * MyIntentService on older devices. onMessageReceived parses the data payload as JSON and stores
 * it as an Alert or a chat Message through the store singletons. It then notifies the user,
 * broadcasts the message locally to an open screen, or queues a NotificationWorker.
 */
package com.tortedex.beqbe.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.controllers.MessageStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.ConversationActivity;
import com.tortedex.beqbe.views.ConversationsActivity;
import com.tortedex.beqbe.workers.NotificationWorker;

import java.io.File;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService() {
    }

    /**
     * Returns the token saved by onNewToken, or an empty string before any token has been stored.
     */
    public static String getFcmToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        return preferences.getString("com.tortedex.beqbe.FCM_TOKEN", "");
    }

    /**
     * The fixed tag together with setReplaceCurrent(true) makes a newer token replace a job that
     * is still waiting to run. The token travels in the extras under the same key that
     * MyJobService reads.
     */
    private void scheduleTokenUpdateJob(String fcmToken) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        // Extras bundle
        Bundle bundle = new Bundle();
        bundle.putString("com.tortedex.beqbe.FCM_TOKEN", fcmToken);

        Job.Builder job = dispatcher.newJobBuilder().setService(MyJobService.class).setTag("update_fcm_token")
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.executionWindow(0, 60)) // Schedule between now and one minute from now
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2)
                .setExtras(bundle);

        dispatcher.schedule(job.build());
    }

    /**
     * Used only for payloads that fail to parse as a JSON object; it passes the raw text to
     * listeners of UPDATE_MESSAGES.
     */
    private void broadcastNewMessage(String text){
        Intent intent = new Intent("com.tortedex.beqbe.services.action.UPDATE_MESSAGES");
        intent.putExtra("message", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts MyIntentService right away instead of scheduling a job; used on API 25 and below.
     */
    private void forwardFcmToken(String fcmToken) {
        // Perform the corresponding API call
        MyIntentService.startUpdateFcmToken(this, fcmToken);
    }

    @Override
    public void onNewToken(String token){ // Receives the refreshed FCM token
        super.onNewToken(token);

        Log.d("MyFirebaseMsgService", "Refreshed token");

        SharedPreferences preferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        String userToken = preferences.getString("auth_token", null);
        // Read before the write below, so the later check still compares against the previous
        // token; the empty default makes any first token count as new.
        String notifToken = preferences.getString("com.tortedex.beqbe.FCM_TOKEN", "");

        if (!notifToken.equals(token)) { // Persist the new FCM token
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.tortedex.beqbe.FCM_TOKEN", token).apply();
        }

        // If user is logged in and token is new, then transmit to api
        if (!TextUtils.isEmpty(userToken) && !notifToken.equals(token)) {
            // N_MR1 is API 25, so only API 26 and above use the scheduled job. Example: a stored
            // token abc, a new token xyz and a stored auth_token lead here; with no auth_token the
            // new token is only saved.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                scheduleTokenUpdateJob(token);
            }
            else {
                forwardFcmToken(token);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) { // These are the Firebase messages
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // When the enableNotifications preference is false, the data payload is ignored entirely
        // and not even stored; only the notification-payload log below still runs.
        if (isNotificationsEnabled()) {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData().get("message"));
                // The whole JSON document arrives as a string under the message key of the data
                // map.
                String messagePayload = remoteMessage.getData().get("message");

                JsonParser parser = new JsonParser();
                JsonObject json;
                try {
                    // Text that is not a JSON object makes parsing throw; the catch then forwards
                    // any non-empty raw text as a plain update and stops without storing anything.
                    json = parser.parse(messagePayload).getAsJsonObject();
                    Log.d("MyFirebaseMsgService", messagePayload);
                } catch (Exception e) { // Parsing exception
                    if (null != messagePayload && !messagePayload.isEmpty()) {
                        broadcastNewMessage(messagePayload); // Propagate to update MessagesActivity
                    }
                    e.printStackTrace();
                    return;
                }

                // Payloads carrying an action are alerts, the rest are chat messages
                boolean isAlert = json.has("action");
                if (isAlert) {
                    // Parsed with a plain Gson rather than the API client's configured instance,
                    // so only default field mapping applies.
                    Alert alert = new Gson().fromJson(json, Alert.class);
                    AlertStore.getInstance(this).addAlert(alert);
                    showAlertNotification(alert);
                } else {
                    Message message = new Gson().fromJson(json, Message.class);
                    // Each sender gets its own store file named from sender_id; for example,
                    // sender 42 maps to 42.json in the app's files directory.
                    MessageStore messageStore = MessageStore.getInstance(new File(this.getFilesDir(), message.sender_id + ".json"));
                    messageStore.addMessage(message);
                    Friend sender = FriendStore.getInstance(this).findFriendById(message.sender_id);
                    // The conversation returned here is what the notification shows and what its
                    // tap intent carries.
                    Conversation conv = ConversationStore.getInstance(this).receiveMessage(message, sender);
                    showConversationNotification(conv, message);
                }
            }
        }

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private boolean isNotificationsEnabled() {
        SharedPreferences preferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        // Defaults to true, so notifications stay on until the preference is set to false.
        return preferences.getBoolean("enableNotifications", true);
    }

    // New messages notifications
    private void showConversationNotification(Conversation conversation, Message message) {
        // Avoid displaying notification if same conversation is open
        SharedPreferences preferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        boolean isHistoryShown = preferences.getBoolean("is_in_conv_list", false);
        // open_conv is compared with the sender id and defaults to 0. With open_conv 42, a message
        // from sender 42 is broadcast as NEW_MESSAGE_RECEIVED, while one from sender 7 gets a
        // notification unless the conversation list is shown.
        boolean isConvOpen = preferences.getInt("open_conv", 0) == message.sender_id;
        if (isHistoryShown || isConvOpen) {
            Intent intent = new Intent("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED");
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        Intent notificationIntent = new Intent(this, ConversationActivity.class);
        notificationIntent.putExtra("conversation", conversation);

        // Building a back stack from the declared parent activities means Back from the
        // notification walks up through the app instead of leaving it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ConversationsActivity.class);
        stackBuilder.addParentStack(ConversationActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification overwrites its extras with the latest conversation.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String conversatorName = conversation.conversator.name;
        // A null name would otherwise be formatted into the title as the text null.
        if (null == conversatorName) {
            conversatorName = "";
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(String.format(getString(R.string.new_message_from), conversatorName))
                .setContentText(Html.fromHtml(message.text))
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since Android Oreo notification channel is needed.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers the channel before notifying, as required from Android O on.
            ensureNotificationChannel(notificationManager);
        }

        if (notificationManager != null && isNotificationsEnabled()) {
            // Every notification here and in showAlertNotification uses id 0, so a new one
            // replaces whichever is currently shown.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            // Queue work request if notifications disabled or blocked
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
            // Reached when no NotificationManager is available, or when notifications were
            // switched off after the check in onMessageReceived.
            WorkManager.getInstance().enqueue(workRequest);
        }
    }

    /**
     * The channel id is the fixed beqbe_notification_channel, while its visible name comes from
     * the default_notification_channel_id string resource.
     */
    private void ensureNotificationChannel(NotificationManager notificationManager) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        String channelName = getString(R.string.default_notification_channel_id);
        String channelDescription = getString(R.string.notification_channel_description);

        final String channelId = "beqbe_notification_channel";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(channel);
    }

    // New alert notifications
    private void showAlertNotification(Alert alert) {
        Intent notificationIntent = new Intent(this, AlertsActivity.class);
        // CLEAR_TOP closes activities above an existing AlertsActivity in the task rather than
        // leaving them on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(AlertsActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(String.format(getString(R.string.new_alert_from), alert.conversator.name))
                .setContentText(Html.fromHtml(alert.text))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // isAlertNotificationAllowed always returns false, so alerts never reach notify here;
        // onMessageReceived has already stored them, and a NotificationWorker is queued instead.
        if (notificationManager != null && isNotificationsEnabled() && isAlertNotificationAllowed()) {
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } else {
            // Queue work request if notifications disabled or blocked
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
            WorkManager.getInstance().enqueue(workRequest);
        }
    }

    /**
     * Returns a constant false; it is the extra gate alerts must pass in showAlertNotification
     * beyond the enableNotifications setting and a NotificationManager.
     */
    private boolean isAlertNotificationAllowed() {
        return false;
    }
}
