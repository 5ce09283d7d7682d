/*
 * Shows a non-cancelable "service suspended" dialog whose only button logs the subscriber out and
 * opens the login screen. Callers get the launch intent from createIntentForServiceSuspended,
 * which stores a type extra. onCreate reads that extra and shows the dialog for the suspended
 * type. A missing or unknown type closes the activity at once.
 */
package com.misadex.vision.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.AlertDialogFragment;
import com.misadex.vision.ui.common.ThemeService;

/**
 * Activity which simply displays a login message and then logs out and presents the Login Activity
 * after the user has clicked the logout button.
 */
public class LoginMessageActivity extends QLVActivity {

	/**
	 * Extra key shared by createIntentForServiceSuspended (writes it) and onCreate (reads it);
	 * both must use the same key.
	 */
	private static final String PARAM_TYPE = "type";
	
	/**
	 * Default that getIntExtra returns when no type extra is present, which leads onCreate to
	 * finish.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_SERVICE_SUSPENDED = 1;
	
	private static Intent createIntent() {
		@SuppressWarnings("deprecation")
		final Intent intent = new Intent("ch.yuu.tv.auth.LOGIN_MESSAGE");
		// NEW_TASK with CLEAR_TASK makes this activity the root of a fresh task, so the activities
		// of the earlier task are removed and Back cannot return to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	public static Intent createIntentForServiceSuspended() {
		@SuppressWarnings("deprecation")
		final Intent intent = createIntent();
		intent.putExtra(PARAM_TYPE, TYPE_SERVICE_SUSPENDED);
		return intent;
	}
	
	@Override 
	protected void onCreate( final Bundle state ) {
		super.onCreate(state);
		
		setContentView(R.layout.login_message_activity);
                
        // Large devices are locked to landscape before the dialog is shown.
        if ( AuthManager.getDevice().isLarge() ) {
        	
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        final Intent intent = getIntent();
        final int type = intent.getIntExtra(PARAM_TYPE, TYPE_NONE);
        
        switch ( type ) {
			case TYPE_SERVICE_SUSPENDED:
				showServiceSuspenededMessage();
				break;

			case TYPE_NONE:
			default:
				finish(); // Close the activity: something is wrong.
				break;
		}
	}

	private void showServiceSuspenededMessage() {
		
		// A dialog fragment cannot be shown on an activity that is finishing or destroyed, so the
		// message is then silently skipped.
		if ( !isFinishing() && !isDestroyed() ) {
			
			final AlertDialogFragment fragment = new AlertDialogFragment();
			
			fragment.setTitle(getString(R.string.login_service_suspended_title));
			fragment.setMessage(getString(R.string.login_service_suspended));
			fragment.setPositiveButton(getString(R.string.action_logout), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick( final DialogInterface dialog, final int which ) {
					dialog.dismiss();

					// Logout runs before the login activity is started, so login begins without
					// the old subscriber session.
					AuthManager.getInstance().logoutSubscriber();
					startActivity(LoginActivity.createIntent());
				}
				
			});
			// Back and outside taps cannot dismiss the dialog, so logging out is the only way
			// forward.
			fragment.setCancelable(false);
			fragment.setOverlayBackgroundResource(ThemeService.getInstance().getTheme().backgroundResourceId);
			fragment.show(getFragmentManager(), null);
		}
	}

}
