/*
 * Loads the current subscriber's profiles and wraps them in an adapter whose rows show each
 * profile's nickname. The constructor is private, so an adapter can only be obtained through
 * createRequest. The caller must enqueue the returned request, and the finished adapter arrives
 * through the listener. Predicates choose which profiles are kept, and a null filter keeps all of
 * them.
 */
package com.misadex.vision.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.requests.GetProfilesRequest;

import java.util.ArrayList;
import java.util.List;

class ProfileListAdapter extends ArrayAdapter<Profile> {

	public static final Predicate<Profile> ALL = new Predicate<Profile>() {
		@Override
		public boolean apply( final Profile profile ) {
			return true;
		}
	};
	
	/**
	 * Keeps only profiles whose isChildProfile flag is false.
	 */
	public static final Predicate<Profile> ADULT_ONLY = new Predicate<Profile>() {
		@Override
		public boolean apply( final Profile profile ) {
			return !profile.isChildProfile;
		}
	};
	
	private final int mLayout;
	
	private ProfileListAdapter( final Context context, final int resource, final List<Profile> objects ) {
		super(context, resource, objects);
		mLayout = resource;
	}
	
	public static Request createRequest( 
			final Context context, 
			final int layout, 
			final Predicate<Profile> filter, 
			final Response.Listener<ProfileListAdapter> listener, 
			final Response.ErrorListener errorListener ) {
		
		// A subscriber context must exist. Its token is read when the request is built, not when
		// it is sent.
		final AuthContext subscriberContext = AuthManager.getInstance().getSubscriberContext();
		
		return new GetProfilesRequest(
				subscriberContext.token, 
				new Response.Listener<List<Profile>>() {

					@Override
					public void onResponse( final List<Profile> profiles ) {

						// Guava's filter is a lazy view, so it is copied into a list the adapter
						// owns. Example: three profiles, one of them a child, with ADULT_ONLY give
						// two rows.
						final ArrayList<Profile> filteredProfiles = 
								Lists.newArrayList(
										Iterables.filter(
												profiles, 
												(filter == null) ? ALL : filter));

						listener.onResponse(new ProfileListAdapter(context, layout, filteredProfiles));
					}
				},
				errorListener);
	}

	@Override
	public View getView( final int position, final View convertView, final ViewGroup parent ) {

		View v = convertView;
		ViewHolder viewHolder;

		if ( v == null ) {

			// The layout's root view must itself be a TextView, because it is cast directly below.
			v = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView) v;
			v.setTag(viewHolder);

		}
		else {
			// Recycled rows already carry their ViewHolder in the tag, so no view lookup is
			// repeated.
			viewHolder = (ViewHolder) v.getTag();
		}

		final Profile item = getItem(position);
		viewHolder.titleView.setText(item.nickname);
		return v;
	}

	private static class ViewHolder {
		private TextView titleView;
	}
}
