/*
 * Turns account and profile calls into use case invocations: each public method packs its
 * arguments into that use case's Params, calls invoke with a lambda, and passes the result's
 * either an errorListener::handleFailure reference followed by the caller's fnR callback. The
 * twelve use cases arrive by field injection after construction, so every method depends on that
 * injection having run first. The methods share no state apart from these injected fields, and no
 * method returns a value to its caller; results reach the caller only through fnR or the
 * ErrorListener.
 */
package com.misadex.vision

import android.content.Context

import ch.brironex.tv.data.authentication.model.Profile
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.interactor.AuthenticateUseCase
import ch.brironex.tv.domain.interactor.CreateProfileUseCase
import ch.brironex.tv.domain.interactor.DeleteProfileUseCase
import ch.brironex.tv.domain.interactor.GetManagementTokenUseCase
import ch.brironex.tv.domain.interactor.GetProfileTokenUseCase
import ch.brironex.tv.domain.interactor.GetProfileUseCase
import ch.brironex.tv.domain.interactor.GetProfilesUseCase
import ch.brironex.tv.domain.interactor.LogoutUseCase
import ch.brironex.tv.domain.interactor.RefreshTokenUseCase
import ch.brironex.tv.domain.interactor.ResetPinUseCase
import ch.brironex.tv.domain.interactor.UpdateProfileUseCase
import ch.brironex.tv.domain.interactor.VerifyTokenInfoUseCase

import com.misadex.vision.ui.common.ErrorListener

import java.util.HashMap

import javax.inject.Inject

class SsoFacade @Inject constructor(private val context: Context) {

    /**
     * Each lateinit use case field is empty until the injector sets it, so a call to any method
     * before field injection throws UninitializedPropertyAccessException instead of reaching the
     * use case.
     */
    @Inject
    lateinit var authenticateUseCase: AuthenticateUseCase

    @Inject
    lateinit var createProfileUseCase: CreateProfileUseCase

    @Inject
    lateinit var deleteProfileUseCase: DeleteProfileUseCase

    @Inject
    lateinit var getManagementTokenUseCase: GetManagementTokenUseCase

    @Inject
    lateinit var getProfileTokenUseCase: GetProfileTokenUseCase

    @Inject
    lateinit var getProfileUseCase: GetProfileUseCase

    @Inject
    lateinit var getProfilesUseCase: GetProfilesUseCase

    @Inject
    lateinit var logoutUseCase: LogoutUseCase

    @Inject
    lateinit var refreshTokenUseCase: RefreshTokenUseCase

    @Inject
    lateinit var resetPinUseCase: ResetPinUseCase

    @Inject
    lateinit var updateProfileUseCase: UpdateProfileUseCase

    @Inject
    lateinit var verifyTokenInfoUseCase: VerifyTokenInfoUseCase

    /**
     * Login and password go into Params in that order, and success hands fnR a TokenInfo.
     */
    fun authenticate(login: String, password: String, fnR: (TokenInfo) -> Any, errorListener: ErrorListener) {
        authenticateUseCase.invoke(
            AuthenticateUseCase.Params(login, password)) {
            // Whatever fnR or handleFailure returns is dropped, because this method returns Unit.
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * The seven values are passed to Params by position, so swapping two of the String arguments,
     * such as email and mobile, still compiles but sends them in the wrong fields.
     */
    fun createProfile(token: String, nickname: String, email: String, mobile: String, pinCode: String, isChildProfile: Boolean, profileProtected: Boolean, fnR: (Profile) -> Any, errorListener: ErrorListener) {
        createProfileUseCase.invoke(
            CreateProfileUseCase.Params(token, nickname, email, mobile, pinCode, isChildProfile, profileProtected)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * Success yields a HashMap of String pairs instead of a Profile; logout and updateProfile use
     * the same callback shape.
     */
    fun deleteProfile(token: String, fnR: (HashMap<String, String>) -> Any, errorListener: ErrorListener) {
        deleteProfileUseCase.invoke(
            DeleteProfileUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * Params receives token, pin and adultId in that order, and success yields a new TokenInfo.
     */
    fun getManagementToken(token: String, pin: String, adultId: String, fnR: (TokenInfo) -> Any, errorListener: ErrorListener) {
        getManagementTokenUseCase.invoke(
            GetManagementTokenUseCase.Params(token, pin, adultId)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    fun getProfiles(token: String, fnR: (List<Profile>) -> Any, errorListener: ErrorListener) {
        getProfilesUseCase.invoke(
            GetProfilesUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * The profileId is sent together with the token, and success yields a TokenInfo.
     */
    fun getProfileToken(token: String, profileId: String, fnR: (TokenInfo) -> Any, errorListener: ErrorListener) {
        getProfileTokenUseCase.invoke(
            GetProfileTokenUseCase.Params(token, profileId)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    fun getProfile(token: String, fnR: (Profile) -> Any, errorListener: ErrorListener) {
        getProfileUseCase.invoke(
            GetProfileUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    fun logout(token: String, fnR: (HashMap<String, String>) -> Any, errorListener: ErrorListener) {
        logoutUseCase.invoke(
            LogoutUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    fun refreshToken(token: String, fnR: (TokenInfo) -> Any, errorListener: ErrorListener) {
        refreshTokenUseCase.invoke(
            RefreshTokenUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * notificationType goes to Params as a plain String after token and profileId, and success
     * yields a TokenInfo.
     */
    fun resetPin(token: String, profileId: String, notificationType: String, fnR: (TokenInfo) -> Any, errorListener: ErrorListener) {
        resetPinUseCase.invoke(
            ResetPinUseCase.Params(token, profileId, notificationType)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * Only the token reaches UpdateProfileUseCase.Params, so no profile fields are sent from here.
     */
    fun updateProfile(token: String, fnR: (HashMap<String, String>) -> Any, errorListener: ErrorListener) {
        updateProfileUseCase.invoke(
            UpdateProfileUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

    /**
     * fnR takes Any, so callers must cast whatever the success side delivers.
     */
    fun verifyTokenInfo(token: String, fnR: (Any) -> Any, errorListener: ErrorListener) {
        verifyTokenInfoUseCase.invoke(
            VerifyTokenInfoUseCase.Params(token)) {
            it.either(errorListener::handleFailure, fnR)
        }
    }

}
