/*
 * Shows titles similar to one title, split into a list of TV events and a list of movies.
 * createInstance stores the title id and, from the media's flags, which kind of recommendation
 * request to send, and onCreate reads both back. onViewCreated wraps both list views in a
 * ListViewWrapper, whatever widget class the layout uses, and sends one request tagged with mTag
 * while the whole view stays hidden. The response fills the two adapters by media type, shows or
 * hides the view, and notifies the OnRecommendationLoadedListener; isAccessible then reports
 * whether anything came back. onDestroyView cancels the pending request by its tag.
 */
package com.misadex.vision.ui.events;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Space;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Response;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.VGridView;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MediaArrayAdapter;
import com.misadex.vision.ui.movies.MovieDetailActivity;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class TitleRecommendationsFragment extends Fragment {
	/**
	 * Maximum number of titles asked from the server in one request of each kind.
	 */
	private static final int NUM_RECOMMENDATIONS_VOD = 5;
	private static final int NUM_RECOMMENDATIONS_TV  = 5;
	
	private static final String TAG = TitleRecommendationsFragment.class.getSimpleName();
	private static final Random RANDOM = new SecureRandom();

	/**
	 * Per-instance request tag: TAG followed by "@" and a random number from 0 to 9999. It is used
	 * both to queue this fragment's request and to cancel it.
	 */
	private final String mTag = TAG + "@" + RANDOM.nextInt(10000);
    private String mTitleId;
    /**
     * Holds 16384 or 65536 from createInstance. Without arguments it stays 0, which matches no
     * case, so no request is sent.
     */
    private int mSource;
    /**
     * Starts true and only becomes false after an empty response, so isAccessible returns true
     * while nothing has arrived yet.
     */
    private boolean mAccessible = true;

    private ListViewWrapper movieList;
    private ListViewWrapper eventList;
    private MediaArrayAdapter mMovieAdapter;
    private MediaArrayAdapter mEventAdapter;
    private Button mNavigateBtn;
    
    private OnRecommendationLoadedListener mRecommendationListener;
    private OnArrowClickListener mArrowClickListener;

    public static interface OnRecommendationLoadedListener {
    	void onRecommedationLoaded();
    }
    
    public static interface OnArrowClickListener {
    	void onArrowClick();
    }
    
    public static TitleRecommendationsFragment createInstance(Media m) {
        TitleRecommendationsFragment frag = new TitleRecommendationsFragment();
        
        Bundle b = new Bundle();
        b.putString("ch.yuu.tv.EXTRA_ID", m.titleId);

        // 65536 is checked first, so media carrying both flags gets the event request. Media with
        // neither flag throws, so a fragment is only created for these two sources.
        if(m.hasFlag(65536)){
        	b.putInt("ch.yuu.tv.SOURCE", 65536);
        } else if(m.hasFlag(16384)){
        	b.putInt("ch.yuu.tv.SOURCE", 16384);
        } else {
        	throw new IllegalArgumentException("Sorry, unknown media type for recommendations");
        }
        
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {            
            mTitleId = getArguments().getString("ch.yuu.tv.EXTRA_ID");
            mSource  = getArguments().getInt("ch.yuu.tv.SOURCE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.title_recommendations_fragment, container, false);
        // The view stays hidden, and the user visible hint stays false, until the response
        // arrives.
        rootView.setVisibility(View.GONE);
        setUserVisibleHint(false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        movieList = ListViewWrapper.factory(view.findViewById(R.id.movie_recommendations));
        eventList = ListViewWrapper.factory(view.findViewById(R.id.event_recommendations));
        
        // Item clicks open detail screens only on devices that report isNormal; on other devices
        // this method sets no click listener.
        final boolean isDeviceThumb = AuthManager.getDevice().isNormal();
        if(isDeviceThumb) {
            movieList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // position is an adapter index. HListViewWrapper subtracts its header before
                    // passing it on, so it matches the adapter.
                    Intent i = MovieDetailActivity.createIntent(mMovieAdapter.getItem(position).titleId);
                    startActivity(i);
                }
            });
            eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {                        
                    Intent intent = MediaDetailActivity.createIntent(mEventAdapter.getItem(position));
                    startActivity(intent);
                }
            });
        }        
        
        // Each list stays hidden until at least one item of its type has been added.
        movieList.setVisibility(View.GONE);
        eventList.setVisibility(View.GONE);
        mMovieAdapter = new MediaArrayAdapter(getActivity(), R.layout.movie_item);
        mEventAdapter = new MediaArrayAdapter(getActivity(), R.layout.event_recommendation_item);
        movieList.setAdapter(mMovieAdapter);
        eventList.setAdapter(mEventAdapter);

        AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();

        Response.Listener<List<Media>> listener = new Response.Listener<List<Media>>() {
            @Override
            public void onResponse(List<Media> response) {
                // The response can arrive after the fragment has been detached; it is then
                // ignored.
                if(isAdded()) {
                    // An empty response hides the whole fragment view and marks it not accessible;
                    // any item shows it.
                    if(response.size() == 0) {
                    	mAccessible = false;
                    	view.setVisibility(View.GONE);
                    } else {
                    	mAccessible = true;
                    	view.setVisibility(View.VISIBLE);
                    }
                        
                    
                    // The hint is set to true on both branches, including for an empty result.
                    setUserVisibleHint(true);

                    // Type 1 goes to the event list and type 2 to the movie list; any other type
                    // is logged and dropped. A response with types 2, 1 and 3 gives one movie and
                    // one event, and both lists become visible.
                    for (Media media : response) {
                    	switch (media.type) {
                    	case 1: {
                    		mEventAdapter.add(media);
                    		eventList.setVisibility(View.VISIBLE);
                    		break;
                    	}
                    	case 2: {
                    		mMovieAdapter.add(media);
                    	    movieList.setVisibility(View.VISIBLE);
                    		break;
                    	}
                    	default: {
                    		Log.w(TAG, "whoops, got a media item with unknown type - don't add");
                    		break;
                    	}
                    	}
                    }

                    // Splitting happens after all items have been added. Only VGridViewWrapper
                    // does anything with it.
                    if(AuthManager.getDevice().isLarge()) {
                    	eventList.splitAdapter(mEventAdapter);
                    	movieList.splitAdapter(mMovieAdapter);
                    }
                    
                    // The listener is told about an empty result as well, after mAccessible has
                    // been updated.
                    if (mRecommendationListener != null){
                    	mRecommendationListener.onRecommedationLoaded();
                    }
                }
            }
        };

        // 16384 sends the VOD request and 65536 sends the event request. Any other value sends
        // nothing, and the view then stays hidden.
        switch (mSource){
        case 16384:{
        	RecommendationsRequest vodRequest = RecommendationsRequest.similarToVODTitle(mTitleId, NUM_RECOMMENDATIONS_VOD, profile, listener);
            Traxis.add(vodRequest, mTag);        	
        	break;
        }
        case 65536:{
        	RecommendationsRequest eventRequest = RecommendationsRequest.similarToEventTitle(mTitleId, NUM_RECOMMENDATIONS_TV, profile, listener);
            Traxis.add(eventRequest, mTag);       	
        	break;
        }
        default:{
            Log.d(TAG, "unknown source type for recommendations!");
        }
        }
        
        // The navigate button is only looked up on large devices, where the layout must contain it
        // as this Button type.
        if(AuthManager.getDevice().isLarge()) {
            mNavigateBtn = (Button) view.findViewById(R.id.action_navigate_to_recommendations);
            mNavigateBtn.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				
    				if (mArrowClickListener != null)
    					mArrowClickListener.onArrowClick();    				
    			}
    		});            
        }        
    }

    /**
     * Cancelled requests do not deliver a response. The request is sent only in onViewCreated, so
     * it is cancelled only when that view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Traxis.cancelAll(mTag);
    }
    
    public void setOnRecommendationLoadListener(OnRecommendationLoadedListener l){
    	mRecommendationListener = l;
    }
    
    public void setOnArrowClickListener(OnArrowClickListener l) {
    	mArrowClickListener = l;
    }
    
    public boolean isAccessible(){
    	return mAccessible;
    }

    /**
     * Gives one adapter, click and split interface over three widget classes that share no common
     * adapter API. factory returns the wrapper for the first class the view matches, in the order
     * shown; a null view or an unknown class throws.
     */
    static abstract class ListViewWrapper<T extends View> {
        private final T mView;
        public ListViewWrapper(T view) {
            Preconditions.checkNotNull(view);
            mView = view;
        }

        public static ListViewWrapper<?> factory(View view) {
            Preconditions.checkNotNull(view);
            if(view instanceof VGridView) {
                return new VGridViewWrapper((VGridView) view);
            }
            if(view instanceof HListView) {
                return new HListViewWrapper((HListView) view);
            }
            if(view instanceof GridView) {
                return new GridViewWrapper((GridView) view);
            }

            throw new IllegalArgumentException(String.format("no ListViewWrapper factory found for %s", view.getClass()));
        }

        public T getView() {
            return mView;
        }

        public void setVisibility(int visibility) {
            mView.setVisibility(visibility);
        }

        public abstract void setAdapter(ListAdapter adpater);
        public abstract void setOnItemClickListener(AdapterView.OnItemClickListener listener);
        public abstract void splitAdapter(MediaArrayAdapter adpater);
    }

    /**
     * Plain GridView: adapter and click listener are passed straight through, and splitting does
     * nothing.
     */
    static class GridViewWrapper extends ListViewWrapper<GridView> {
        public GridViewWrapper(GridView view) {
            super(view);
        }

        @Override
        public void setAdapter(ListAdapter adpater) {
            getView().setAdapter(adpater);
        }

        @Override
        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            getView().setOnItemClickListener(listener);
        }

        @Override
        public void splitAdapter(MediaArrayAdapter adpater) {
        }
    }

    static class VGridViewWrapper extends ListViewWrapper<VGridView> {
        public VGridViewWrapper(VGridView view) {
            super(view);
        }

        @Override
        public void setAdapter(ListAdapter adpater) {
            // The cast requires a MediaArrayAdapter; any other ListAdapter throws
            // ClassCastException.
            MediaArrayAdapter mediaAdapter = (MediaArrayAdapter) adpater;
            getView().setAdapter(mediaAdapter);
        }

        @Override
        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            // VGridView's columns open the clicked media themselves.
        }

        @Override
        public void splitAdapter(MediaArrayAdapter adpater) {
            getView().splitAdapter(adpater);
        }
    }

    static class HListViewWrapper extends ListViewWrapper<HListView> {
        public HListViewWrapper(HListView view) {
            super(view);
            // Adds a non-selectable Space of default_space width as header and as footer, which
            // pads the first and last items from the edges. The count checks keep a second wrapper
            // around the same view from adding more padding.
            int sizing = view.getResources().getDimensionPixelSize(R.dimen.default_space);
            if (view.getHeaderViewsCount() == 0) {
            	Space space = new Space(view.getContext());
            	space.setLayoutParams(new AbsHListView.LayoutParams(sizing, AbsHListView.LayoutParams.MATCH_PARENT));
                view.addHeaderView(space, null, false);
            }
            if(view.getFooterViewsCount() == 0) {
            	Space space = new Space(view.getContext());
            	space.setLayoutParams(new AbsHListView.LayoutParams(sizing, AbsHListView.LayoutParams.MATCH_PARENT));
                view.addFooterView(space, null, false);
            }
        }

        @Override
        public void setAdapter(ListAdapter adpater) {
            getView().setAdapter(adpater);
        }

        @Override
        public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
            // Adapts the library's listener to the framework listener; parent is passed as null
            // because the two AdapterView types differ. The header count is subtracted, so
            // position 1, the first item after the padding header, reaches the listener as 0.
            getView().setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
                    if(listener != null) {
                        listener.onItemClick(null, view, position - getView().getHeaderViewsCount(), id);
                    }
                }
            });
        }

        /**
         * Horizontal lists are not split.
         */
        @Override
        public void splitAdapter(MediaArrayAdapter adpater) {
        }
    }
}
