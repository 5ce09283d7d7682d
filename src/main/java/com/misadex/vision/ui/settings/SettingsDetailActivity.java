/*
 * Hosts a single settings screen chosen by an integer ID, and provides auth contexts to the
 * fragments it shows. createIntent sends some IDs to a browser URL; for the rest it builds an
 * action intent carrying the ID. onCreate takes the ID from saved state or the intent, and
 * presentFragment builds the matching fragment through SettingsFactory. As
 * ManagementContextProvider it reuses a valid management token or authorizes a new one before
 * calling back. A standalone flag, set by createDebugIntent, changes Up navigation and disables
 * token refresh.
 */
package com.misadex.vision.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.login.AuthorizerFactory;
import com.misadex.vision.ui.login.LoginActivity;

public class SettingsDetailActivity extends QLVActivity implements ManagementContextProvider {

    /**
     * Set to true only by createDebugIntent; read through isStandaloneDebugPreferences.
     */
    private static final String ARG_STANDALONE = "standalone";

    private static final String TAG = "SettingsDetailActivity";

    /**
     * The ID of the shown settings screen. It starts at -1 and is saved under the same key as the
     * intent extra, so a recreated activity shows the same screen.
     */
    private int mPresentedFragmentIndex = -1;

    /**
     * The contact, help, imprint and terms-of-use IDs open their URL string resource in a browser.
     * Every other ID yields an intent with the custom action and the ID stored as an extra.
     */
    public static Intent createIntent(Context context, int fragmentIndex) {
        switch (fragmentIndex) {
            case R.id.settings_contact:
                return createBrowserIntent(context.getString(R.string.settings_contact_url));
            case R.id.settings_help:
                return createBrowserIntent(context.getString(R.string.settings_help_url));
            case R.id.settings_imprint:
                return createBrowserIntent(context.getString(R.string.settings_imprint_url));
            case R.id.settings_terms_of_use:
                return createBrowserIntent(context.getString(R.string.settings_terms_of_use_url));
            default:
                Intent intent = new Intent("ch.yuu.tv.settings.detail.VIEW");
                intent.putExtra("ch.yuu.tv.EXTRA_ID", fragmentIndex);
                return intent;
        }
    }

    @NonNull private static Intent createBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent createDebugIntent() {
        // A null context works here because settings_debug_preferences takes the default branch,
        // which does not touch the context.
        Intent intent = SettingsDetailActivity.createIntent(null, R.id.settings_debug_preferences);
        intent.putExtra(ARG_STANDALONE, true);
        return intent;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key onCreate reads, so the saved value and the intent extra share
        // one lookup path.
        outState.putInt("ch.yuu.tv.EXTRA_ID", mPresentedFragmentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("ch.yuu.tv.EXTRA_ID")) {
            mPresentedFragmentIndex = savedInstanceState.getInt("ch.yuu.tv.EXTRA_ID");
            // presentFragment keeps a fragment the framework already restored, so one instance
            // remains.
            presentFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, so after recreation the ID shown before wins over the
        // launching intent's extra.
        if (savedInstanceState != null && savedInstanceState.containsKey("ch.yuu.tv.EXTRA_ID")) {
            mPresentedFragmentIndex = savedInstanceState.getInt("ch.yuu.tv.EXTRA_ID");
        } else if (getIntent().getExtras().containsKey("ch.yuu.tv.EXTRA_ID")) {
            mPresentedFragmentIndex = getIntent().getExtras().getInt("ch.yuu.tv.EXTRA_ID");
        }

        setContentView(R.layout.settings_detail_activity);

        ActionBar actionBar = getActionBar();
        // Shows the Up affordance without the home icon; Up is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        presentFragment();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent;
                // Normally returns to MainActivity: CLEAR_TOP removes activities above it and
                // SINGLE_TOP reuses its instance. The standalone debug screen goes to the login
                // screen instead.
                if (!isStandaloneDebugPreferences()) {
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else {
                    intent = LoginActivity.createIntent();
                }
                startActivity(intent);
                // Closes this detail screen after the target activity is started.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void presentFragment() {
        Fragment fragment = SettingsFactory.createFragment(mPresentedFragmentIndex);
        // Runs from both onCreate and onRestoreInstanceState. The empty-container check stops the
        // second call from stacking another fragment. Nothing is committed while the activity is
        // finishing.
        if (!isFinishing() && fragment != null
                && getFragmentManager().findFragmentById(R.id.content) == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment);
            transaction.commit();
        }
    }

    @Override @NonNull public Profile getInitialProfile() {
        return AuthManager.getInstance().getProfileContext().userInfo;
    }

    @Override public TokenInfo getInitialProfileToken() {
        return AuthManager.getInstance().getProfileToken();
    }

    /**
     * A missing or expired management token triggers a management authorizer built from the
     * initial profile. Otherwise the listener gets the stored management context straight away.
     */
    @Override public void provideManagementContext(final Authorizer.Listener<AuthContext<Profile>> listener) {
        TokenInfo managementToken = AuthManager.getInstance().getManagementToken();

        if (managementToken == null || managementToken.isExpired()) {
            Authorizer authorizer = AuthorizerFactory.createManagementAuthorizer(this, getInitialProfile(), new Authorizer.Listener<TokenInfo>() {
                        @Override public void onAuthorization(TokenInfo tokenInfo) {
                            // Stores the new token before getManagementContext is read, so the
                            // listener gets a context that holds it.
                            AuthManager.getInstance().authenticateManagement(tokenInfo);
                            if (listener != null) {
                                listener.onAuthorization(AuthManager.getInstance().getManagementContext());
                            }
                        }
                    },
                    new ErrorListener(SettingsDetailActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If authorization fails, dismissing the error dialog closes the whole
                            // activity.
                            finish();
                        }
                    })
            );
            TokenInfo profileToken = AuthManager.getInstance().getProfileToken();
            // Authorization starts from the current profile token.
            authorizer.authorize(profileToken);
        } else {
            listener.onAuthorization(AuthManager.getInstance().getManagementContext());
        }
    }

    @Override protected void refreshToken() {
        // The standalone debug screen skips the inherited token refresh and only logs a warning.
        if (!isStandaloneDebugPreferences()) {
            super.refreshToken();
        } else {
            Log.w(TAG, "refreshToken() disabled!");
        }
    }

    protected boolean isStandaloneDebugPreferences() {
        Intent intent = getIntent();
        // Returns false for a null intent or a missing extra.
        return intent != null && intent.getBooleanExtra(ARG_STANDALONE, false);
    }
}
