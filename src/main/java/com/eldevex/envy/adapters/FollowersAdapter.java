/*
 * Lists users in a RecyclerView under a fixed search row at position 0, filtering them by name as
 * text is typed. refresh stores the full list and re-runs the filter with the last phrase. The
 * filter's published result becomes mFilteredData, which the normal rows bind from at position
 * minus one. Each row's follow button shows follow or unfollow from the separate mMyFollowings
 * list and is hidden for the logged-in user. Row and button clicks go to a
 * FollowerAdapterListener.
 */
package com.eldevex.envy.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.components.GlideCircleImageView;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.utils.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final int ITEM_TYPE_SEARCH = 0;
    private static final int ITEM_TYPE_NORMAL = 1;

    private LayoutInflater mInflater;
    private FollowerAdapterListener mListener;
    private UserEntity mLoggedInUser;

    /**
     * Set only by the filter's publishResults and read by rows at adapter position minus one. It
     * stays null until a filter pass with non-null data has published.
     */
    private List<UserEntity> mFilteredData;
    private List<UserEntity> mData;
    private List<UserEntity> mMyFollowings;

    private Filter mFilter;
    private String mCurrentSearchPhrase;

    public FollowersAdapter(LayoutInflater inflater, FollowerAdapterListener listener) {
        mInflater = inflater;
        mListener = listener;

        // The logged-in profile is read once here, so later profile changes do not affect which
        // row hides its follow button.
        mLoggedInUser = AppPrefs.getUserProfile(inflater.getContext());
    }

    public void refresh(List<UserEntity> users) {
        mData = users;
        // Filtering with the stored phrase keeps the current search applied to the new list. The
        // rows update only when the filter publishes, not right away.
        getFilter().filter(mCurrentSearchPhrase);
    }

    public void refreshMyFollowings(List<UserEntity> users) {
        mMyFollowings = users;
        notifyDataSetChanged();
    }

    public List<UserEntity> getFollowingUsers() {
        // Returns a new empty list when no followings are known yet, so callers never get null.
        return mMyFollowings != null ? mMyFollowings : new ArrayList<UserEntity>();
    }

    public void notifyFollowChanged(UserEntity user) {
        if (mFilteredData != null && user != null && mFilteredData.contains(user)) {
            int index = mFilteredData.indexOf(user);
            // Adds 1 because adapter position 0 is the search row. For example, the user at index
            // 2 of mFilteredData is redrawn at adapter position 3.
            notifyItemChanged(index + 1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType != ITEM_TYPE_SEARCH
                ? new FollowersViewHolder(mInflater.inflate(R.layout.activity_followers_row, parent, false))
                : new SearchViewHolder(mInflater.inflate(R.layout.activity_followers_search_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FollowersViewHolder) {
            FollowersViewHolder followersHolder = (FollowersViewHolder) holder;
            // Position 0 is the search holder, so user rows start at position 1 and map to index
            // position - 1.
            UserEntity user = mFilteredData.get(position - 1);
            followersHolder.bind(user);
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the search row, which is counted even when there is no data.
        return (mFilteredData != null ? mFilteredData.size() : 0) + 1;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FollowerFilter();
        }
        return mFilter;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TYPE_SEARCH : ITEM_TYPE_NORMAL;
    }

    class SearchViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
        private EditText search;

        SearchViewHolder(View itemView) {
            super(itemView);
            search = (EditText) itemView.findViewById(R.id.search_field);
            search.addTextChangedListener(this);
            search.clearFocus();
            search.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The phrase is saved so that refresh can reapply it to newly loaded data.
            mCurrentSearchPhrase = s != null ? s.toString() : null;
            getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    class FollowersViewHolder extends RecyclerView.ViewHolder {
        private GlideCircleImageView photo;
        private TextView name;
        private Button followBtn;

        FollowersViewHolder(View itemView) {
            super(itemView);
            photo = (GlideCircleImageView) itemView.findViewById(R.id.photo);
            name = (TextView) itemView.findViewById(R.id.name);
            followBtn = (Button) itemView.findViewById(R.id.follow_btn);

            // Click listeners are attached once per holder and read the user from the view's tag,
            // which bind sets each time, so a recycled holder reports the user it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof UserEntity && mListener != null) {
                        mListener.onItemClicked((UserEntity) v.getTag());
                    }
                }
            });

            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof UserEntity && mListener != null) {
                        mListener.onFollowClicked((UserEntity) v.getTag());
                    }
                }
            });
        }

        void bind(UserEntity user) {
            photo.setImage(user.getProfileImageUrl());
            name.setText(user.getName());

            itemView.setTag(user);
            followBtn.setTag(user);

            // Both branches set the visibility, and the follow branch also sets the text, colour
            // and background, because a recycled holder may still carry another user's state.
            if (mLoggedInUser != null && mLoggedInUser.equals(user)) {
                followBtn.setVisibility(View.GONE);
            } else {
                followBtn.setVisibility(View.VISIBLE);

                if (mMyFollowings != null && mMyFollowings.contains(user)) {
                    followBtn.setText(R.string.UNFOLLOW);
                    //Black bg with white letters
                    followBtn.setTextColor(Color.WHITE);
                    followBtn.setBackgroundColor(Color.BLACK);
                } else {
                    followBtn.setText(R.string.FOLLOW);

                    //Black letters on a black-bordered white background
                    followBtn.setTextColor(Color.BLACK);
                    followBtn.setBackgroundResource(R.drawable.white_rect_black_border);
                }
            }
        }
    }

    private class FollowerFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty or null phrase publishes mData itself, not a copy. The item count is still
            // the list's size plus the search row.
            if (constraint == null || constraint.length() == 0) {
                if (mData != null) {
                    results.count = mData.size();
                    results.values = mData;
                }
            } else if (mData != null) {
                // Matches are case-insensitive substrings of the user's name. For example, "an"
                // matches both "Daniel" and "ANNA".
                String filterPattern = constraint.toString();
                List<UserEntity> filteredList = new ArrayList<>();
                for (UserEntity user : mData) {
                    if (user.getName().toLowerCase().contains(filterPattern.toLowerCase())) {
                        filteredList.add(user);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // When mData is null, performFiltering leaves values null, and the previous
                // filtered list stays in place.
                if (results != null && results.values != null) {
                    mFilteredData = (List<UserEntity>) results.values;

                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives a row tap with its user and a follow-button tap with its user. The adapter only
     * reports the follow tap; the caller updates the follow state and calls refreshMyFollowings or
     * notifyFollowChanged to redraw.
     */
    public interface FollowerAdapterListener {
        void onItemClicked(UserEntity user);

        void onFollowClicked(UserEntity user);
    }
}
