/*
 * Shows the user's conversations in a paged, pull-to-refresh list, backed by the local
 * ConversationStore and pages fetched through MyIntentService. onCreate loads the cached list,
 * hands it to the adapter and requests page 1. Results come back through showConversations, called
 * by the host activity's receiver, which merges page 1 into the list or appends later pages.
 * applyNewMessage moves the matching conversation to the top. The adapter and this class share one
 * Conversations list, so each change to it is followed by a matching adapter notification. Tapping
 * a row opens ConversationActivity, and onResume then reloads the list from the store.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.ConversationsAdapter;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.itemtouch.PositionListener;
import com.tortedex.beqbe.itemtouch.SingleTapTouchListener;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.Collections;

public class ConversationsFragment extends Fragment {
    private ConversationsAdapter adapter;
    private Conversations conversations;
    /**
     * True while a next-page request is pending: set by the scroll listener and cleared by
     * showConversations, so only one page request runs at a time.
     */
    private boolean loadingMore;

    RecyclerView recyclerView;

    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * The last page number requested: refresh resets it to 1, the scroll listener increments it,
     * and showConversations recomputes it from the list size.
     */
    private int page = 1;
    /**
     * Skip flag for the scroll listener: while it is true, the next downward scroll event only
     * clears it, so a page request needs a later event at the end of the list.
     */
    private boolean nearEnd = true;
    /**
     * Stays false until a fetched page holds exactly 20 conversations, so no more pages are
     * requested before then.
     */
    private boolean hasMore = false;
    /**
     * Set when a row is tapped, read by onResume to trigger reloadFromCache, and cleared there.
     */
    private boolean conversationOpened = false;

    /**
     * Replaces the whole list with the stored one, sorted by Conversation's natural order. The
     * adapter is told that every old row was removed and every new row was inserted. For example,
     * with 5 rows shown and 7 stored, rows 0 to 4 are removed and rows 0 to 6 are inserted. A null
     * or empty store leaves the list unchanged.
     */
    private void reloadFromCache() {
        this.conversationOpened = false;
        ConversationStore store = ConversationStore.getInstance(getContext());
        ArrayList<Conversation> conversations = store.getConversations();
        if (conversations != null && !conversations.isEmpty()) {
            Collections.sort(conversations);
            // The old size is read before the list is cleared, because the removal notice needs
            // it.
            int itemCount = this.conversations.size();
            this.conversations.clear();
            this.conversations.addAll(conversations);
            this.adapter.notifyItemRangeRemoved(0, itemCount);
            this.adapter.notifyItemRangeInserted(0, this.conversations.size());
        }
    }

    public static ConversationsFragment newInstance() {
        ConversationsFragment fragment = new ConversationsFragment();
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner so it is not still showing when the list comes back.
        this.mySwipeRefreshLayout.setRefreshing(false);
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The flag exists only while the list is resumed; onResume sets it again.
            editor.remove("is_in_conv_list");
            editor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getActivity().getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_in_conv_list", true);
        editor.apply();
        // Coming back from an opened conversation: refresh the list from the local store
        if (this.conversationOpened && this.conversations != null && !this.conversations.isEmpty() && this.adapter != null) {
            reloadFromCache();
        }
    }

    public void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls never lead to a page request.
                if (dy < 0) {
                    return;
                }
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPos = manager.findFirstVisibleItemPosition();
                int totalItems = manager.getItemCount();
                // The end is reached when the first visible position plus the visible child count
                // reaches the item count; for example, 15 plus 5 children with 20 items counts as
                // the end.
                if (firstVisibleItemPos + manager.getChildCount() < totalItems || ConversationsFragment.this.nearEnd) {
                    ConversationsFragment.this.nearEnd = false;
                    return;
                }
                // Reached the end of the list: request the next page if there may be one
                ConversationsFragment.this.nearEnd = true;
                if (ConversationsFragment.this.hasMore && !ConversationsFragment.this.loadingMore) {
                    ConversationsFragment.this.loadingMore = true;
                    ConversationsFragment.this.mySwipeRefreshLayout.setRefreshing(true);
                    // Because page is no longer 1, showConversations appends the result instead of
                    // merging it.
                    ConversationsFragment.this.page++;
                    MyIntentService.startGetConversations(ConversationsFragment.this.getContext(), ConversationsFragment.this.page);
                }
            }
        });
        this.recyclerView.addOnItemTouchListener(new SingleTapTouchListener(getContext(), this.recyclerView, new PositionListener() {
            @Override
            public void onItemClick(int position) {
                // Set before the conversation opens, so that onResume reloads the list from the
                // store on return.
                ConversationsFragment.this.conversationOpened = true;
                Conversation conversation = ConversationsFragment.this.conversations.get(position);
                conversation.unread = false;
                ConversationStore store = ConversationStore.getInstance(ConversationsFragment.this.getContext());
                // The read state is written to the store before the conversation opens, so a
                // reload from the store keeps it read.
                store.updateConversation(conversation);
                ConversationsFragment.this.adapter.notifyItemChanged(position);
                Intent intent = new Intent(ConversationsFragment.this.getContext(), ConversationActivity.class);
                intent.putExtra("conversation", conversation);
                ConversationsFragment.this.startActivity(intent);
            }
        }));
    }

    /**
     * Adds a fetched page at the end and notifies the adapter from the old size onward.
     * toConversations equals itemCount only when exactly one item arrives: with 20 rows and 1 new
     * item it is 20, which gives notifyItemInserted(20); otherwise a range insert is used.
     */
    private void appendConversations(Conversations newConversations) {
        int itemCount = this.conversations.size();
        int toConversations = (this.conversations.size() + newConversations.size()) - 1;
        this.conversations.addAll(newConversations);
        if (itemCount == toConversations) {
            this.adapter.notifyItemInserted(itemCount);
        } else {
            this.adapter.notifyItemRangeInserted(itemCount, newConversations.size());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConversationStore store = ConversationStore.getInstance(getContext());
        // The cached list, or a new empty one, becomes the shared list given to the adapter; later
        // code only changes it in place and then notifies the adapter.
        this.conversations = store.getConversations();
        if (this.conversations == null) {
            this.conversations = new Conversations();
        }
        this.adapter = new ConversationsAdapter(this.conversations);
        // Page 1 is always requested on creation; the result comes back through the host's
        // receiver to showConversations.
        MyIntentService.startGetConversations(getContext(), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.tortedex.beqbe.creditagricolenx.R.layout.conversations_fragment, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With nothing cached, the spinner shows until the first page arrives, and nearEnd makes
        // the first scroll event at the end skip a request.
        if (this.conversations.isEmpty()) {
            this.nearEnd = true;
            this.mySwipeRefreshLayout.setRefreshing(true);
        }
        this.mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes showConversations merge the result instead of
                // appending it.
                ConversationsFragment.this.page = 1;
                ConversationsFragment.this.nearEnd = true;
                MyIntentService.startGetConversations(ConversationsFragment.this.getContext(), ConversationsFragment.this.page);
            }
        });
        setupRecyclerView();
    }

    /**
     * Used for page 1. Each fetched conversation matches a shown one with the same id, or with the
     * same conversator id when both have a conversator. Matches that differ by equals take the new
     * unread flag, text and date. Unmatched conversations are inserted at the top in fetched
     * order. For example, shown [A, B] and fetched [C, B'] give [C, A, B], with B updated. An
     * empty list simply takes every fetched conversation.
     */
    private void mergeConversations(Conversations updatedConversations) {
        if (this.conversations.size() == 0) {
            this.conversations.addAll(updatedConversations);
            this.adapter.notifyItemRangeInserted(0, updatedConversations.size());
            return;
        }
        int prevSize = this.conversations.size();
        Conversations newItems = new Conversations();
        int indexToSubstitute = -1;
        for (Conversation updatedConversation : updatedConversations) {
            boolean exists = false;
            for (Conversation oldConversation : this.conversations) {
                if (updatedConversation.id == oldConversation.id) {
                    exists = true;
                    indexToSubstitute = this.conversations.indexOf(oldConversation);
                    break;
                }
                if (updatedConversation.conversator != null && oldConversation.conversator != null && updatedConversation.conversator.id == oldConversation.conversator.id) {
                    exists = true;
                    indexToSubstitute = this.conversations.indexOf(oldConversation);
                    break;
                }
            }
            if (!exists) {
                newItems.add(updatedConversation);
            } else if (indexToSubstitute >= 0) {
                Conversation aux = this.conversations.get(indexToSubstitute);
                // Only unread, text and date are copied, so the other fields of the shown
                // conversation stay as they were.
                if (!updatedConversation.equals(aux)) {
                    aux.unread = updatedConversation.unread;
                    aux.text = updatedConversation.text;
                    aux.date = updatedConversation.date;
                    this.adapter.notifyItemChanged(indexToSubstitute, aux);
                }
            }
        }
        if (!newItems.isEmpty()) {
            // When there are new items, the method returns after inserting them; updated rows were
            // already notified one by one.
            this.conversations.addAll(0, newItems);
            this.adapter.notifyItemRangeInserted(0, newItems.size());
            return;
        }
        // With no new items, every row that was present before is redrawn.
        this.adapter.notifyItemRangeChanged(0, prevSize);
    }

    /**
     * The spinner and loadingMore are cleared for every result, but page and hasMore change only
     * when the result has items.
     */
    public void showConversations(Conversations updatedConversations) {
        this.mySwipeRefreshLayout.setRefreshing(false);
        this.loadingMore = false;
        if (updatedConversations != null && !updatedConversations.isEmpty()) {
            if (this.page == 1) {
                mergeConversations(updatedConversations);
            } else {
                appendConversations(updatedConversations);
            }
            // Pages hold 20 conversations; a full last page means more may follow
            if (this.conversations.size() > 0) {
                // Integer division: 40 rows give page 2 and 45 rows also give page 2, so the next
                // scroll requests page 3.
                this.page = this.conversations.size() / 20;
            } else {
                this.page = 1;
            }
            // A full page of 20 means more may follow; a short one was the last. The fetched page
            // decides, as a merge of the first page can leave any count, such as 21.
            this.hasMore = updatedConversations.size() == 20;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    /**
     * Finds the first conversation whose conversator's user_id equals the message sender. It
     * updates that conversation's preview text, date and unread flag and appends the message. The
     * loop runs over a copy because its body removes and re-adds items in the real list; the index
     * is the same in both lists because nothing changes before the break. A message from a sender
     * with no conversation in the list is not applied.
     */
    public void applyNewMessage(Message m) {
        Conversations aux = new Conversations(this.conversations);
        for (Conversation conversation : aux) {
            if (conversation.conversator == null || conversation.conversator.user_id != m.sender_id) {
                continue;
            }
            int index = aux.indexOf(conversation);
            Conversation conv = this.conversations.get(index);
            conv.text = m.text;
            conv.date = m.date;
            conv.unread = true;
            if (conv.messages == null) {
                // The message list is created on first use, so conversations built without one can
                // still take messages.
                conv.messages = new Messages();
            }
            conv.messages.add(m);
            // Moves the conversation to the top and tells the adapter of the move, then redraws it
            // with the new text; one already at the top is just redrawn.
            if (index > 0) {
                this.conversations.remove(index);
                this.conversations.add(0, conv);
                this.adapter.notifyItemMoved(index, 0);
                this.adapter.notifyItemChanged(0, conv);
            } else {
                this.adapter.notifyItemChanged(0, conv);
            }
            break;
        }
    }
}
