/*
 * Applies single-setting changes to one user profile and keeps the in-memory Profile in step with
 * the server. Each update method builds a request, tags it and puts it on the shared queue; only
 * when the server confirms does the success callback write the new value into mProfile and pass
 * that same Profile object to the caller's listener, while failures go to the error listener and
 * leave mProfile as it was. Contact, pin and protection fields go through SaveProfileRequest,
 * other settings through UpdateProfileRequest with an AuthContext, and language changes first run
 * a ProfileRequest.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.ViewingPeriods;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.common.base.Preconditions;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.json.ProfileMapper;
import com.misadex.vision.traxis.json.ViewingPeriodMapper;
import com.misadex.vision.traxis.requests.ProfileRequest;
import com.misadex.vision.traxis.requests.UpdateProfileRequest;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class UpdateProfileFacade {

    /**
     * A single shared constant tag, so cancelAll on one facade also cancels requests queued by any
     * other facade on the same queue.
     */
    private static final String TAG = "UpdateProfileFacade";

    /**
     * Joda's ISO basic form: date and time without separators, plus milliseconds and offset; used
     * for the first-installation timestamp.
     */
    private static final DateTimeFormatter FMT = ISODateTimeFormat.basicDateTime();

    /**
     * Changed in place by success callbacks and passed back to listeners, so anyone holding this
     * Profile sees each change once its request succeeds.
     */
    private final Profile mProfile;
    private final RequestQueue mQueue;

    public UpdateProfileFacade(final Profile profile,
                               final RequestQueue queue) {
        // A null profile or queue fails here with NullPointerException rather than on first use.
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(queue);
        mProfile = profile;
        mQueue = queue;
    }

    /**
     * Sends the nickname with the token string; token must not be null, because getToken() is
     * called while building the request, before anything is queued.
     */
    public void updateName(final String name,
                           final TokenInfo token,
                           final Response.Listener<Profile> listener,
                           final Response.ErrorListener errorListener) {
        final SaveProfileRequest r =
                new SaveProfileRequest(SaveProfileRequest.PARAM_NICKNAME,
                        name,
                        token.getToken(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                // Written only in the success callback, so a failed request leaves
                                // the old nickname in place.
                                mProfile.nickname = name;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        }, errorListener);
        addRequest(r);
    }

    /**
     * Same flow as updateName for the e-mail field: the local email changes only after the server
     * accepts it.
     */
    public void updateEmail(final String email,
                            final TokenInfo token,
                            final Response.Listener<Profile> listener,
                            final Response.ErrorListener errorListener) {
        final SaveProfileRequest r =
                new SaveProfileRequest(SaveProfileRequest.PARAM_EMAIL,
                        email,
                        token.getToken(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                mProfile.email = email;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        }, errorListener);
        addRequest(r);
    }

    /**
     * Same flow for the mobile number; a null token throws before queueing.
     */
    public void updateMobile(final String mobile,
                             final TokenInfo token,
                             final Response.Listener<Profile> listener,
                             final Response.ErrorListener errorListener) {
        final SaveProfileRequest r =
                new SaveProfileRequest(SaveProfileRequest.PARAM_MOBILE,
                        mobile,
                        token.getToken(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                mProfile.mobile = mobile;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        }, errorListener);
        addRequest(r);
    }

    public void updateIsChildProfile(final boolean isChildProfile,
                                     final TokenInfo token,
                                     final Response.Listener<Profile> listener,
                                     final Response.ErrorListener errorListener) {
        final SaveProfileRequest r =
                new SaveProfileRequest(SaveProfileRequest.PARAM_IS_CHILD_PROFILE,
                        String.valueOf(isChildProfile),
                        token.getToken(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                mProfile.isChildProfile = isChildProfile;
                                // Local only, not sent: a child profile now needs the adult pin
                                // for management, any other profile the profile pin.
                                mProfile.managementAuthType =
                                        isChildProfile ? AuthType.AdultPinRequired : AuthType.ProfilePinRequired;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        }, errorListener);
        addRequest(r);
    }

    /**
     * The new pin is sent but not kept in mProfile; the listener receives the Profile unchanged.
     */
    public void updatePin(final String pin,
                              final TokenInfo token,
                              final Response.Listener<Profile> listener,
                              final Response.ErrorListener errorListener) {
        final SaveProfileRequest r =
                new SaveProfileRequest(SaveProfileRequest.PARAM_PINCODE,
                        pin,
                        token.getToken(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        }, errorListener);
        addRequest(r);
    }

    public void updateProfilePinRequired(final boolean required,
                                         final TokenInfo token,
                                         final Response.Listener<Profile> listener,
                                         final Response.ErrorListener errorListener) {
        // The request carries required itself, since type equals ProfilePinRequired exactly when
        // required is true; the AuthType goes into profileAuthType on success.
        final AuthType type = required ? AuthType.ProfilePinRequired : AuthType.NoPinRequired;
        updatePinRequirement(SaveProfileRequest.PARAM_PROFILE_PROTECTED,
                type == AuthType.ProfilePinRequired,
                token,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(final Void res) {
                        mProfile.profileAuthType = type;
                        if (listener != null) {
                            listener.onResponse(mProfile);
                        }
                    }
                },
                errorListener);
    }

    public void updateAdultPinRequired(final boolean required,
                                       final TokenInfo token,
                                       final Response.Listener<Profile> listener,
                                       final Response.ErrorListener errorListener) {
        // Sends the same boolean as updateProfilePinRequired; on success the resulting AuthType is
        // stored in adultAuthType.
        final AuthType type = required ? AuthType.ProfilePinRequired : AuthType.NoPinRequired;
        updatePinRequirement(SaveProfileRequest.PARAM_ADULT_PROTECTED,
                type == AuthType.ProfilePinRequired,
                token,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(final Void res) {
                        mProfile.adultAuthType = type;
                        if (listener != null) {
                            listener.onResponse(mProfile);
                        }
                    }
                },
                errorListener);
    }

    public void updatePurchasePinRequired(final boolean required,
                                          final TokenInfo token,
                                          final Response.Listener<Profile> listener,
                                          final Response.ErrorListener errorListener) {
        final AuthType type = required ? AuthType.ProfilePinRequired : AuthType.NoPinRequired;
        // Unlike the two boolean flags, purchase protection is sent as the string ProfileMapper
        // produces from the AuthType.
        updatePinRequirement(SaveProfileRequest.PARAM_PURCHASE_PROTECTION,
                ProfileMapper.authTypeToString(type),
                token,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(final Void res) {
                        mProfile.purchaseAuthType = type;
                        if (listener != null) {
                            listener.onResponse(mProfile);
                        }
                    }
                },
                errorListener);
    }

    /**
     * Shared by the three pin-protection setters: value.toString() turns a Boolean into "true" or
     * "false" and passes a String through, and a null value throws before queueing. The listener
     * gets null because each caller's wrapper reads mProfile instead.
     */
    protected void updatePinRequirement(final String param,
                                        final Object value,
                                        final TokenInfo token,
                                        final Response.Listener<Void> listener,
                                        final Response.ErrorListener errorListener) {
        final SaveProfileRequest r =
                new SaveProfileRequest(param,
                        value.toString(),
                        token.getToken(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            }
                        }, errorListener);
        addRequest(r);
    }

    /**
     * Sent as the profile property "personalized" with "true" or "false" through an
     * UpdateProfileRequest and an AuthContext built from token; recommendationsEnabled changes on
     * success.
     */
    public void updateRecommendationOptIn(final boolean enable,
                                          final TokenInfo token,
                                          final Response.Listener<Profile> listener,
                                          final Response.ErrorListener errorListener) {
        final AuthContext<Profile> ctx = createAuthContext(token);
        addRequest(new UpdateProfileRequest("personalized", Boolean.toString(enable), ctx,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(final Void response) {
                        mProfile.recommendationsEnabled = enable;
                        if (listener != null) {
                            listener.onResponse(mProfile);
                        }
                    }
                }, errorListener));
    }

    /**
     * Switches opt-in to the opposite state and, after that succeeds, back to the original; only
     * when both succeed does the caller's listener run. Example: with recommendations enabled, the
     * first request sends false and sets the local flag to false, the second sends true and
     * restores it. If the second fails, the error listener fires and the local flag stays flipped.
     */
    public void clearRecommendationHistory(final TokenInfo mgmtToken,
                                           final Response.Listener<Profile> listener,
                                           final Response.ErrorListener errorListener) {
        // Captured before the first request because the first success callback overwrites
        // mProfile.recommendationsEnabled.
        final boolean status = mProfile.recommendationsEnabled;
        updateRecommendationOptIn(!status, mgmtToken, new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(final Profile response) {
                        updateRecommendationOptIn(status,
                                mgmtToken,
                                listener,
                                errorListener);
                    }
                },
                errorListener);
    }

    /**
     * Stored under the named property ATP.Color; mProfile.color changes only on success.
     */
    public void updateColor(final String color,
                            final TokenInfo token,
                            final Response.Listener<Profile> listener,
                            final Response.ErrorListener errorListener) {
        addRequest(
                UpdateProfileRequest.updateNamedProperty("ATP.Color",
                        color,
                        createAuthContext(token),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void response) {
                                mProfile.color = color;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        },
                        errorListener));
    }

    /**
     * The stored value is the current TraxisClock time formatted with FMT; locally only the
     * isFirstInstallDone flag is set, not the time itself.
     */
    public void touchInstallationDone(final TokenInfo token,
                                      final Response.Listener<Profile> listener,
                                      final Response.ErrorListener errorListener) {
        final AuthContext<Profile> ctx = createAuthContext(token);
        addRequest(
                UpdateProfileRequest.updateNamedProperty("ATP.FirstInstallationDone",
                        FMT.print(TraxisClock.getInstance().getDateTime()),
                        ctx,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void res) {
                                mProfile.isFirstInstallDone = true;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        },
                        errorListener)
        );
    }

    /**
     * Stored under HideUnsubscribedChannels as "true" or "false"; the local flag follows on
     * success.
     */
    public void updateHideUnsubscribedChannels(final boolean hideUnsubscribedChannels,
                                               final TokenInfo token,
                                               final Response.Listener<Profile> listener,
                                               final Response.ErrorListener errorListener) {
        final AuthContext<Profile> ctx = createAuthContext(token);
        addRequest(UpdateProfileRequest.updateNamedProperty("HideUnsubscribedChannels",
                String.valueOf(hideUnsubscribedChannels),
                ctx,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(final Void res) {
                        mProfile.hideUnsubscribedChannels = hideUnsubscribedChannels;
                        if (listener != null) {
                            listener.onResponse(mProfile);
                        }
                    }
                }, errorListener));

    }

    /**
     * Takes the already serialized form and stores that string both on the server and in
     * mProfile.viewingPeriods.
     */
    public void updateViewingPeriods(final String viewingPeriods,
                                     final TokenInfo token,
                                     final Response.Listener<Profile> listener,
                                     final Response.ErrorListener errorListener) {
        addRequest(
                UpdateProfileRequest.updateViewingPeriods(viewingPeriods,
                        createAuthContext(token),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void response) {
                                mProfile.viewingPeriods = viewingPeriods;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        }, errorListener)
        );
    }

    /**
     * Serializes the object with ViewingPeriodMapper and delegates, so both overloads store the
     * same string form.
     */
    public void updateViewingPeriods(final ViewingPeriods viewingPeriods,
                                     final TokenInfo token,
                                     final Response.Listener<Profile> listener,
                                     final Response.ErrorListener errorListener) {
        updateViewingPeriods(ViewingPeriodMapper.stringFromPeriods(viewingPeriods),
                token,
                listener,
                errorListener);
    }

    /**
     * Two steps: a ProfileRequest with AuthManager's profile context runs first, and only its
     * success callback builds and queues the audio-language update with the management token. If
     * that first request fails, the error listener fires and no update is sent.
     */
    public void updateAudioLanguage(final String isoCode,
                                    final TokenInfo mgmtToken,
                                    final Response.Listener<Profile> listener,
                                    final Response.ErrorListener errorListener) {
        final ProfileRequest r =
                new ProfileRequest(AuthManager.getInstance().getProfileContext(),
                        new Response.Listener<Profile>() {
                            @Override
                            public void onResponse(final Profile response) {
                                final AuthContext<Profile> ctx = createAuthContext(mgmtToken);
                                final UpdateProfileRequest r = UpdateProfileRequest.updateAudioLanguages(isoCode,
                                        ctx,
                                        new Response.Listener<Void>() {
                                            @Override
                                            public void onResponse(Void response) {
                                                // A null code is still passed to the update request
                                                // but leaves mProfile.audioLanguage unchanged.
                                                if (isoCode != null) {
                                                    mProfile.audioLanguage = isoCode;
                                                }
                                                if (listener != null) {
                                                    listener.onResponse(mProfile);
                                                }
                                            }
                                        }, errorListener);
                                // Goes through addRequest, so it carries the shared tag and
                                // cancelAll reaches it even when queued from the callback.
                                addRequest(r);
                            }
                        }, errorListener);
        addRequest(r);
    }

    /**
     * Same two-step flow as updateAudioLanguage, for the subtitle language.
     */
    public void updateSubtitleLanguage(final String isoCode,
                                       final TokenInfo mgmtToken,
                                       final Response.Listener<Profile> listener,
                                       final Response.ErrorListener errorListener) {
        final ProfileRequest r =
                new ProfileRequest(AuthManager.getInstance().getProfileContext(),
                        new Response.Listener<Profile>() {
                            @Override
                            public void onResponse(final Profile response) {
                                final AuthContext<Profile> ctx = createAuthContext(mgmtToken);
                                final UpdateProfileRequest r =
                                        UpdateProfileRequest.updateSubtitleLanguages(isoCode,
                                                ctx,
                                                new Response.Listener<Void>() {
                                                    @Override
                                                    public void onResponse(Void response) {
                                                        // Same null rule as the audio path: the local field
                                                        // is kept when isoCode is null.
                                                        if (isoCode != null) {
                                                            mProfile.subtitleLanguage = isoCode;
                                                        }
                                                        if (listener != null) {
                                                            listener.onResponse(mProfile);
                                                        }
                                                    }
                                                }, errorListener);
                                addRequest(r);
                            }
                        }, errorListener);
        addRequest(r);
    }

    /**
     * Stored under the named property favclub; mProfile.myClub changes only on success.
     */
    public void updateMyClub(final String myClub,
                             final TokenInfo token,
                             final Response.Listener<Profile> listener,
                             final Response.ErrorListener errorListener) {
        addRequest(
                UpdateProfileRequest.updateNamedProperty("favclub",
                        myClub,
                        createAuthContext(token),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(final Void response) {
                                mProfile.myClub = myClub;
                                if (listener != null) {
                                    listener.onResponse(mProfile);
                                }
                            }
                        },
                        errorListener));
    }

    protected void addRequest(final Request<?> r) {
        // Tagged before it is queued so cancelAll can find every request this class sends.
        r.setTag(TAG);
        mQueue.add(r);
    }

    /**
     * A fresh context on each call from the profile's current id, the given token and mProfile
     * itself.
     */
    protected AuthContext<Profile> createAuthContext(final TokenInfo token) {
        return new AuthContext<Profile>(mProfile.id, token, mProfile);
    }

    public void cancelAll() {
        // Volley does not deliver responses for cancelled requests, so their callbacks leave
        // mProfile and the listeners untouched.
        mQueue.cancelAll(TAG);
    }
}
