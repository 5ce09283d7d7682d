/*
 * Tablet screen that loads the current profile's unblocked channels, finds the channel list to
 * edit from the intent's id, and hosts EditChannelListFragment for it. Loading runs in two steps:
 * the channel map arrives first and builds the master list, then either a second request loads the
 * named list or the master list itself is edited. A failure in either step cancels and closes the
 * screen. The OK action copies the fragment's order into a draft, hands it to
 * UpdateChannelListRequest and returns RESULT_OK.
 */
package com.misadex.vision.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.UpdateChannelListRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.LinkedHashMap;

public class EditChannelListTabletActivity extends QLVActivity {

    /**
     * Full catalogue of channels, offered in the fragment as the pool to pick from.
     */
    private ChannelList mMasterList;
    private EditChannelListFragment mFragment;
    /**
     * List being edited; stays null until loading completes, which onSaveEditing checks.
     */
    private ChannelList mChannelList;

    /**
     * Only the list id is passed; onCreate loads the list itself from that id.
     */
    public static Intent createIntent(Context context, ChannelList channelList) {
        Intent intent = new Intent(context, EditChannelListTabletActivity.class);
        intent.putExtra("ch.yuu.tv.EXTRA_ID", channelList.id);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_more_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu layout holds both items, and this screen shows only OK.
        MenuItem itemMore = menu.findItem(R.id.action_more);
        MenuItem itemOk = menu.findItem(R.id.action_ok);
        itemOk.setVisible(true);
        itemMore.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // OK starts the save and closes at once, without waiting for the update's outcome; any
        // other item closes without setting a result.
        if (itemId == R.id.action_ok) {
            onSaveEditing();
            setResult(RESULT_OK);
            finish();
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_channel_list_tablet);

        final AuthContext profileCtx = AuthManager.getInstance().getProfileContext();
        // The title stays empty until the list is known.
        ActionBarUtil.setTitle(this, "");
        ChannelsRequest request = ChannelsRequest.withoutBlockedChannels(profileCtx,
                new Response.Listener<LinkedHashMap<String, Channel>>() {
                    @Override
                    public void onResponse(LinkedHashMap<String, Channel> channels) {
                        mMasterList = ChannelList.createMasterList(getApplicationContext(), channels.values());
                        String listId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
                        // The master list id needs no second request, since that list is rebuilt
                        // from the same channel map.
                        if (!"com.misadex.ChannelList#MASTER".equals(listId)) {
                            Traxis.add(new ChannelListRequest(listId, channels, profileCtx,
                                    new Response.Listener<ChannelList>() {
                                        @Override
                                        public void onResponse(ChannelList channelList) {
                                            mChannelList = channelList;
                                            startEditingChannels();
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    }));
                        } else {
                            mChannelList = ChannelList.createMasterList(getApplicationContext(), channels.values());
                            startEditingChannels();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
        );
        Traxis.add(request, AuthManager.TAG);
    }

    public void startEditingChannels() {
        // A response can arrive after the user has left; then no fragment is added.
        if (!isFinishing() && !isDestroyed()) {
            // Same title rule as the fragment: a count in brackets only for more than one channel,
            // for example "Sport (4)".
            ActionBarUtil.setTitle(this, mChannelList.name.concat(mChannelList.size()>1 ? String.format(" (%d)", mChannelList.size()) : ""));

            mFragment = new EditChannelListFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, mFragment)
                    .commit();
            // The setters can follow commit because commit only schedules the transaction; the
            // fragment's view is built later, by which time these fields are set.
            mFragment.addAllChannels(mMasterList);
            mFragment.setChannelListName(mChannelList.name);
            mFragment.addMyChannelList(mChannelList);
        }
    }

    /**
     * Does nothing if OK is pressed before loading has finished.
     */
    public void onSaveEditing() {
        if (mChannelList != null) {
            // The draft copies id, profile and name, then its contents are replaced by the
            // fragment's current order, leaving mChannelList as it was until the update completes.
            final ChannelList draft = new ChannelList(mChannelList.id, mChannelList.profileId, mChannelList.name, mChannelList);
            draft.clear();
            draft.addAll(mFragment.getChannelList());

            AuthContext<Profile> profileContext = AuthManager.getInstance().getProfileContext();
            new UpdateChannelListRequest(
                    mChannelList,
                    draft,
                    profileContext,
                    new UpdateChannelListRequest.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            // Only a completed update makes the draft the current list; errors go
                            // to the shared ErrorListener instead.
                            mChannelList = draft;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            new ErrorListener(EditChannelListTabletActivity.this).onErrorResponse(error);
                        }
                    });
        }
    }
}
