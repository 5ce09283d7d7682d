/*
 * Renders each channel as a row whose switch shows whether the channel is on the recording opt-in
 * list, and turns each user toggle into a backend request for that one channel. getView reuses
 * rows through the switch kept as the view tag. It detaches the old listener before setting the
 * checked state, then attaches a fresh listener bound to the current row's channel. That listener
 * updates the channel's local flag first and then sends an add or delete request; responses are
 * only logged.
 */
package com.misadex.vision.ui.settings;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.AddMultipleChannelsToRecordingOptInChannelListRequest;
import com.misadex.vision.traxis.requests.DeleteMultipleChannelsFromRecordingOptInChannelListRequest;

import java.util.Collection;

public class TSTVChannelsAdapter extends BaseChannelsAdapter {

    private static final String TAG = "TSTVChannelsAdapter";

    TSTVChannelsAdapter(Context context, Collection<Channel> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Channel channel = getItem(position);

        Switch switchView;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.settings_tstv_channel_list_item,
                    parent, false);
            switchView = (Switch) convertView.findViewById(R.id.tstv_available_switch);
            // The tag holds the switch itself rather than a holder object, which is why the
            // recycled branch can cast the tag straight to Switch.
            convertView.setTag(switchView);
        } else {
            // we have created that convert view above and it knows its holder
            switchView = (Switch)convertView.getTag();
        }
        switchView.setText(channel.name);

        // unregister listener here. otherwise listener would be called on setChecked below
        // and this would alter channel#isOnRecordingOptInList property which is not what we want when
        // we are just rendering content of this list
        switchView.setOnCheckedChangeListener(null);
        Log.d(TAG, "getView, should " + channel.name + " be checked? " + channel.isOnRecordingOptInList);
        switchView.setChecked(channel.isOnRecordingOptInList);

        // A new listener is attached on every call because a recycled switch may have shown a
        // different channel before; this closure captures the channel at the current position.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both request types take an array of ids, so the single channel id is wrapped in
                // a one-element array.
                final String[] channelId = new String[] { channel.id };
                Log.d(TAG, "OnCheckedChanged, checked: " + isChecked);
                // The flag is set before the request and is not touched in any callback, so the
                // next redraw of this row shows the user's choice whatever the backend answers.
                channel.isOnRecordingOptInList = isChecked;
                if (isChecked) {
                    Traxis.add(new AddMultipleChannelsToRecordingOptInChannelListRequest(
                        channelId,
                        AuthManager.getInstance().getProfileContext(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                Log.d(TAG, "Channel " + channel.name + " successfully opt-ined");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // TODO show some error to user??? and revert his action?
                            }
                        }
                    ));
                } else {
                    Traxis.add(new DeleteMultipleChannelsFromRecordingOptInChannelListRequest(
                        channelId,
                        AuthManager.getInstance().getProfileContext(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                Log.d(TAG, "Channel " + channel.name + " successfully unopt-ined");
                            }
                        }, null
                    ));
                }
            }
        });

        return convertView;
    }
}
