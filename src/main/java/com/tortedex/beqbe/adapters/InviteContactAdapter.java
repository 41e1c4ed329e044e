/*
 * Lists contacts that can be invited, showing each one's email, with a separate layout for entries
 * marked selected. The adapter holds the caller's list itself rather than a copy. Edits made to
 * it, including toggling selected, appear only once the caller notifies the adapter.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.EmailsResponse;

import java.util.List;

public class InviteContactAdapter extends RecyclerView.Adapter<InviteContactAdapter.InviteContactViewHolder> {

    private final List<EmailsResponse.CanInvite> invites;

    public InviteContactAdapter(List<EmailsResponse.CanInvite> invites){
        super();
        this.invites = invites;
    }

    @Override
    public void onBindViewHolder(@NonNull InviteContactViewHolder vh, int pos){
        final EmailsResponse.CanInvite invite = this.invites.get(pos);
        vh.email.setText(invite.email);
    }

    @Override
    public int getItemCount() {
        return invites.size();
    }

    @NonNull
    @Override
    public InviteContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // View type 1 from getItemViewType picks the selected layout, and any other type gets the
        // plain one. Both layouts need a contactEmail view for the holder.
        if (viewType != 1) { // not selected item
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_contacts_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_contacts_selected_item, parent, false);
        }
        return new InviteContactViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        return invites.get(position).selected ? 1 : 0;
    }

    public class InviteContactViewHolder extends RecyclerView.ViewHolder {
        final TextView email;
        public InviteContactViewHolder(@NonNull View itemView) {
            super(itemView);
            this.email = itemView.findViewById(R.id.contactEmail);
        }
    }

}
