/*
 * Shows a conversation as message bubbles, placing the current user's messages on the right and
 * everyone else's on the left. getItemViewType decides the side from the sender id.
 * onCreateViewHolder picks the matching layout and onBindViewHolder the matching avatar URL, so
 * the two always agree. Each bind renders the trimmed text as HTML, formats the date, and loads
 * the avatar through Glide with shared placeholder and error images.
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
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private final Messages messages;
    /**
     * Compared with each message's sender_id; a match puts the message on the right.
     */
    private final int currentUserId;
    private final String rightImageUrl, leftImageUrl;
    private final RequestOptions requestOptions;

    public MessageAdapter(Messages messages, int currentUserId, String rightImageUrl, String leftImageUrl){
        super();
        this.messages = messages;
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
        this.currentUserId = currentUserId;
        this.leftImageUrl = leftImageUrl;
        this.rightImageUrl = rightImageUrl;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        final Message m = this.messages.get(position);
        // The text is trimmed before parsing, so it must be non-null. Html.fromHtml renders any
        // tags in it as styled text.
        holder.messageText.setText(Html.fromHtml(m.text.trim()));
        // The pattern gives a two-digit day, an abbreviated month name in the device language, a
        // four-digit year and 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        String dateText;
        try {
            dateText = sdf.format(m.date);
        } catch (NullPointerException e) {
            dateText = "";
        }
        holder.dateTime.setText(dateText);

        // For example, with currentUserId 7, a message from sender 7 has type 1 and shows
        // rightImageUrl. A message from sender 3 has type 0 and shows leftImageUrl.
        final String imageUrl = 1 == this.getItemViewType(position) ? this.rightImageUrl : this.leftImageUrl; // 0 = left
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.avatar.getContext()).load(imageUrl);
        requestBuilder.apply(this.requestOptions);
        requestBuilder.into(holder.avatar);
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType != 1) { // left = not current user
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_left, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_right, parent, false);
        }
        return new MessageViewHolder(v);
    }

    /**
     * 0 left, 1 right
     */
    @Override
    public int getItemViewType(int position) {
        return this.messages.get(position).sender_id != this.currentUserId ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        final TextView messageText;
        final CircleImageView avatar;
        final TextView dateTime;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.msgImage);
            this.messageText = itemView.findViewById(R.id.messageTxt);
            this.dateTime = itemView.findViewById(R.id.messageDateTime);
        }

    }
}
