/*
 * Holds one EmailsResponse in a lazily loaded singleton cache backed by email_response.json, and
 * exposes its can_follow friends and can_invite_beqbe e-mail strings. getCanInviteList turns the
 * stored strings into CanInvite entries with selected false. setCanInviteList turns such entries
 * back into strings, so the selected flag is not stored. Each setter reads the current response,
 * changes it in place and writes it through saveEmailsResponse, which also replaces the cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EmailsResponseStore {

    private static EmailsResponseStore instance;
    private EmailsResponse response;
    private File file;

    private EmailsResponseStore(Context context) {
        if (file == null)
            file = new File(context.getFilesDir(), "email_response.json");
        if (file.exists())
            response = loadEmailsResponse();
    }

    public static EmailsResponseStore getInstance(Context context) {
        if (instance == null)
            instance = new EmailsResponseStore(context);

        return instance;
    }

    /**
     * Returns null when the file cannot be opened and the cached response when parsing fails.
     */
    private EmailsResponse loadEmailsResponse() {
        EmailsResponse response = new EmailsResponse();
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
            response = new Gson().fromJson(reader, EmailsResponse.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // keep the cached response when the file cannot be parsed
            response = this.response;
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
        return response;
    }

    public EmailsResponse getEmailsResponse() {
        // Only a null cache triggers a reload here, as the response is a single object rather than
        // a list.
        if (response == null)
            response = loadEmailsResponse();

        return response;
    }

    public Friends getCanFollow() {
        // The first call loads and caches the response, so the second returns that same object.
        if (getEmailsResponse() == null)
            return null;
        return getEmailsResponse().can_follow;
    }

    public List<EmailsResponse.CanInvite> getCanInviteList() {
        if (getEmailsResponse() == null)
            return null;
        // Requires can_invite_beqbe to be present in the response, since its length sizes the
        // result.
        String[] list = getEmailsResponse().can_invite_beqbe;
        // Each address becomes one entry with selected false. Example: a two-string array gives
        // two unselected entries in the same order.
        List<EmailsResponse.CanInvite> result = new ArrayList<EmailsResponse.CanInvite>(list.length);
        for (String eMail : list) {
            EmailsResponse.CanInvite invite = new EmailsResponse.CanInvite();
            invite.email = eMail;
            invite.selected = false;
            result.add(invite);
        }
        return result;
    }

    public void saveEmailsResponse(EmailsResponse aResponse) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeJsonToFile(file, aResponse);
        response = aResponse;
    }

    /**
     * Requires a loaded response with a non-null can_follow. The list is cleared and refilled in
     * place, so a null or empty argument leaves it empty before the save.
     */
    public void setCanFollow(Friends can_follow) {
        EmailsResponse response = getEmailsResponse();
        response.can_follow.clear();
        if (can_follow != null && !can_follow.isEmpty())
            response.can_follow.addAll(can_follow);
        saveEmailsResponse(response);
    }

    /**
     * Replaces can_invite_beqbe with the given list's e-mails.
     */
    public void setCanInviteList(List<EmailsResponse.CanInvite> can_invite_list) {
        // A null or empty list leaves can_invite_beqbe as an empty array. Otherwise the array
        // holds each entry's email in list order, and the selected flags are dropped.
        EmailsResponse response = getEmailsResponse();
        response.can_invite_beqbe = new String[0];
        if (can_invite_list != null && !can_invite_list.isEmpty()) {
            String[] list = new String[can_invite_list.size()];
            for (int i = 0; i < can_invite_list.size(); i++) {
                list[i] = can_invite_list.get(i).email;
            }
            response.can_invite_beqbe = list;
        }
        saveEmailsResponse(response);
    }
}
