/*
 * Shows up to five events related to a given event, requested from the data provider once the view
 * exists. The event travels as a parcelable argument from createInstance to onCreate. The root
 * view stays hidden until the response arrives and becomes visible only for a non-empty result.
 * Phone-sized devices show the events in a horizontal list and others in a grid, both fed by one
 * event adapter. On large devices an arrow button forwards clicks to the listener set through
 * setOnArrowClickListener.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.ui.common.ExpandedGridView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.List;

public class MySportsRecommendationsFragment extends Fragment
{
    private static final int NUM_RECOMMENDATIONS = 5;
    
    private MySportsEvent mEvent;
    private boolean mPhone;
    private MySportsEventAdapter mEventAdapter;
    private OnArrowClickListener mArrowClickListener;
    private HListView mEventList;
    private ExpandedGridView mEventGrid;

    public static MySportsRecommendationsFragment createInstance(MySportsEvent event)
    {
        MySportsRecommendationsFragment mySportsRecommendationsFragment = new MySportsRecommendationsFragment();

        Bundle args = new Bundle();
        // This key must match the one read in onCreate, or the event arrives there as null.
        args.putParcelable("ch.yuu.tv.MY_SPORTS_EVENT", event);
        mySportsRecommendationsFragment.setArguments(args);

        return mySportsRecommendationsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The device class is read once here, so the list-or-grid choice stays fixed for the
        // fragment's life.
        mPhone = AuthManager.getDevice().isNormal();
        if (getArguments() != null)
        {
            this.mEvent = getArguments().getParcelable("ch.yuu.tv.MY_SPORTS_EVENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.my_sports_recommendations_fragment, container, false);
        view.setVisibility(View.GONE);
        // The view starts gone and not user-visible; the response callback sets the hint to true
        // whether or not any events came back.
        setUserVisibleHint(false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        final MySportsDataProvider dataProvider = DataProviderFactory.createMySportsDataProvider();
        if (!mPhone)
        {
            mEventGrid = (ExpandedGridView) view.findViewById(R.id.event_recommendations);
            mEventGrid.setVisibility(View.GONE);
        }
        else
        {
            mEventList = (HListView) view.findViewById(R.id.event_recommendations);
            Space space = new Space(view.getContext());
            // The spacer is added as a non-selectable footer, leaving a gap one divider wide after
            // the last item.
            space.setLayoutParams(new AbsHListView.LayoutParams(
                    view.getResources().getDimensionPixelSize(R.dimen.my_sports_details_recommendation_list_divider_width),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mEventList.addFooterView(space, null, false);
            mEventList.setVisibility(View.GONE);
        }
        dataProvider.getRecommendationsRelatedToEvent(mEvent, NUM_RECOMMENDATIONS, new Response.Listener<List<MySportsEvent>>()
        {
            @Override
            public void onResponse(List<MySportsEvent> response)
            {
                // return examination (crash)
                if (!isAdded()) return;

                // A null or empty list keeps the whole fragment hidden.
                if (response != null && response.size() != 0)
                {
                    view.setVisibility(View.VISIBLE);
                }
                else
                {
                    view.setVisibility(View.GONE);
                }
                setUserVisibleHint(true);
                mEventAdapter = new MySportsEventAdapter(getActivity(), response, 1);
                // the scroll container stays disabled while the grid adapter is set
                if (!mPhone)
                {
                    view.findViewById(R.id.event_recommendations_scroll).setEnabled(false);
                    mEventGrid.setFocusable(false);
                    mEventGrid.setAdapter(mEventAdapter);
                    mEventGrid.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.event_recommendations_scroll).setEnabled(true);
                }
                else
                {
                    mEventList.setFocusable(false);
                    mEventList.setAdapter(mEventAdapter);
                    mEventList.setVisibility(View.VISIBLE);
                }
            }
        }, null);
        // The arrow is wired only on large devices; this check is separate from mPhone.
        if (AuthManager.getDevice().isLarge())
        {
            view.findViewById(R.id.action_navigate_to_recommendations).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A click with no listener registered does nothing; the listener is read at
                    // click time, so it can be set after the view is created.
                    if (mArrowClickListener != null) mArrowClickListener.onArrowClick();
                }
            });
        }
    }

    public void setOnArrowClickListener(OnArrowClickListener listener)
    {
        mArrowClickListener = listener;
    }

    public interface OnArrowClickListener
    {
        public void onArrowClick();
    }
}
