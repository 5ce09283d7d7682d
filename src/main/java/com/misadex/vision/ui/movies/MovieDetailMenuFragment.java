/*
 * Shows the action menu for a movie (watch, trailer, wishlist, push and pull to TV) and forwards
 * taps to the hosting MovieDetailActivity. Media may arrive before the view exists: updateMedia
 * always stores it but only applies it once onViewCreated has set mReady, and onViewCreated then
 * replays any stored media. adjustPullIcon may be called from any thread and posts its change to
 * the UI thread.
 */
package com.misadex.vision.ui.movies;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.common.Button;

public class MovieDetailMenuFragment extends Fragment {

    private LinearLayout mCompanionContainer;

    private Button mPullBtn, mPushBtn;

    private Media mMedia;
    private View mWatchBtn,mTrailerBtn;
    private TextView mWishlistBtn;
    private TextView mBuyContentText;

    /**
     * Set at the end of onViewCreated; before that, updateMedia only stores the media.
     */
    private boolean mReady = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movie_detail_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a MovieDetailActivity, otherwise this cast throws ClassCastException.
        final MovieDetailActivity activity = (MovieDetailActivity)getActivity();
        mBuyContentText = (TextView) view.findViewById(R.id.buy_content_on_tv);

        mWatchBtn = view.findViewById(R.id.action_watch);
        mWatchBtn.setVisibility(View.GONE);
        mWatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.watch();
            }
        });

        mTrailerBtn = view.findViewById(R.id.action_trailer);
        // Starts visible; updateMedia decides the final visibility.
        mTrailerBtn.setVisibility(View.VISIBLE);
        mTrailerBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                activity.watchTrailer();
            }
        });


        mWishlistBtn = view.findViewById(R.id.action_wishlist);
        mWishlistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleWishlist();
            }
        });

        mCompanionContainer = view.findViewById(R.id.companion_container);

        mPushBtn = view.findViewById(R.id.btn_push_to_tv);
        mPullBtn = view.findViewById(R.id.btn_pull);

        mReady = true;
        if (mMedia != null) {
            updateMedia(mMedia);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * An enabled pull button is white, a disabled one gray; the change is skipped if the button
     * has not been looked up yet. getActivity() must be non-null when this is called.
     */
    public void adjustPullIcon(final boolean enable) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mPullBtn != null) {
                    mPullBtn.setEnabled(enable);
                    mPullBtn.setTextColor(enable ? Color.WHITE : Color.GRAY);

                }
            }
        });

    }

    public void updateMedia(final Media media) {
        mMedia = media;
        if (mReady) {

            // The watch button starts hidden and appears only for entitled media on large devices.
            // Non-entitled media disable and grey the push button, and place the buy text
            // bottom-left on phones, top-left otherwise.
            if (media.isEntitled()) {
                if(AuthManager.getDevice().isLarge()) {
                    mWatchBtn.setVisibility(View.VISIBLE);
                }
                mBuyContentText.setText("");
            } else {


                // disable pushing to the TV
                mPushBtn.setEnabled(false);
                mPushBtn.setTextColor(Color.GRAY);

                if(AuthManager.getDevice().isNormal()) {
                    mBuyContentText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                } else {
                    mBuyContentText.setGravity(Gravity.LEFT | Gravity.TOP);
                }
            }
            // Visible only when a trailer exists and the media is entitled or the device is large.
            mTrailerBtn.setVisibility(media.trailer != null && (media.isEntitled() || AuthManager.getDevice().isLarge()) ? View.VISIBLE : View.GONE);

            if (media.hasFlag(2097152)) {
                mWishlistBtn.setText(R.string.action_remove_from_wishlist);
            } else {
                mWishlistBtn.setText(R.string.action_add_to_wishlist);
            }
        }
    }
}
