/*
 * Contract a settings page's host implements: the profile to show at start, its token, and a
 * callback that supplies an authorised profile context for updates.
 */
package com.misadex.vision.ui.settings;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.misadex.vision.auth.Authorizer;

public interface ManagementContextProvider {
    @NonNull Profile getInitialProfile();
    TokenInfo getInitialProfileToken();
    void provideManagementContext(Authorizer.Listener<AuthContext<Profile>> listener);
}
