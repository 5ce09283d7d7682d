/*
 * Settings screen for switching time-shifted TV on or off and for choosing which channels are on
 * the recording opt-in list. When the view is created it loads the customer; a non-null recording
 * opt-in date means the feature is on, and then the eligible channels are loaded and listed.
 * Switching on loads the eligible channels and adds all of them to the opt-in list before showing
 * them. Switching off deletes the whole list and then clears the opt-in date using the stored
 * customer and CRM ids. mUpdatingSwitch marks switch changes made from code so they do not start
 * these flows, and mChannels is the list handed to the adapter.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Customer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.AddMultipleChannelsToRecordingOptInChannelListRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.ClearRecordingOptInDateRequest;
import com.misadex.vision.traxis.requests.CustomerRequest;
import com.misadex.vision.traxis.requests.DeleteAllChannelsFromRecordingOptInChannelListRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TSTVFragment extends Fragment {

    private static final String TAG = "TSTVFragment";

    private QLVActivityIndicatorLayout mLayoutContainer;

    private Switch mEnableSwitch;

    private ListView mChannelList;

    /**
     * Replaced by a new empty list at the start of every channel refresh; the adapter is built
     * over whatever list this field holds when showChannelList runs.
     */
    private List<Channel> mChannels = new ArrayList<>();

    private QLVActivityIndicatorLayout mChannelListContainer;

    // store these data in some helpful fields as they are part of requests we may need to make later
    private String mCurrentCustomerId;
    /**
     * Both ids stay null until the customer response arrives, and are then passed to the opt-in
     * date clearing request.
     */
    private String mCurrentCrmId;

    // true while the switch is set from code, so the change listener does not act on it
    private boolean mUpdatingSwitch;

    public static TSTVFragment createInstance() {
        return new TSTVFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_tstv_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutContainer = (QLVActivityIndicatorLayout)view.findViewById(R.id.layout_container);
        mChannelListContainer = (QLVActivityIndicatorLayout)view.findViewById(R.id.channel_list_container);
        mEnableSwitch = (Switch) view.findViewById(R.id.switch_tstv);
        checkTSTVStateOnBackend();

        mEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without this guard, the setChecked calls made after a customer response or a
                // failed opt-in would re-enter the on/off flow and send backend requests.
                if (!mUpdatingSwitch) {
                    onTSTVSwitchStateChanged(isChecked);
                }
            }
        });

        ((TextView) view.findViewById(R.id.description)).setText(R.string.settings_text_tstv);

        mChannelList = (ListView) view.findViewById(R.id.channel_list);
    }

    /**
     * On: a spinner covers the channel area while channels are loaded and every eligible one is
     * opted in. Off: the backend clear starts, and the list is removed from screen at once without
     * waiting for it.
     */
    private void onTSTVSwitchStateChanged(boolean checked) {
        if (checked) {
            hideChannelsViewContent();
            refreshChannelsAndShowList(true);
        } else {
            clearTSTVStateOnBackend();
            hideChannelList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_time_shifted_tv));
    }

    private void hideMainViewContent() {
        mLayoutContainer.showActivityIndicator();
    }

    private void showMainViewContent() {
        mLayoutContainer.hideActivityIndicator();
    }

    private void hideChannelsViewContent() {
        mChannelListContainer.showActivityIndicator();
    }

    private void showChannelsViewContent() {
        mChannelListContainer.hideActivityIndicator();
    }

    private void showChannelList() {
        Activity activity = getActivity();
        if (activity != null) {
            // A new adapter is built over the current mChannels each time. If the fragment has no
            // activity, the list is left as it was, but the spinner is still hidden below.
            TSTVChannelsAdapter adapter = new TSTVChannelsAdapter(activity, mChannels);
            mChannelList.setAdapter(adapter);
            mChannelList.setVisibility(View.VISIBLE);
        }
        showChannelsViewContent();
    }

    private void hideChannelList() {
        // Dropping the adapter releases the rows, and GONE also frees the list's layout space.
        mChannelList.setAdapter(null);
        mChannelList.setVisibility(View.GONE);
    }

    /**
     * Checking if current customer has recording opt-in date.
     * If recording opt-in date exists this means that TSTV feature is enabled for this customer.
     */
    private void checkTSTVStateOnBackend() {
        hideMainViewContent();
        Traxis.add(new CustomerRequest(
            AuthManager.getInstance().getProfileContext(),
            new Response.Listener<Customer>() {
                @Override
                public void onResponse(Customer customer) {
                    // For example, a customer whose recordingOptInDate is set counts as enabled
                    // even if no channel is on the list.
                    boolean isEnabled = customer.recordingOptInDate != null;
                    // The switch is only set when it differs. The flag keeps the listener from
                    // acting, and jumpDrawablesToCurrentState skips the toggle animation so
                    // loading does not look like a user action.
                    if (mEnableSwitch.isChecked() != isEnabled) {
                        mUpdatingSwitch = true;
                        mEnableSwitch.setChecked(isEnabled);
                        mUpdatingSwitch = false;
                        mEnableSwitch.jumpDrawablesToCurrentState();
                    }
                    mCurrentCustomerId = customer.id;
                    mCurrentCrmId = customer.crmId;
                    showMainViewContent();
                    // With false, the channels keep the opt-in flags they came with and are shown
                    // as they are, instead of all being added to the list.
                    if (isEnabled) {
                        hideChannelsViewContent();
                        refreshChannelsAndShowList(false);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMainViewContent();
                }
            }
        ));
    }

    /**
     * Runs two chained requests: first every channel is removed from the opt-in list, then, only
     * in that request's success callback, the opt-in date is cleared. Both requests pass null for
     * their error listeners.
     */
    private void clearTSTVStateOnBackend() {
        // 1. empty whole "recording opt in" list
        String[] channelIds = new String[mChannels.size()];
        {
            int index = 0;
            for (Channel channel : mChannels) {
                channelIds[index++] = channel.id;
            }
        }
        Traxis.add(new DeleteAllChannelsFromRecordingOptInChannelListRequest(
            AuthManager.getInstance().getProfileContext(),
            new Response.Listener<Void>() {
                // 2. clear recording opt-in date
                @Override
                public void onResponse(Void response) {
                    Log.i(TAG, "TSTV list cleared");
                    // Uses the customer and CRM ids stored by the last customer response.
                    Traxis.add(new ClearRecordingOptInDateRequest(
                        mCurrentCustomerId,
                        mCurrentCrmId,
                        AuthManager.getInstance().getProfileContext(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                // nothing, we don't care for result when switching off TSTV feature
                            }
                        }, null
                    ));
                }
            }, null
        ));
    }

    /**
     * With true, every eligible channel id is sent in one add request, and the list appears only
     * after the backend confirms. With false, the list appears as soon as the channels arrive.
     * mChannels points to the local list before the request, so the callback fills the same list
     * the adapter will show. If a second refresh starts before the first answers, the earlier
     * response fills a list that mChannels no longer references.
     */
    private void refreshChannelsAndShowList(final boolean shouldProcessPartialResults) {
        final AuthContext authContext = AuthManager.getInstance().getProfileContext();
        final List<Channel> channels = new ArrayList<>();
        mChannels = channels;
        Traxis.add(new ChannelsRequest(
            authContext,
            new Response.Listener<LinkedHashMap<String, Channel>>() {
                @Override
                public void onResponse(LinkedHashMap<String, Channel> channelsMap) {
                    ArrayList<String> channelIds = new ArrayList<>();
                    for(Channel channel : channelsMap.values()) {
                        // filter only those channels which support both TSTV and LSTV
                        if (LinearRules.allowPastPlayback(channel) && LinearRules.isTstvAvailable(channel)) {
                            channels.add(channel);
                            if (shouldProcessPartialResults) {
                                channelIds.add(channel.id);
                            }
                        }
                    }
                    // For example, three eligible channels produce one add request carrying three
                    // ids.
                    if (shouldProcessPartialResults) {
                        // 1. select all available channels
                        Traxis.add(new AddMultipleChannelsToRecordingOptInChannelListRequest(
                            channelIds.toArray(new String[channelIds.size()]),
                            authContext,
                            new Response.Listener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    // The flags are set locally only after the backend has
                                    // accepted the whole list, so every switch renders checked.
                                    for (Channel channel : channels) {
                                        channel.isOnRecordingOptInList = true;
                                    }
                                    showMainViewContent();
                                    showChannelList();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // TODO show error message on screen, retry???
                                    showMainViewContent();
                                    showChannelsViewContent();
                                    // On failure the switch is turned back off under the guard, so
                                    // this reset does not start the clearing flow.
                                    mUpdatingSwitch = true;
                                    mEnableSwitch.setChecked(false);
                                    mUpdatingSwitch = false;
                                }
                            }
                        ));
                    } else {
                        showMainViewContent();
                        showChannelList();
                    }
                }
            },
            null
        ));
    }
}
