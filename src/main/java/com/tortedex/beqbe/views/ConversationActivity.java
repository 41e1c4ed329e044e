/*
 * Shows and sends the messages of one conversation. The other user comes either from a
 * Conversation extra or from a Friend extra. For an existing conversation, messages load from a
 * per-user JSON cache and a fresh copy is requested from the background service. The list itself
 * is built only once the user's profile is known, either from ProfileController or through a
 * GET_PROFILE broadcast. A receiver registered in onResume and removed in onPause applies service
 * results: fetched messages, incoming messages and the profile. Sending adds the message locally
 * and to the cache before posting it. onPause writes the messages back to the conversation store
 * and marks the last one read.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.MessageAdapter;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.MessageStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.PositionListener;
import com.tortedex.beqbe.itemtouch.SingleTapTouchListener;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversator;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

/** Activity for showing and sending the messages of a conversation.
 */
public class ConversationActivity extends AppCompatActivity {

    /**
     * The controls of the views.
     */
    RecyclerView recyclerView;
    EditText messageEditTxt;
    TextView titleConv;

    /**
     * The profile of the user.
     */
    private Profile profile;
    /**
     * The messages of the conversation.
     */
    private Messages messages = new Messages();
    /**
     * The messages adapter.
     */
    private MessageAdapter messagesAdapter;

    /**
     * At most one of these is set from the launch extras. When both keys are present, the
     * conversation wins.
     */
    private Conversation conversation = null;
    private Friend friend = null;

    /**
     * The receiver of messages.
     */
    private BroadcastReceiver actionReceiver;

    /**
     * The swipe to refresh layout.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * True while the screen holds no messages. sendMessage uses it to create a conversation entry
     * when the first message goes to a friend.
     */
    private boolean noMessages;
    /**
     * The other user's thumbnail, handed to the adapter next to the user's own one.
     */
    private String thumbnail = "";

    void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("conversation")) {
                conversation = (Conversation) extras.getSerializable("conversation");
            } else if(extras.containsKey("friend")) {
                friend = (Friend) extras.getSerializable("friend");
            }
        }

        if(conversation != null && conversation.conversator != null) {
            if(!TextUtils.isEmpty(conversation.conversator.name)) {
                titleConv.setText(conversation.conversator.name);
            }
            if(!TextUtils.isEmpty(conversation.conversator.thumbnail)) {
                thumbnail = conversation.conversator.thumbnail;
            }
            // The cache file is named by the other user's id, so user 42 reads 42.json in the
            // app's files directory. A null result becomes an empty list, and anything else is
            // sorted before display.
            if(messages.isEmpty()) {
                messages = MessageStore.getInstance(new File(getFilesDir(), conversation.conversator.user_id + ".json")).getMessages(true);
                if(messages == null) {
                    messages = new Messages();
                } else {
                    Collections.sort(messages);
                }

                // The service's answer arrives as a GET_MESSAGES broadcast and replaces what the
                // cache gave.
                MyIntentService.startGetMessages(this, conversation.conversator.user_id);
            }
        } else if(friend != null) {
            titleConv.setText(friend.name);
            thumbnail = friend.thumbnail;
        }

        noMessages = messages.isEmpty();

        profile = ProfileController.getInstance(this).getProfile();
        // The adapter needs the user's own id and thumbnail, so without a stored profile the list
        // waits. The spinner shows while the profile is fetched; the GET_PROFILE broadcast then
        // calls setupList.
        if(profile != null) {
            setupList(profile, thumbnail);
        } else {
            swipeRefresh = findViewById(R.id.alertsSwipe);
            swipeRefresh.setRefreshing(true);
            SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            // The profile is fetched by the user's id; 0 is sent when no id was saved.
            int userId = sharedPref.getInt("com.tortedex.beqbe.USER_ID", 0);
            MyIntentService.startGetProfile(this, userId, true);
        }

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Every handled action stops the spinner, including CREATE_MESSAGE, which ends the
                // wait started by sendMessage.
                swipeRefresh.setRefreshing(false);
                if ("com.tortedex.beqbe.services.action.GET_MESSAGES".equals(intent.getAction())) {
                    final boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);

                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
                    } else {
                        Messages newMesssages = (Messages) intent.getSerializableExtra("messages");

                        // A null or empty answer keeps the messages already shown.
                        if(newMesssages != null && !newMesssages.isEmpty()) {
                            int oldSize = messages.size();
                            messages.clear();

                            messages.addAll(newMesssages);

                            Collections.sort(messages);

                            // The list is replaced wholesale, so the old range is reported removed
                            // and the new one inserted. Before the profile has built the list there
                            // is no adapter yet; setupList shows these messages then.
                            if(messagesAdapter != null) {
                                messagesAdapter.notifyItemRangeRemoved(0, oldSize);
                                messagesAdapter.notifyItemRangeInserted(0, messages.size());
                            }
                        }

                        noMessages = messages.isEmpty();
                    }
                } else if ("com.tortedex.beqbe.services.action.UPDATE_MESSAGES".equals(intent.getAction())) {
                    // Only a conversation triggers a refetch here; a screen opened from a friend
                    // ignores this action.
                    if(conversation != null) {
                        MyIntentService.startGetMessages(ConversationActivity.this, conversation.conversator.user_id);
                    }
                } else if("com.tortedex.beqbe.services.action.CREATE_MESSAGE".equals(intent.getAction())) {
                    // Nothing to do.
                } else if("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED".equals(intent.getAction())) {
                    Message message = (Message) intent.getSerializableExtra("message");
                    if(message != null) {
                        // An incoming message is appended at the end without sorting, and the view
                        // scrolls to it.
                        messages.add(message);
                        if(messagesAdapter != null) {
                            messagesAdapter.notifyItemInserted(messages.size() - 1);
                        }
                        recyclerView.scrollToPosition(messages.size() - 1);
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    Profile newProfile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");

                    if(newProfile != null) {
                        profile = newProfile;
                        setupList(profile, thumbnail);
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The open-conversation marker is cleared while the screen is not in front. onResume
        // writes it again through saveOpenConversation.
        editor.remove("open_conv");
        editor.apply();

        // Save open conversation
        if(conversation != null && !messages.isEmpty()) {
            if(conversation.messages == null) {
                conversation.messages = new Messages();
            } else {
                conversation.messages.clear();
            }
            conversation.messages.addAll(messages);
            conversation.text = messages.get(messages.size() - 1).text;
            conversation.date = messages.get(messages.size() - 1).date;
            conversation.unread = false;

            ConversationStore.getInstance(this).updateConversation(conversation);
        } else if(friend != null && !messages.isEmpty()) {
            // Opened from a friend, a conversation entry is started from the first message.
            ConversationStore.getInstance(this).startConversation(friend, messages.get(0));
        }

        int userId = 0;
        if(conversation != null) {
            if (conversation.conversator != null) {
                userId = conversation.conversator.user_id;
            }
        } else if (friend != null) {
            userId = friend.user_id;
        }

        // The last message is marked read on the server only when the other user's id is known,
        // that is, not 0.
        if(messages != null && !messages.isEmpty()) {
            if (userId != 0) {
                MyIntentService.startMarkMessageRead(this, messages.get(messages.size() - 1).id, userId);
            }
        }

        swipeRefresh.setRefreshing(false);

        // Paired with the registration in onResume, so broadcasts are handled only while the
        // screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        saveOpenConversation();

        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_MESSAGES");
        intentFilter.addAction("com.tortedex.beqbe.services.action.CREATE_MESSAGE");
        intentFilter.addAction("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED");
        intentFilter.addAction("com.tortedex.beqbe.services.action.UPDATE_MESSAGES");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);
    }

    private void saveOpenConversation() {
        // -1 stands for no other user, and then nothing is stored.
        int userId = -1;

        if (conversation != null && conversation.conversator != null) {
            userId = conversation.conversator.user_id;
        } else if(friend != null) {
            userId = friend.user_id;
        }

        if(userId != -1) {
            SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("open_conv", userId);
            editor.apply();
        }
    }

    void sendMessage() {
        boolean isFriend = false;

        if(TextUtils.isEmpty(messageEditTxt.getText())) {
            Toast.makeText(this, "The text can not be empty", Toast.LENGTH_SHORT).show();
        } else {
            String text = messageEditTxt.getText().toString().trim();
            messageEditTxt.setText("");

            // Start here send message
            int user_id = 0;

            // The target decides the endpoint: an existing conversation posts to the conversation,
            // and a friend posts to the user.
            if(conversation != null) {
                user_id = conversation.conversator.user_id;
            } else if(friend != null) {
                isFriend = true;
                user_id = friend.user_id;
            }

            Message newMessage = new Message();
            newMessage.text = text;
            newMessage.date = Calendar.getInstance().getTime();
            // sender_id is the user's id: the profile's, or the stored one while the profile is
            // still being fetched.
            newMessage.sender_id = profile != null ? profile.creator_user_id
                    : getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
            newMessage.unread = false;

            // The message is shown at once, before the server answers.
            messages.add(newMessage);
            if(messagesAdapter != null) {
                messagesAdapter.notifyItemInserted(messages.size() - 1);
            }
            recyclerView.scrollToPosition(messages.size() - 1);

            // The first message to a friend with no prior messages also creates the conversation
            // entry, and the flag stops this from happening twice.
            if(noMessages && friend != null) {
                noMessages = false;
                ConversationStore.getInstance(this).startConversation(friend, newMessage);
            }

            // The message goes into the same per-user cache file that onCreate reads.
            MessageStore.getInstance(new File(getFilesDir(), user_id + ".json")).addMessage(newMessage);

            // Posting needs a known user id. The spinner then runs until the service's next
            // broadcast.
            if(user_id != 0) {
                swipeRefresh.setRefreshing(true);
                if(!isFriend) {
                    MyIntentService.startCreateMessageForConversation(this, user_id, text);
                } else {
                    MyIntentService.startCreateMessageForUser(this, user_id, text);
                }
            }
        }
    }

    private void setupList(Profile profile, String thumbnail) {
        // The adapter gets the message list itself together with the user's id, used by the
        // adapter, and both thumbnails.
        messagesAdapter = new MessageAdapter(messages, profile.creator_user_id, profile.thumbnail, thumbnail);

        swipeRefresh = findViewById(R.id.alertsSwipe);
        // An existing conversation with nothing cached shows the spinner until its first fetch
        // answers.
        if(conversation != null && messages.isEmpty()) {
            swipeRefresh.setRefreshing(true);
        }
        // Pulling to refresh asks the service for the messages again whenever a user id is known.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                int user_id = 0;

                if(conversation != null && conversation.conversator != null) {
                    user_id = conversation.conversator.user_id;
                } else if (friend != null) {
                    user_id = friend.user_id;
                }

                if(user_id != 0) {
                    MyIntentService.startGetMessages(ConversationActivity.this, user_id);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(ConversationActivity.this);
        // setStackFromEnd(true) makes the list fill from the bottom, so the newest messages show
        // first.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messagesAdapter);

        // Tapping any message opens the other user's profile, never the user's own, which is why
        // IS_MINE is false.
        recyclerView.addOnItemTouchListener(new SingleTapTouchListener(this, recyclerView, new PositionListener() {
            @Override
            public void onItemClick(int position) {
                Intent profileIntent = new Intent(ConversationActivity.this, OtherProfileActivity.class);
                profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", false);
                if(conversation != null && conversation.conversator != null) {
                    profileIntent.putExtra("com.tortedex.beqbe.USER_ID", conversation.conversator.user_id);
                } else if(friend != null) {
                    profileIntent.putExtra("com.tortedex.beqbe.USER_ID", friend.user_id);
                }
                startActivity(profileIntent);
            }
        }));
    }
}
