/*
 * Keeps the user's conversation list in a lazily loaded singleton cache backed by
 * conversations.json in the app's files directory, read with a lenient Gson reader. Each method
 * that changes the list first reads it through getConversations, then builds a new Conversations
 * list and hands it to saveConversations, which replaces the cache and rewrites the whole file.
 * startConversation first tries appendMessage and builds a new conversation, placed at the front,
 * only when no existing one matched the friend. receiveMessage matches by sender id instead and
 * appends any new conversation at the end. countUnread can fill a conversation's messages from
 * that user's MessageStore file when the cached list has none.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Conversator;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;

public class ConversationStore {

    /**
     * Shared instance; getInstance creates it on the first call with the Context passed then, and
     * Contexts passed later are ignored.
     */
    private static ConversationStore instance;
    /**
     * In-memory copy of the file's contents; null until loaded, and replaced by every save.
     */
    private Conversations conversations;
    private File file;

    private ConversationStore(Context context) {
        // In a new instance file is still null, so the path is always built from the given
        // Context's files directory.
        if (file == null)
            file = new File(context.getFilesDir(), "conversations.json");
        // Preloads only when the file exists; otherwise the cache stays null until
        // getConversations tries again.
        if (file.exists())
            conversations = loadConversations();
    }

    public static ConversationStore getInstance(Context context) {
        if (instance == null)
            instance = new ConversationStore(context);

        return instance;
    }

    public Conversations getConversations() {
        // An empty cached list is treated like an unloaded one, so each call on an empty list
        // rereads the file.
        if (conversations == null || conversations.isEmpty())
            conversations = loadConversations();

        return conversations;
    }

    private Conversations loadConversations() {

        // Returned as is when the file cannot be opened, so a missing file yields an empty list.
        Conversations conversations = new Conversations();
        FileReader fr = null;

        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return conversations;
        }

        JsonReader reader = new JsonReader(fr);
        // Lenient mode lets the parser accept JSON that strict mode would reject.
        reader.setLenient(true);
        try {
            conversations = new Gson().fromJson(reader, Conversations.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // keep the cached list when the file cannot be parsed
            conversations = this.conversations;
        } finally {
            try {
                fr.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return conversations;
    }

    /**
     * Rebuilds the list with aConversation in place of each entry whose id matches, or whose
     * conversator id matches when both conversators are non-null; every other entry is kept. When
     * the list is empty nothing is saved, so this never adds a conversation. Example: ids [3,7]
     * with aConversation id 7 gives [3, aConversation].
     */
    public void updateConversation(Conversation aConversation) {

        Conversations conversations = getConversations();

        Conversations updatedConversations = new Conversations();
        if (conversations == null)
            conversations = new Conversations();

        if (!conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                if (conversation.id != aConversation.id) {
                    if (conversation.conversator == null) {
                        updatedConversations.add(conversation);
                    } else if (aConversation.conversator == null ||
                            conversation.conversator.id != aConversation.conversator.id)
                        updatedConversations.add(conversation);
                    else
                        updatedConversations.add(aConversation);

                } else
                    updatedConversations.add(aConversation);
            }
            // Persists and replaces the cache through saveConversations.
            saveConversations(updatedConversations);
        }
    }

    /**
     * Counts conversations flagged unread; each one adds exactly one, whatever its messages hold.
     * For an unread conversation with no cached messages, the messages are loaded with a forced
     * reload from the MessageStore file named after the conversator's user_id and stored on the
     * conversation. Example: three conversations, two unread, gives 2.
     */
    public int countUnread(Context context) {
        Conversations conversations = getConversations();
        if (conversations == null)
            return 0;
        int count = 0;
        for (Conversation aConversation : conversations) {
            if (aConversation.unread) {
                if ((aConversation.messages == null || aConversation.messages.isEmpty()) && aConversation.conversator != null)
                    aConversation.messages = MessageStore.getInstance(new File(context.getFilesDir(),
                            aConversation.conversator.user_id + ".json")).getMessages(true);
                if (aConversation.messages != null && !aConversation.messages.isEmpty() && aConversation.conversator != null) {
                    // Sorts the list stored on the conversation in place, using Message's natural
                    // ordering.
                    Collections.sort(aConversation.messages);
                    int sender_id = aConversation.messages.get(aConversation.messages.size() - 1).sender_id;
                    int user_id = aConversation.conversator.user_id;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Loads the list if needed; expects every conversator to be non-null.
     */
    private boolean appendMessage(Friend friend, Message message) {
        // A conversation matches when its conversator's user_id or its own id equals
        // friend.user_id; the first match in list order decides the result.
        for (Conversation aConversation : getConversations()) {
            // The friend's conversation already holding this message is left as it is, so
            // starting it again with the same message adds nothing.
            if (aConversation.conversator.user_id == friend.user_id && aConversation.messages != null
                    && aConversation.messages.contains(message)) {
                return true;
            } else if (aConversation.conversator.user_id == friend.user_id || aConversation.id == friend.user_id) {
                if (aConversation.messages == null)
                    aConversation.messages = new Messages();
                aConversation.messages.add(message);
                aConversation.text = message.text;
                aConversation.date = message.date;
                aConversation.unread = false;
                updateConversation(aConversation);
                return true;
            }
        }
        // No conversation belongs to this friend, so startConversation goes on to create one.
        return false;
    }

    /**
     * Replaces the cache before writing; the file is created first when missing, then
     * FileUtils.writeJsonToFile writes the whole list.
     */
    public void saveConversations(Conversations someConversations) {

        conversations = someConversations;


        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileUtils.writeJsonToFile(file, someConversations);
    }

    /**
     * Returns early when appendMessage found the friend's conversation. Otherwise it creates a
     * read conversation keyed by friend.user_id, using the message's text and date as the preview;
     * the message itself is not put in the new conversation's messages.
     */
    public void startConversation(Friend friend, Message message) {

        if (appendMessage(friend, message))
            return;

        Conversator aConversator = new Conversator(friend);
        Conversation newConversation = new Conversation();
        newConversation.conversator = aConversator;
        newConversation.id = friend.user_id;
        newConversation.text = message.text;
        newConversation.unread = false;
        newConversation.date = message.date;

        // Copies the cached field, which appendMessage has loaded.
        Conversations newConversations = new Conversations(conversations);
        // Index 0 puts the newly started conversation at the top of the saved list.
        newConversations.add(0, newConversation);

        saveConversations(newConversations);
    }

    /**
     * Each conversation whose conversator's user_id equals message.sender_id is marked unread,
     * gets the message's text and date as preview, and has the message appended; the last such
     * match is returned. With no match, a new unread conversation with id sender_id is appended at
     * the end. It is built from friend when one is given, or from a bare Conversator carrying only
     * sender_id. Example: sender 5 with conversations for users 2 and 5 updates and returns the
     * user-5 one, keeping the order.
     */
    public Conversation receiveMessage(Message message, Friend friend) {

        Conversations conversations = getConversations();

        Conversations outConvs = new Conversations();
        Conversation conv = null;
        if (conversations != null && !conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                // Conversations without a conversator are never matched here, but they are still
                // copied to the output.
                if (conversation.conversator != null && conversation.conversator.user_id == message.sender_id) {
                    conversation.unread = true;
                    conversation.text = message.text;
                    conversation.date = message.date;
                    if (conversation.messages == null)
                        conversation.messages = new Messages();
                    conversation.messages.add(message);
                    conv = conversation;
                }
                // Every existing conversation is copied, matched or not, so the saved list keeps
                // its order.
                outConvs.add(conversation);
            }
        }
        if (conv == null) {
            conv = new Conversation();
            conv.id = message.sender_id;
            conv.date = message.date;
            conv.unread = true;
            conv.text = message.text;
            if (friend != null)
                conv.conversator = new Conversator(friend);
            else {
                conv.conversator = new Conversator();
                conv.conversator.user_id = message.sender_id;
            }
            conv.messages = new Messages();
            conv.messages.add(message);
            outConvs.add(conv);
        }

        // The list is saved on every call, including when only a new conversation was added.
        saveConversations(outConvs);

        return conv;
    }
}
