/*
 * Edits up to seven link URLs and works out what changed. onCreate puts the i-th link of the
 * Intent's user_links into the i-th field. On save, saveLinks compares each field with the
 * original at the same index and collects removed and added links. It sends them to
 * MyIntentService only when there are any, and the resulting links list goes back to the caller
 * under user_links.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.List;

public class UserRedesActivity extends AppCompatActivity implements View.OnClickListener {

    EditText urlEdit1;
    EditText urlEdit2;
    EditText urlEdit3;
    EditText urlEdit4;
    EditText urlEdit5;
    EditText urlEdit6;
    EditText urlEdit7;
    /**
     * Links kept after saving, in field order: unchanged originals and new Link objects for
     * changed or new URLs.
     */
    ArrayList<Link> links = new ArrayList<>();
    ArrayList<Link> originalLinks = new ArrayList<>();
    ArrayList<Link> addedLinks = new ArrayList<>();
    /**
     * Originals to remove: emptied ones, changed ones, and those past the seventh field.
     */
    ArrayList<Link> removedLinks = new ArrayList<>();

    /**
     * Fields in order; index i is matched with index i of originalLinks.
     */
    List<EditText> urlFields = new ArrayList<>();

    private void saveLinks() {
        // Example: originals A and B with fields "A", "" and "C" give links [A, C], removed [B]
        // and added [C]. A field changed from A to D removes A and adds D.
        for (int i=0; i<urlFields.size(); i++) {
            String urlString = urlFields.get(i).getText().toString();
            Link link = null;
            // Fields past the end of originalLinks have no original; the caught exception leaves
            // link null, so the field counts as new.
            try {
                link = originalLinks.get(i);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // If the link exists originally, there's three possible scenarios:
            // *. The link is empty
            // *. We have changed the URL
            // *. The link was not modified
            if (link != null) {
                if (TextUtils.isEmpty(urlString)) {
                    removedLinks.add(link);
                }
                else if (!link.url.equals(urlString)) {
                    removedLinks.add(link);
                    Link mLink = new Link();
                    mLink.url = urlString;
                    addedLinks.add(mLink);
                    links.add(mLink);
                }
                else {
                    links.add(link);
                }
            }
            // If the link does not exist originally, if the new link is not empty, it will be added
            else if (!TextUtils.isEmpty(urlString)) {
                Link  mLink = new Link();
                mLink.url = urlString;
                links.add(mLink);
                addedLinks.add(mLink);
            }
        }

        // Nothing is sent when every field matches its original.
        if (!removedLinks.isEmpty() || !addedLinks.isEmpty()) {
            MyIntentService.startUpdateLinks(UserRedesActivity.this, removedLinks, addedLinks);
        }
    }

    /**
     * Links beyond the field count do not fit, so each one is put into removedLinks and the save
     * drops it. For example, nine originals put the eighth and ninth into removedLinks.
     */
    private void fillUrlFields(List<Link> links, List<EditText> urlFields) {
        for (int i=0; i<links.size(); i++) {
            try {
                EditText editText = urlFields.get(i);
                Link link = links.get(i);
                editText.setText(link.url);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                removedLinks.add(links.get(i));
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.cancelEditProfile:
                finish();
                break;
            case R.id.saveProfile:
                saveLinks();
                // The reply is the launching Intent, so its user_links extra is overwritten with
                // the new list.
                Intent result = getIntent();
                result.putExtra("user_links", links);
                setResult(RESULT_OK, result);
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_redes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.cancelEditProfile).setOnClickListener(this);
        findViewById(R.id.saveProfile).setOnClickListener(this);

        urlEdit1 = findViewById(R.id.url1);
        urlEdit2 = findViewById(R.id.url2);
        urlEdit3 = findViewById(R.id.url3);
        urlEdit4 = findViewById(R.id.url4);
        urlEdit5 = findViewById(R.id.url5);
        urlEdit6 = findViewById(R.id.url6);
        urlEdit7 = findViewById(R.id.url7);

        urlFields.add(urlEdit1);
        urlFields.add(urlEdit2);
        urlFields.add(urlEdit3);
        urlFields.add(urlEdit4);
        urlFields.add(urlEdit5);
        urlFields.add(urlEdit6);
        urlFields.add(urlEdit7);

        Bundle extras = getIntent().getExtras();
        // A missing user_links extra starts with no originals, so every filled field counts as
        // added.
        originalLinks = (ArrayList<Link>) extras.getSerializable("user_links");
        if (originalLinks == null) {
            originalLinks = new ArrayList<>();
        }
        else {
            fillUrlFields(originalLinks, urlFields);
        }
    }

}
