/*
 * Fills conversation rows from the Conversations list the adapter holds. Each bind reads one
 * Conversation, sets the text fields with empty values for missing data, and starts a Glide load
 * of the conversator's thumbnail into a circular view. Holders look up the row's child views once,
 * when they are created, and onBindViewHolder only updates them.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One row per conversation: the conversator's picture and name, the last text, its date and an
 * unread marker. Holds the list by reference; the owner notifies changes.
 */
public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ConversationViewHolder> {

    private final Conversations conversations;
    private final RequestOptions requestOptions;

    public ConversationsAdapter(Conversations conversations) {
        super();
        this.conversations = conversations;
        // Shared by every bind: the default picture shows while loading and on failure, and the
        // decoded resource is cached on disk.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        final Conversation c = this.conversations.get(position);
        // Every field is set on each bind, even to an empty string, so a recycled row never keeps
        // another conversation's values.
        holder.name.setText(c.conversator != null ? c.conversator.name : "");
        // The last text is treated as HTML, so its tags appear as formatting rather than as
        // literal text.
        holder.text.setText(c.text != null ? Html.fromHtml(c.text) : "");
        // A new formatter is built per bind. It gives day, abbreviated month, four-digit year and
        // 24-hour time, in the device locale.
        holder.date.setText(c.date != null ? new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(c.date) : "");
        // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows stay
        // aligned.
        holder.unread.setVisibility(c.unread ? View.VISIBLE : View.INVISIBLE);
        // With no conversator the model is null, and Glide then shows the configured error
        // drawable, the default picture. A row without a conversator still gets an image.
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.image.getContext()).load(c.conversator != null ? c.conversator.thumbnail : null);
        requestBuilder.apply(this.requestOptions);
        requestBuilder.into(holder.image);
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.conversations.size();
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {

        final CircleImageView image;
        final TextView name;
        final TextView text;
        final TextView date;
        final View unread;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.conversationImage);
            name = itemView.findViewById(R.id.conversationName);
            text = itemView.findViewById(R.id.conversationText);
            date = itemView.findViewById(R.id.conversationDate);
            unread = itemView.findViewById(R.id.conversationUnread);
        }
    }
}
