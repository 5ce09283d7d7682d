/*
 * Hosts the club events fragment for one team. createIntent packs the team as a parcelable extra,
 * and onCreate creates the fragment, places it in its container and hands it that team. Non-phone
 * devices are locked to landscape, and the action bar's up button closes the activity.
 */
package com.misadex.vision.ui.mysports;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import ch.brironex.tv.data.traxis.model.MySportsTeam;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.style.ActionBarUtil;

public class MySportsMyClubActivity extends QLVActivity {
	private MySportsMyClubEventsFragment mMyClubEventsFragment;
	private boolean mPhone;
	
	public static Intent createIntent(MySportsTeam myTeam) {
		// The intent names only an action, so it resolves through a manifest entry declaring that
		// action string; the extra key must match the one read in onCreate.
		Intent intent = new Intent("ch.yuu.tv.mysports.myclub.VIEW");
		intent.putExtra("ch.yuu.tv.MY_SPORTS_TEAM", myTeam);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment repeats this same device check on its own to choose its layout.
		mPhone = AuthManager.getDevice().isNormal();

		if (!mPhone) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.my_sports_my_club_activity);

		ActionBar actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		String title = getString(R.string.title_activity_my_sports_my_club);

		ActionBarUtil.setTitle(this, title);

		mMyClubEventsFragment = MySportsMyClubEventsFragment.createInstance();

		FragmentManager fragmentManager = getFragmentManager();
		// The fragment was just created and is not yet added, so the replace runs on each
		// onCreate.
		if (!mMyClubEventsFragment.isAdded()) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.my_club_events_container, mMyClubEventsFragment).commit();
		}

		// getExtras is null for an intent without extras, so the activity expects an intent from
		// createIntent. The commit above is asynchronous: setMyClub reaches the fragment before
		// its view exists, and the fragment draws the team later in onResume.
		MySportsTeam myTeam = getIntent().getExtras().getParcelable("ch.yuu.tv.MY_SPORTS_TEAM");
		mMyClubEventsFragment.setMyClub(myTeam);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int pressedOption = menuItem.getItemId();

		switch (pressedOption) {
			case android.R.id.home:
				// Up closes this screen and returns to whatever lies beneath it, instead of
				// starting a parent activity.
				finish();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	public MySportsMyClubEventsFragment getEventsFragment() {
		return mMyClubEventsFragment;
	}
}
