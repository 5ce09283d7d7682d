/*
 * Edits a profile's parental-control settings: whether it is a child profile, its weekday and
 * weekend viewing periods, and which channels it may watch. A boolean argument picks one of two
 * modes. Settings mode writes each child-flag and period change to the server through the
 * management context from the provider. Setup mode hands those changes to ProfileWizardActivity
 * instead. onAttach loads the provider, profile and periods before any view exists, onViewCreated
 * binds the widgets, and onResume syncs the switch and loads channels; channel loads are Traxis
 * requests tagged with TAG, which onStop cancels.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ViewingPeriods;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.json.ViewingPeriodMapper;
import com.misadex.vision.traxis.requests.BlockMultipleChannelsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.ui.wizard.ProfileWizardActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.LocalTime;

public class ParentalControlFragment extends Fragment {

  /**
   * Also serves as the Traxis request tag, so onStop can cancel every request this fragment
   * queued.
   */
  private static final String TAG = ParentalControlFragment.class.getSimpleName();
  /**
   * Argument key that both onAttach and onCreateView read; onAttach runs first, so mSetupMode is
   * already set before any view is built.
   */
  private static final String ARGS_SETUP_MODE = "setupMode";
  /**
   * The weekday and weekend time dialogs are shown under this tag, and onPause removes whatever
   * fragment holds it.
   */
  private static final String TAG_DIALOG = "dialog";
  private boolean mSetupMode;

  /**
   * Parental-control periods derived from the profile in onAttach; the time dialogs and the enable
   * switch change them, and saveViewingPeriods writes them back.
   */
  private ViewingPeriods mPeriods;
  private View mContent;
  private TextView mWeekdays;
  private TextView mWeekends;
  private TextView mChannelsTitle;
  private TextView mChannelsList;
  private CompoundButton mEnableButton;
  private View mParentalSwitch;
  private Profile mProfile;
  /**
   * Child state as last confirmed: starts false in setup mode and from the profile otherwise, and
   * changes only in saveIsChildProfile and reset.
   */
  private boolean mIsChildProfile;
  /**
   * Supplies the initial profile, its token and the management context; set in onAttach and
   * cleared in onDetach.
   */
  private ManagementContextProvider mProvider;
  private RadioButton mNoButton;
  /**
   * Working channel list with each channel's isBlocked flag; null until a load finishes, and in
   * setup mode handed to the wizard and to BlockedChannelsActivity.
   */
  private ArrayList<Channel> mChannels;

  public static ParentalControlFragment newInstanceForSettings() {
    return newInstance(false);
  }

  public static ParentalControlFragment newInstanceForWizard() {
    return newInstance(true);
  }

  /**
   * Keeping the mode in the arguments Bundle lets it survive the fragment being recreated by the
   * system.
   */
  private static ParentalControlFragment newInstance(boolean setupMode) {
    ParentalControlFragment fragment = new ParentalControlFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARGS_SETUP_MODE, setupMode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Bundle args = getArguments();
    if (args != null) {
      mSetupMode = args.getBoolean(ARGS_SETUP_MODE, false);
    }

    // The layout depends on the mode, and only the wizard layout has the yes/no controls and the
    // parental switch used in setup mode.
    return inflater.inflate(
        mSetupMode ? R.layout.wizard_parental_control_fragment : R.layout.settings_parental_control_fragment,
        container, false);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Setup mode preselects "No": clicking it records a non-child profile and advances the wizard,
    // while OK hands the current channel list to the wizard and advances.
    if (mSetupMode) {
      mNoButton = (RadioButton) view.findViewById(R.id.action_no);
      mNoButton.setChecked(true);
      mNoButton.setEnabled(true);
      mNoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Hides the settings content and shows the yes/no switch again before the wizard moves
          // on.
          updateVisibility(false);
          saveIsChildProfile(false);
          ((ProfileWizardActivity) getActivity()).showNextStep();
        }
      });
      view.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
          // Passes mChannels as it stands, which is null if no channel load has finished yet.
          activity.saveAllowedChannels(mChannels);
          activity.showNextStep();
        }
      });

      mParentalSwitch = view.findViewById(R.id.parental_switch);
      mParentalSwitch.setVisibility(View.VISIBLE);
    } else {
      // mProfile was set in onAttach, which runs before this; the main-profile note and the create
      // button appear only for the main profile.
      TextView mainProfileText = (TextView) view.findViewById(R.id.main_profile_text);
      mainProfileText.setVisibility(mProfile.isMainProfile ? View.VISIBLE : View.GONE);


      View createButton = view.findViewById(R.id.action_create);
      createButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = ProfileWizardActivity.createIntent(null,
                  AuthManager.getInstance().getManagementToken());
          startActivity(intent);
        }
      });
      createButton.setVisibility(mProfile.isMainProfile ? View.VISIBLE : View.GONE);

      TextView textView = (TextView) view.findViewById(R.id.text);
      textView.setText(Html.fromHtml(getString(R.string.settings_text_profile_parental_control)));
    }

    // Unchecking happens before the listener is attached, so it triggers no save; onResume later
    // sets the real state in settings mode or enables the switch in setup mode.
    mEnableButton = (CompoundButton) view.findViewById(R.id.action_enable);
    mEnableButton.setChecked(false);
    Enabler.disableView(mEnableButton);

    mEnableButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // Turning the switch on for a profile that is not yet a child first resets the periods to
        // their defaults and saves them.
        if (!mIsChildProfile && checked) {
          mPeriods.reset();
          saveViewingPeriods();
        }

        // In settings mode turning off does not hide the content at once: resetChannels unblocks
        // the blocked channels and hides it when done.
        if (mSetupMode || checked) {
          updateVisibility(checked);
        } else {
          resetChannels();
        }

        // In settings mode the switch stays disabled until the server answers; the success handler
        // or the error dialog in saveIsChildProfile re-enables it.
        if (!mSetupMode) {
          compoundButton.setEnabled(false);
        }

        saveIsChildProfile(checked);
      }
    });

    mContent = view.findViewById(R.id.content);

    mWeekdays = (TextView) view.findViewById(R.id.weekdays);
    mWeekdays.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startWeekdayDialog();
      }
    });

    mWeekends = (TextView) view.findViewById(R.id.weekends);
    mWeekends.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startWeekendDialog();
      }
    });

    mChannelsTitle = (TextView) view.findViewById(R.id.channels_title);
    mChannelsList = (TextView) view.findViewById(R.id.channels_list);
    // The channel list stays unclickable until updateAllowedChannelsList, or a failed load,
    // enables it.
    mChannelsList.setEnabled(false);
    mChannelsList.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startChannelsDialog();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    // In settings mode, if setChecked changes the state the listener above runs, so the value is
    // written back to the server.
    if (!mSetupMode) {
      ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_parental_control));
      mEnableButton.setChecked(mIsChildProfile);
    } else {
      mEnableButton.setEnabled(true);
      if (!mIsChildProfile) {
        mNoButton.setChecked(true);
        mNoButton.setEnabled(true);
      }
    }

    // The content is shown only when the profile is a child and the switch is on.
    updateVisibility(mIsChildProfile && mEnableButton.isChecked());
    updateTextViews();
    // Setup mode loads channels only while mChannels is null, which keeps the working list across
    // resumes; settings mode reloads on every resume.
    if (!mSetupMode || mChannels == null) {
      updateChannels();
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The provider is the parent fragment when the fragment is nested, otherwise the activity; a
      // failed cast is rethrown naming the interface required.
      if (getParentFragment() != null) {
        mProvider = (ManagementContextProvider) getParentFragment();
      } else {
        mProvider = (ManagementContextProvider) activity;
      }

      final Bundle args = getArguments();
      mSetupMode = args != null && args.getBoolean(ARGS_SETUP_MODE, false);
      mProfile = mProvider.getInitialProfile();
      // In setup mode the profile always starts as not a child, whatever the initial profile says.
      mIsChildProfile = mSetupMode ? false : mProfile.isChildProfile;
      mPeriods = ViewingPeriodMapper.viewingPeriodsForParentalControl(mProfile.viewingPeriods);
    } catch (ClassCastException e) {
      throw new ClassCastException("parentFragment or activity must implement " + ManagementContextProvider.class.getSimpleName());
    }
  }

  @Override
  public void onDetach() {
    mProvider = null;
    super.onDetach();
  }

  @Override
  public void onStop() {
    super.onStop();
    Traxis.cancelAll(TAG);
    // In settings mode, stopping asks QLVActivity to refresh its viewing period, presumably so the
    // edits made here take effect.
    if (!mSetupMode) {
      ((QLVActivity) getActivity()).updateViewingPeriod();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Removes any open time dialog; its change listener was set in code when it was shown.
    Fragment existingDialog = getChildFragmentManager().findFragmentByTag(TAG_DIALOG);
    if (existingDialog != null) {
      getChildFragmentManager().beginTransaction().remove(existingDialog).commit();
    }
  }

  /**
   * Unblocks all channels currently blocked for the profile.
   */
  public void resetChannels() {
    // Fetches every channel, collects the IDs of the blocked ones and, in settings mode, sends one
    // request with false for all of them. For example, if A and C are blocked and B is not, one
    // request goes out with [A, C].
    final QLVActivityIndicatorLayout activityIndicatorLayout =
        (QLVActivityIndicatorLayout) getView().findViewById(R.id.activity_layout);
    activityIndicatorLayout.showActivityIndicator();

    mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
      @SuppressWarnings("ConstantConditions")
      @Override
      public void onAuthorization(AuthContext<Profile> authContext) {

        final TokenInfo userToken = mProvider.getInitialProfileToken();
        // A context with the profile's own token and no profile object; setup mode uses the
        // management context instead.
        final AuthContext profileAuthContext = new AuthContext<>(authContext.id, userToken, null);

        Traxis.add(ChannelsRequest.allAvailableChannels(mSetupMode ? authContext : profileAuthContext,
                new Response.Listener<LinkedHashMap<String, Channel>>() {
                  @Override
                  public void onResponse(LinkedHashMap<String, Channel> response) {
                    final List<String> channelIds = new ArrayList<>();
                    for (Channel channel : response.values()) {
                      if (channel.isBlocked) {
                        channelIds.add(channel.id);
                      }
                    }
                    // Setup mode only fetches the list here and sends nothing.
                    if (!mSetupMode) {
                      if (!channelIds.isEmpty()) {
                        Traxis.add(
                                new BlockMultipleChannelsRequest(channelIds.toArray(new String[channelIds.size()]),
                                        false,
                                        profileAuthContext,
                                        new Response.Listener<Void>() {
                                          @Override
                                          public void onResponse(Void response) {
                                            updateChannels();
                                            // The content is hidden only after the unblock
                                            // succeeds, and updateChannels refreshes the list
                                            // afterwards.
                                            updateVisibility(false);
                                          }
                                        }
                                ),
                                TAG
                        );
                      } else {
                        updateVisibility(false);
                      }
                    }
                    // Runs once the channel list is handled, so the indicator can disappear before
                    // the unblock request finishes.
                    activityIndicatorLayout.hideActivityIndicator();
                  }
                },
                new ErrorListener(getActivity()) {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    showAlert(error, error.getMessage());
                    activityIndicatorLayout.hideActivityIndicator();
                  }
                }
        ), TAG);
      }
    });
  }

  public void reset() {
    // Does nothing unless the fragment is attached to an activity; in setup mode it also restores
    // the "No" choice and clears the child flag locally.
    if (isAdded()) {
      updateVisibility(false);
      saveIsChildProfile(false);

      if (mSetupMode) {
        mNoButton.setChecked(true);
        mNoButton.setEnabled(true);
        mIsChildProfile = false;
      }
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void updateTextViews() {
    // Times are formatted as 24-hour HH:mm, for example 07:30 to 19:00.
    mWeekdays.setText(getString(R.string.settings_period,
            mPeriods.weekdaysStart.toString("HH:mm"),
            mPeriods.weekdaysEnd.toString("HH:mm")));

    mWeekends.setText(getString(R.string.settings_period,
            mPeriods.weekendsStart.toString("HH:mm"),
            mPeriods.weekendsEnd.toString("HH:mm")));
  }

  /**
   * Setup mode shows the yes/no switch exactly when the content is hidden; settings mode instead
   * passes Enabler whether the profile is not the main one, whatever visible is.
   */
  private void updateVisibility(boolean visible) {
    if (mSetupMode) {
      mParentalSwitch.setVisibility(visible ? View.GONE : View.VISIBLE);
    } else {
      Enabler.toggleView(mEnableButton, mProfile != null && !mProfile.isMainProfile);
    }
    mContent.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void updateChannels() {
    final Profile profile = mProvider.getInitialProfile();
    final TokenInfo userToken = mProvider.getInitialProfileToken();
    // Built from the provider's initial profile and token, so the list reflects that profile's
    // blocked channels.
    final AuthContext<Profile> profileAuthContext = new AuthContext<>(profile.id, userToken, profile);
    final QLVActivityIndicatorLayout indicatorLayout = (QLVActivityIndicatorLayout)
            getView().findViewById(R.id.activity_layout);

    indicatorLayout.showActivityIndicator();
    // While loading, the title shows a count of zero and the list cannot be opened.
    mChannelsTitle.setText(getResources().getQuantityString(R.plurals.settings_attr_channels_title, 0, 0));
    mChannelsList.setEnabled(false);

    final List<Channel> allowedChannels;
    // In setup mode a list already held by the wizard is used, and no request is made.
    if (mSetupMode) {
      allowedChannels = ((ProfileWizardActivity)getActivity()).getAllowedChannels();
    } else {
      allowedChannels = null;
    }

    if (allowedChannels == null) {
      Traxis.add(ChannelsRequest.allAvailableChannels(profileAuthContext,
              new Response.Listener<LinkedHashMap<String, Channel>>() {
                @Override
                public void onResponse(LinkedHashMap<String, Channel> response) {
                  ArrayList<Channel> channelList = new ArrayList<>(response.values());

                  // A new child profile starts with every channel allowed, so each loaded channel
                  // is marked unblocked.
                  if (mSetupMode) {
                    for (Channel channel : channelList) {
                      channel.isBlocked = false;
                    }
                  }
                  setAllowedChannels(channelList);
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  // On failure the list becomes clickable again, while the title keeps its zero
                  // count.
                  mChannelsList.setEnabled(true);
                  indicatorLayout.hideActivityIndicator();
                }
              }), TAG);
    } else  {
      setAllowedChannels(allowedChannels);
    }
  }

  private void setAllowedChannels(Collection<Channel> channels) {
    // The copy becomes the working list, so later edits do not touch the caller's collection.
    mChannels = new ArrayList<>(channels);
    updateAllowedChannelsList(mChannels);
    QLVActivityIndicatorLayout indicatorLayout = (QLVActivityIndicatorLayout)
            getView().findViewById(R.id.activity_layout);
    indicatorLayout.hideActivityIndicator();
  }

  /**
   * Counts only the unblocked channels. For example, with 5 channels of which 2 are blocked, the
   * plural title receives 3 and the text reads "A, B, C".
   */
  private void updateAllowedChannelsList(List<Channel> channels) {
    List<Channel> allowedChannels = new ArrayList<>();
    for (Channel channel : channels) {
      if (!channel.isBlocked) {
        allowedChannels.add(channel);
      }
    }

    mChannelsTitle.setText(getResources().getQuantityString(R.plurals.settings_attr_channels_title,
            allowedChannels.size(), allowedChannels.size()));
    Iterable<String> channelsNames = Iterables.transform(allowedChannels, new Function<Channel, String>() {
      @Override
      public String apply(Channel channel) {
        return channel.name;
      }
    });
    mChannelsList.setText(Joiner.on(", ").join(channelsNames));
    mChannelsList.setEnabled(true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Log.d(TAG, String.format("code=%d, result=%d", requestCode, resultCode));

    // The request codes match startChannelsDialog: 1 from settings reloads from the server, and 2
    // from the wizard takes the edited list from the result extras.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 1) {
        updateChannels();
      } else if (requestCode == 2) {
        // Expects data with a serializable list under "ALLOWED_CHANNELS_LIST".
        mChannels = new ArrayList<Channel> ((List<Channel>) data.getExtras().getSerializable("ALLOWED_CHANNELS_LIST"));

        updateAllowedChannelsList(mChannels);
        // Shows the content again, since channel editing is only reachable while it is visible.
        updateVisibility(true);
      }
    }
  }

  private void startChannelsDialog() {
    mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
      @SuppressWarnings("ConstantConditions")
      @Override
      public void onAuthorization(AuthContext<Profile> authContext) {
        // The activity gets the id of the authorized context but the initial profile's token.
        final TokenInfo userToken = mProvider.getInitialProfileToken();

        Intent intent = BlockedChannelsActivity.createIntent(getActivity(), authContext.id, userToken);
        // 2: started from the profile wizard, 1: started from settings
        int requestCode = mSetupMode ? 2 : 1;
        intent.putExtra("BLOCKED_CHANNELS_ACTIVITY_START_REASON", requestCode);
        // In the wizard the current working list is passed along, so the activity edits it rather
        // than reloading.
        if (mSetupMode && mChannels != null) {
          intent.putExtra("ALLOWED_CHANNELS_LIST", mChannels);
        }

        startActivityForResult(intent, requestCode);
      }
    });
  }

  private void startWeekdayDialog() {
    // Opens with the current weekday range; on a change the new range is stored in mPeriods and
    // saved at once.
    TimePeriodDialog dialog = TimePeriodDialog.newInstance(R.string.settings_period_weekdays,
            mPeriods.weekdaysStart, mPeriods.weekdaysEnd);
    dialog.show(getChildFragmentManager(), TAG_DIALOG);

    dialog.setOnTimePeriodChangeListener(new TimePeriodDialog.OnTimePeriodChangeListener() {
      @Override
      public void onTimePeriodChanged(TimePeriodDialog dialog, LocalTime from, LocalTime to) {
        mPeriods.setWeekdays(from, to);
        saveViewingPeriods();
      }
    });
  }

  private void startWeekendDialog() {
    // Same as the weekday dialog, but it reads and writes the weekend range.
    TimePeriodDialog dialog = TimePeriodDialog.newInstance(R.string.settings_period_weekends,
            mPeriods.weekendsStart, mPeriods.weekendsEnd);
    dialog.show(getChildFragmentManager(), TAG_DIALOG);

    dialog.setOnTimePeriodChangeListener(new TimePeriodDialog.OnTimePeriodChangeListener() {
      @Override
      public void onTimePeriodChanged(TimePeriodDialog dialog, LocalTime from, LocalTime to) {
        mPeriods.setWeekends(from, to);
        saveViewingPeriods();
      }
    });
  }

  @SuppressWarnings("ConstantConditions")
  private void saveViewingPeriods() {
    // The labels are refreshed first in both modes, so they show the new range even before any
    // server reply.
    updateTextViews();
    if (!mSetupMode) {
      mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
        @Override
        public void onAuthorization(AuthContext<Profile> authContext) {
          // In settings mode the periods go to the server with no success listener, so only errors
          // are shown.
          UpdateProfileFacade facade = new UpdateProfileFacade(authContext.userInfo, Traxis.getDefaultQueue());
          facade.updateViewingPeriods(mPeriods, authContext.token, null, new ErrorListener(getActivity()));
        }
      });
    } else {
      ((ProfileWizardActivity) getActivity()).saveViewingPeriods(ViewingPeriodMapper.stringFromPeriods(mPeriods));
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void saveIsChildProfile(final boolean isChildProfile) {
    // Settings mode updates the server and changes mIsChildProfile only in a response; setup mode
    // sets it at once and tells the wizard.
    if (!mSetupMode) {
      mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
        @Override
        public void onAuthorization(AuthContext<Profile> authContext) {
          UpdateProfileFacade facade = new UpdateProfileFacade(authContext.userInfo, Traxis.getDefaultQueue());

          facade.updateIsChildProfile(isChildProfile, authContext.token,
                  new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(Profile response) {
                      mEnableButton.setEnabled(true);

                      // Going from non-child to child also turns on PIN protection for adult
                      // profiles; the comparison must happen before mIsChildProfile is
                      // overwritten.
                      if (!mIsChildProfile && isChildProfile) {
                        new AdultProfilesPinProtectionUpdater().turnOnAdultsPinProtection();
                      }
                      mIsChildProfile = isChildProfile;
                      Fragment parentFragment = getParentFragment();
                      // A SettingsFragment parent refreshes its menu, since the items it shows may
                      // depend on the child state.
                      if (parentFragment instanceof SettingsFragment) {
                        ((SettingsFragment) parentFragment).updateMenuVisibilities();
                      }
                    }
                  },
                  new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      mEnableButton.setEnabled(true);
                      // When the error dialog is clicked, the flag still takes the requested value
                      // and the switch is re-enabled.
                      mIsChildProfile = isChildProfile;
                    }
                  })
          );
        }
      });
    } else {
      mIsChildProfile = isChildProfile;
      ((ProfileWizardActivity) getActivity()).saveIsChildProfile(isChildProfile);
    }
  }
}
