/*
 * Reads a Media from its arguments and hosts a child list fragment, passing the same Media on to
 * it. The list fragment shows items through MediaArrayAdapter with the movie_item layout.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.ui.movies.MediaArrayAdapter;

import java.util.ArrayList;

public class RecommendationsColumnFragment extends Fragment {

	protected Media mMedia;
	
	public static RecommendationsColumnFragment newInstance() {
		RecommendationsColumnFragment fragment = new RecommendationsColumnFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The arguments must hold the media under this key, or getArguments() returns null and
		// this throws.
		mMedia = (Media) getArguments().getParcelable("ch.yuu.tv.MEDIA");
		
		Bundle extras = new Bundle();
		extras.putParcelable("ch.yuu.tv.MEDIA", mMedia);
		
		RecommendationsListFragment listFragment = RecommendationsListFragment.createInstance();
		listFragment.setArguments(extras);
		
		// The child is added only when its container is empty, so recreation does not stack
		// duplicates; otherwise the newly built list fragment is simply dropped.
		if (getChildFragmentManager().findFragmentById(R.id.recommendation_column_list_container) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.recommendation_column_list_container, listFragment).commit();
		}
		
		return inflater.inflate(R.layout.recommendation_column, container, false);
	}
	
	public static class RecommendationsListFragment extends ListFragment {
		
		MediaArrayAdapter adapter;
		
		Media mMedia;
		
		public static RecommendationsListFragment createInstance() {
			return new RecommendationsListFragment();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// The adapter starts with an empty list.
			ArrayList<Media> mediaList = new ArrayList<Media>();
			adapter = new MediaArrayAdapter(getActivity(), R.layout.movie_item, mediaList);
			
			setListAdapter(adapter);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			return inflater.inflate(R.layout.recommendations_list_fragment, container, false);
		}
		
	}
	
}
