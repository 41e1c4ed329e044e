/*
 * Caches one conversation's messages from a JSON file whose path the caller supplies. Only one
 * instance is held at a time, and the file field is static. Asking for a different file builds a
 * new instance, so switching between conversations rereads from disk. addMessage copies the cached
 * list, appends the message and saves the copy, which becomes the new cache.
 */
package com.tortedex.beqbe.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MessageStore {

    private static MessageStore instance;
    private Messages messages;
    /**
     * Static, so it always names the current instance's file; each constructor call overwrites it.
     */
    private static File file;

    private MessageStore(File conversationFile) {
        file = conversationFile;
        if (file.exists())
            messages = getMessages(false);
    }

    public static MessageStore getInstance(File conversationFile) {
        // File.equals compares abstract path names, so the same path built twice reuses the
        // existing instance.
        if (instance == null || !MessageStore.file.equals(conversationFile))
            instance = new MessageStore(conversationFile);

        return instance;
    }

    /**
     * forceReload rereads even a non-empty cache; the result is null when the file cannot be
     * opened.
     */
    public Messages getMessages(boolean forceReload) {
        if (messages == null || messages.isEmpty() || forceReload)
            messages = loadMessages();

        return messages;
    }

    /**
     * Returns null when the file cannot be opened and the cached list when parsing fails.
     */
    private Messages loadMessages() {

        Messages messages = new Messages();
        FileReader fr = null;

        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        JsonReader reader = new JsonReader(fr);
        reader.setLenient(true);
        try {
            messages = new Gson().fromJson(reader, Messages.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // keep the cached list when the file cannot be parsed
            messages = this.messages;
        } finally {
            try {
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    public void saveMessages(Messages someMessages) {

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeJsonToFile(file, someMessages);
        messages = someMessages;
    }

    /**
     * Works from the cached field without loading and appends at the end. When the cache is null
     * or empty, the saved file holds only aMessage.
     */
    public void addMessage(Message aMessage) {
        Messages newMessages;
        if (messages != null && !messages.isEmpty())
            newMessages = new Messages(messages);
        else
            newMessages = new Messages();

        newMessages.add(aMessage);
        saveMessages(newMessages);
    }
}
