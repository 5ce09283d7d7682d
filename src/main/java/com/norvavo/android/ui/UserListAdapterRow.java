/*
 * A row showing a user's name and avatar. setUser shows the placeholder image at once and asks the
 * injected loader to fetch the avatar URL, with this row as the callback. onImageLoaded applies a
 * bitmap only if its URL still matches the bound user's URL, so a late result for a previous user
 * is dropped. Injection is skipped in edit mode, leaving imageLoader null, which setUser checks
 * before loading.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;

import ext.javax.inject.Inject;

public class UserListAdapterRow extends LinearLayout implements LocalAsyncImageLoader.LoadNotify {

	@Inject LocalAsyncImageLoader imageLoader;
	RoundImageView avatar;
	TextView userName;
	User user;
	
	public UserListAdapterRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			DaggerInjector.get().inject(this);
		}
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		avatar = (RoundImageView) findViewById(R.id.applause_user_avatar);
		userName = (TextView) findViewById(R.id.applause_user_name);
		
	}
	
	public void setUser(User user) {
		this.user = user;
		userName.setText(user.getName());
		// The placeholder is set first so a reused row never keeps the previous user's avatar
		// while loading.
		avatar.setImageResource(R.drawable.applause_avatar);
		if (user.getAvatarUrl() != null && imageLoader != null) {
			imageLoader.loadNetwork(user.getAvatarUrl(), this);
		}
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String url) {
		// A null bitmap or a stale URL leaves the placeholder or the current image in place.
		if (bitmap != null && url.equals(user.getAvatarUrl())) {
			avatar.setImageBitmap(bitmap);
		}
	}

	
}
