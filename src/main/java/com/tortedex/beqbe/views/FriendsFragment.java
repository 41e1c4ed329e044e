/*
 * Shows the user's friends in a paged, pull-to-refresh list and opens a conversation when a row is
 * tapped. onCreate seeds the shared friends list from FriendStore, or an empty Friends, and asks
 * MyIntentService for page 1. handleFriends merges each batch it is given into that list: page 1
 * goes at the top without duplicates, later pages at the end. It then saves the merged list back
 * to FriendStore. The scroll listener requests the next page once the last row shows, guarded by
 * the loading, atBottom and hasMore flags.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.FriendAdapter;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.PositionListener;
import com.tortedex.beqbe.itemtouch.SingleTapTouchListener;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.services.MyIntentService;

public class FriendsFragment extends Fragment {

    /**
     * Filled by ButterKnife in onCreateView, so it is null before the view exists and again after
     * unbind.
     */
    RecyclerView recyclerView;

    SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * The adapter is built over this instance in onCreate; the merge methods change it in place
     * and then send the matching insert notifications.
     */
    private Friends friends;
    private FriendAdapter adapter;
    /**
     * loading blocks a second next-page request until handleFriends runs, atBottom makes one
     * arrival at the end trigger one request, and hasMore comes from whether the last batch was
     * full.
     */
    private boolean loading;
    /**
     * Last page requested; page 1 means a first page, which handleFriends merges at the top
     * instead of the end.
     */
    private int page = 1;
    private boolean atBottom = true;
    private boolean hasMore = false;

    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        return fragment;
    }

    public FriendsFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the refresh spinner whenever the fragment leaves the foreground, even if a
        // request is still pending.
        mySwipeRefreshLayout.setRefreshing(false);
    }


    public void setupRecyclerView() {

        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // If scrolling up, do nothing
                if (dy < 0)
                    return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // The last row is visible when first visible plus visible count reaches the total,
                // e.g. 15 + 5 >= 20; atBottom stays true until a scroll leaves the end, so only
                // the move into that state requests a page.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && !atBottom) {
                    atBottom = true;
                    if (hasMore && !loading) {
                        loading = true;
                        mySwipeRefreshLayout.setRefreshing(true);
                        page++;
                        MyIntentService.startGetContacts(getContext(), page);
                    }
                } else {
                    atBottom = false;
                }
            }
        });

        recyclerView.addOnItemTouchListener(new SingleTapTouchListener(getContext(), recyclerView, new PositionListener() {
            @Override
            public void onItemClick(int position) {

                Friend friend = friends.get(position);

                Intent intent = new Intent(getContext(), ConversationActivity.class);
                intent.putExtra("friend", friend);
                startActivity(intent);
            }
        }));


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored list lets rows show before the first fetch returns; null means nothing is
        // stored yet.
        friends = FriendStore.getInstance(getContext()).getFriends();

        if (friends == null) {
            friends = new Friends();
        }
        adapter = new FriendAdapter(friends);

        // Requests page 1 even when a stored list exists; since page starts at 1 the reply goes to
        // prependFriends.
        MyIntentService.startGetContacts(getContext(), 1);
    }

    private void appendFriends(Friends otherFriends) {
        int start = friends.size();
        // end is the index of the last added row, so a single new row gives start == end and a
        // single-insert notification, e.g. 10 existing + 1 new gives 10 and 10.
        int end = friends.size() + otherFriends.size() -1;
        friends.addAll(otherFriends);
        if (start == end) {
            adapter.notifyItemInserted(start);
        } else {
            adapter.notifyItemRangeInserted(start, otherFriends.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.conversations_fragment, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // only show loading indicator if we don't have any friends
        if (friends.isEmpty()) {
            atBottom = true;
            mySwipeRefreshLayout.setRefreshing(true);
        }
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 1 routes the reply to prependFriends, which adds only friends
                // whose id is not yet listed.
                page = 1;
                atBottom = true;
                MyIntentService.startGetContacts(getContext(), page);
            }
        });
        setupRecyclerView();
    }

    private void prependFriends(Friends newFriends) {
        // An empty list needs no duplicate check, so the whole batch is inserted at position 0.
        if (friends.size() == 0) {
            friends.addAll(newFriends);
            adapter.notifyItemRangeInserted(0, newFriends.size());
            return;
        }
        int start = friends.size();

        Friends validFriends = new Friends();

        // skip the friends that are already in the list
        for (Friend newF : newFriends) {
            boolean found = false;
            for (Friend f : friends) {
                // Duplicates are matched on id with ==; e.g. with ids 1, 2, 3 listed and a batch
                // of 4 and 2, only 4 is inserted, at the top.
                if (newF.id == f.id) {
                    found = true;
                    break;
                }

            }
            if (!found) {
                validFriends.add(newF);
            }
        }

        friends.addAll(0, validFriends);
        adapter.notifyItemRangeInserted(0, validFriends.size());
    }

    public void handleFriends(Friends newFriends) {
        mySwipeRefreshLayout.setRefreshing(false);
        loading = false;

        if (newFriends != null && !newFriends.isEmpty()) {
            if (page == 1) {
                prependFriends(newFriends);
            } else {
                appendFriends(newFriends);
            }
            // Saves the whole merged list, not just the new batch, so the next onCreate starts
            // from it.
            FriendStore.getInstance(getContext()).saveFriends(friends);

            // friends are loaded in pages of 20
            if (friends.size() > 0) {
                // The page is derived from the list length, e.g. 40 friends gives page 2, so the
                // next scroll request asks for page 3.
                page = (friends.size() / 20);
            } else {
                page = 1;
            }
            // a full page means more may follow, whatever count a merge of the first page left
            hasMore = (newFriends.size() == 20);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
