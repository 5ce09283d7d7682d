/*
 * Lets the user choose which channels are blocked, using a checkable list where a checked row
 * means the channel is allowed. onStart loads the channels and builds a ChannelsAdapter, which the
 * sidebar fragment also receives. It then sets each row's check state and the select-all button
 * from the Channel objects' isBlocked flags. Row clicks, select-all and sorting all change
 * isBlocked on those shared Channel objects and refresh the title count. On OK, settings mode
 * fetches the server state again and sends only the differences as up to two block/unblock
 * requests, finishing once they succeed. Wizard mode instead hands the list back to the caller as
 * the activity result.
 */
package com.misadex.vision.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.BlockMultipleChannelsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.util.DrawableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The ListView rows and the Channel.isBlocked flags are kept in step by hand, because sorting
 * reads the check state and saving reads the flags.
 */
public class BlockedChannelsActivity extends QLVActivity implements AdapterView.OnItemClickListener
{

    private static final String TAG = BlockedChannelsActivity.class.getSimpleName();

    /**
     * Values for the "BLOCKED_CHANNELS_ACTIVITY_START_REASON" extra. Only the wizard value is
     * tested, so any other value means settings mode.
     */
    public static final int SET_BLOCKED_CHANNELS_FROM_SETTINGS = 1;
    public static final int SET_BLOCKED_CHANNELS_FROM_WIZARD = 2;

    /**
     * Sort orders that the sidebar passes to sortChannels. Any value other than ALPHABETICAL
     * restores the master-list order.
     */
    public static final int SORTING_ORDER_MASTER_LIST = 1;
    public static final int SORTING_ORDER_ALPHABETICAL = 2;

    /**
     * The sidebar drawer sits on the right; toggleDrawer and the slide listener both work from
     * this edge.
     */
    private static final int DRAWER_GRAVITY = Gravity.RIGHT;

    private static final String ARG_TOKEN = "token";

    private ListView mList;
    private CheckedTextView mSelectAllButton;
    private DrawerLayout mDrawerLayout;
    private BlockedChannelsSidebarFragment mSidebarFragment;
    /**
     * Count of save requests still outstanding (0 to 2). onRequestFinished decrements it and
     * finishes the activity at zero.
     */
    private int mRequestsRemaining;
    /**
     * Set in onStart from the start-reason extra. It decides whether saving talks to the server or
     * returns the list to the caller.
     */
    private boolean mSetupMode;

    private ChannelsAdapter mAdapter;
    private List<Channel> mMasterList;  // the complete list of shown channels, used as the base for sorting

    /**
     * Carries the profile id and token that createContextFromIntent reads back. The start reason
     * is not set here; when it is absent, getInt yields 0, which onStart treats as settings mode.
     */
    public static Intent createIntent(Context context, String id, TokenInfo tokenObject)
    {
        Intent intent = new Intent(context, BlockedChannelsActivity.class);
        intent.putExtra("ch.yuu.tv.EXTRA_ID", id);
        intent.putExtra(ARG_TOKEN, tokenObject);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blocked_channels_activity);

        mList = (ListView) findViewById(R.id.list);
        mList.setOnItemClickListener(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // On normal devices the scrim is transparent, so content behind the open drawer is not
        // dimmed.
        if (AuthManager.getDevice().isNormal())
        {
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        }

        mDrawerLayout.setDrawerListener(new OptionMenuDrawerListener(this)
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                // Shifts the main content left by the visible part of the drawer so both move
                // together. For example, offset 0.5 with a 300px sidebar moves the content 150px
                // left.
                float moveFactor = (slideOffset * mSidebarFragment.getView().getWidth());
                mDrawerLayout.getChildAt(0).setTranslationX(-moveFactor);
            }
        });

        // The fragment is attached in onResume and receives the adapter only after channels have
        // loaded.
        mSidebarFragment = BlockedChannelsSidebarFragment.createInstance();

        mSelectAllButton = (CheckedTextView) findViewById(R.id.select_all_button);
        mSelectAllButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Checked means at least one channel is blocked, and the label then offers "select
                // all". A click flips the state and applies the opposite to every row: going from
                // checked to unchecked allows all channels.
                setSelectAllButtonChecked(!mSelectAllButton.isChecked());
                setAllChannelsAvailable(!mSelectAllButton.isChecked());
            }
        });

        mSelectAllButton.setBackground(DrawableUtil.getDrawableForTheme(this, R.attr.qlv_channelTileSelector));
    }

    @SuppressWarnings("deprecation")
    private void setSelectAllButtonChecked(boolean checked)
    {
        mSelectAllButton.setChecked(checked);
        mSelectAllButton.setText(getResources().getString(checked ? R.string.settings_parental_control_select_all : R.string.settings_parental_control_deselect_all));
    }

    /**
     * Writes both the model flag and the ListView check state for each row, because saving reads
     * the flag and sorting reads the check state.
     */
    private void setAllChannelsAvailable(boolean allowed)
    {
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            boolean blocked = !allowed;
            mAdapter.getItem(i).isBlocked = blocked;
            mList.setItemChecked(i, allowed);
            updateTitleCount();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        final QLVActivityIndicatorLayout indicatorLayout = (QLVActivityIndicatorLayout) findViewById(R.id.activity_layout);
        indicatorLayout.showActivityIndicator();

        // Any value other than SET_BLOCKED_CHANNELS_FROM_WIZARD, including the 0 returned for a
        // missing extra, selects settings mode.
        mSetupMode = (getIntent().getExtras().getInt("BLOCKED_CHANNELS_ACTIVITY_START_REASON") == SET_BLOCKED_CHANNELS_FROM_WIZARD);

        AuthContext<Profile> profileContext = createContextFromIntent();

        // Runs on every onStart and is cancelled in onStop through TAG. Each successful response
        // rebuilds the adapter from scratch.
        ChannelsRequest cr = ChannelsRequest.allAvailableChannels(profileContext, new Response.Listener<LinkedHashMap<String, Channel>>()
        {

            @Override
            public void onResponse(LinkedHashMap<String, Channel> response)
            {
                // mMasterList and listToShow are separate lists that hold the same Channel
                // objects. A flag change is therefore seen in both, while reordering one leaves
                // the other as it was.
                mMasterList = new ArrayList<Channel>(response.values());
                ArrayList<Channel> listToShow = new ArrayList<Channel>(response.values());

                if (mSetupMode)
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<Channel> allowedChannels = (ArrayList<Channel>) getIntent().getExtras().getSerializable("ALLOWED_CHANNELS_LIST");
                    // In wizard mode the caller's list is shown, and sorted, when given. Otherwise
                    // every available channel is shown.
                    if (allowedChannels != null)
                    {
                        listToShow = new ArrayList<Channel>(allowedChannels);
                        mMasterList = new ArrayList<Channel>(allowedChannels);
                    }
                }

                mAdapter = new ChannelsAdapter(BlockedChannelsActivity.this, listToShow, R.layout.blockable_channel_item);
                mList.setAdapter(mAdapter);
                mSidebarFragment.setAdapter(mAdapter);

                // Adjust list size to content
                int dividerHeight = mList.getDividerHeight();
                ViewGroup.LayoutParams params = mList.getLayoutParams();
                // Makes the list exactly as tall as its rows. For example, 10 channels with a 2px
                // divider and a 60px row give 10 × (int)(2 + 60) = 620px, so the list lays out
                // every row instead of scrolling.
                params.height = mAdapter.getCount() * (int) (dividerHeight + getResources().getDimension(R.dimen.settings_blocked_channel_height));
                mList.setLayoutParams(params);
                mList.requestLayout();

                // Check list items
                boolean allAllowed = true;
                // A checked row means allowed. allAllowed stays true only if no channel is
                // blocked, so an empty list also leaves it true.
                int count = mAdapter.getCount();
                for (int i = 0; i < count; i++)
                {
                    boolean blocked = mAdapter.getItem(i).isBlocked;
                    mList.setItemChecked(i, !blocked);
                    if (allAllowed && blocked)
                    {
                        allAllowed = false;
                    }
                }

                // Separate the select all button from the list by the divider height
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mSelectAllButton.getLayoutParams();
                lp.setMargins(0, dividerHeight, 0, dividerHeight);
                mSelectAllButton.setLayoutParams(lp);
                mSelectAllButton.setVisibility(View.VISIBLE);

                // If every channel is allowed (or there are none), the button starts unchecked and
                // shows the deselect label.
                setSelectAllButtonChecked(!allAllowed);

                updateTitleCount();
                indicatorLayout.hideActivityIndicator();
            }

        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // If loading fails, the screen closes as cancelled, because there is no list to
                // edit.
                indicatorLayout.hideActivityIndicator();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Traxis.add(cr, TAG);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only requests tagged exactly TAG are cancelled. The save requests use TAG + "@save"
        // and keep running.
        Traxis.cancelAll(TAG);
    }

    @Override
    public void onBackPressed()
    {
        // Back counts as a cancel. The result is set before super finishes the activity so the
        // caller receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mSidebarFragment != null)
        {
            // replace rather than add, so repeated resumes keep a single sidebar in the drawer
            // container.
            getFragmentManager().beginTransaction().replace(R.id.right_drawer, mSidebarFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu provides the OK action (save) and the more action (sidebar), both handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.ok_more_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_more:
                toggleDrawer();
                return true;
            case R.id.action_ok:
                saveBlockedChannels();
                return true;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ChannelsAdapter.ViewHolder holder = (ChannelsAdapter.ViewHolder) view.getTag();
        Channel channel = mAdapter.getItem(position);
        // Flipping isBlocked on the shared Channel makes the change visible to the adapter,
        // mMasterList and the save step at the same time.
        channel.isBlocked = !channel.isBlocked;

        updateTitleCount();
    }

    public void toggleDrawer()
    {
        if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY))
        {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        } else
        {
            mDrawerLayout.openDrawer(DRAWER_GRAVITY);
        }
    }

    /**
     * Rebuilds the context from the intent extras on every call, so every request uses the id and
     * token the activity was launched with.
     */
    private AuthContext<Profile> createContextFromIntent()
    {
        String id = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
        TokenInfo tokenInfo = getIntent().getParcelableExtra(ARG_TOKEN);

        return new AuthContext<Profile>(id, tokenInfo, null);
    }

    private void updateTitleCount()
    {
        if ((mAdapter != null) && (getActionBar() != null))
        {
            // The title shows the adapter's available-channel count. Callers invoke this after
            // each flag change to keep it current.
            String title = getResources().getString(R.string.settings_parental_control_blocked_channels_title, mAdapter.getAvailableCount());
            ActionBarUtil.setTitle(this, title);
        }
    }


    /*
     * The following methods handle the request to save the channels
     */

    private void saveBlockedChannels()
    {
        // Settings mode writes the changes to the server; wizard mode only returns them.
        if (!mSetupMode)
        {
            // Stops further edits while the save is in flight. The list is re-enabled only by the
            // error listeners; success finishes the activity.
            mList.setEnabled(false);

            // Catch all master channels and differentiate between blocked and allowed channels
            AuthContext<Profile> profileContext = createContextFromIntent();
            // Snapshot of the rows as shown now. The server response is compared against this
            // state, not against later edits.
            final ArrayList<Channel> shownChannels = new ArrayList<Channel>(mAdapter.channels);
            // Fetches the current server flags again so that only channels whose state actually
            // changed are sent.
            ChannelsRequest cr = ChannelsRequest.allAvailableChannels(profileContext, new Response.Listener<LinkedHashMap<String, Channel>>()
            {

                @Override
                public void onResponse(LinkedHashMap<String, Channel> response)
                {
                    List<String> channelIdsAllowed = new ArrayList<String>();
                    List<String> channelIdsBlocked = new ArrayList<String>();

                    for (Channel shownChannel : shownChannels)
                    {
                        // Channels absent from the response are skipped. For example, if A is
                        // shown blocked but allowed on the server, A goes into the blocked list;
                        // if B is allowed in both, nothing is sent for B.
                        Channel serverChannel = response.get(shownChannel.id);
                        if ((serverChannel != null) && (shownChannel.isBlocked != serverChannel.isBlocked))
                        {
                            if (shownChannel.isBlocked)
                            {
                                channelIdsBlocked.add(shownChannel.id);
                            } else
                            {
                                channelIdsAllowed.add(shownChannel.id);
                            }
                        }
                    }

                    // One request per non-empty list, so 0, 1 or 2. The counter is set before
                    // either request is queued, so the first reply cannot reach zero too early.
                    mRequestsRemaining = (channelIdsBlocked.isEmpty() ? 0 : 1) + (channelIdsAllowed.isEmpty() ? 0 : 1);
                    if (mRequestsRemaining != 0)
                    {
                        // Shared by both requests. It re-enables the list and shows the error but
                        // leaves the counter as it is, so the activity stays open after a failure.
                        ErrorListener errorListener = new ErrorListener(BlockedChannelsActivity.this)
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                mList.setEnabled(true);
                                showAlert(error, error.getMessage());
                            }
                        };

                        if (!channelIdsBlocked.isEmpty())
                        {
                            // true asks the server to block these ids; the request at 384 passes
                            // false to unblock the others.
                            BlockMultipleChannelsRequest r1 = new BlockMultipleChannelsRequest(channelIdsBlocked.toArray(new String[channelIdsBlocked.size()]), true, createContextFromIntent(), new Response.Listener<Void>()
                            {
                                @Override
                                public void onResponse(Void response)
                                {
                                    onRequestFinished();
                                }
                            }, errorListener);

                            // The "@save" suffix keeps these requests out of onStop's
                            // cancelAll(TAG), so saving continues if the activity stops.
                            Traxis.add(r1, TAG + "@save");
                        }

                        if (!channelIdsAllowed.isEmpty())
                        {
                            BlockMultipleChannelsRequest r2 = new BlockMultipleChannelsRequest(channelIdsAllowed.toArray(new String[channelIdsAllowed.size()]), false, createContextFromIntent(), new Response.Listener<Void>()
                            {
                                @Override
                                public void onResponse(Void response)
                                {
                                    onRequestFinished();
                                }
                            }, errorListener);

                            Traxis.add(r2, TAG + "@save");
                        }
                    } else
                    {
                        // There was no change, so just return to previous menu
                        finish();
                    }
                }

            }, new ErrorListener(this)
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    mList.setEnabled(true);
                    showAlert(error, error.getMessage());
                }
            });

            // Tagged the same way so this lookup also survives onStop.
            Traxis.add(cr, TAG + "@save");
        } else
        {   // We don't need to send data to the server: the channels are returned to the calling activity
            Intent returnIntent = new Intent();

            // Returns every shown channel, in display order and with its isBlocked flag, under the
            // same key that onStart reads in wizard mode.
            ArrayList<Channel> listToReturn = new ArrayList<Channel>(mAdapter.channels);
            returnIntent.putExtra("ALLOWED_CHANNELS_LIST", listToReturn);

            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Finishes only after every counted request has succeeded. For example, with two requests the
     * counter goes 2 → 1 → 0, and only the second success closes the screen.
     */
    synchronized private void onRequestFinished()
    {
        mRequestsRemaining--;
        if (mRequestsRemaining == 0)
        {
            finish();
        }
    }

    /**
     * Called from the sidebar. The mAdapter check also covers mMasterList, because both are set in
     * the same load callback.
     */
    public void sortChannels(int sortingOrder)
    {
        if (mAdapter != null)
        {   // First remember which channels are currently (un)available
            // The ListView check state, not isBlocked, is used as the source of truth and is
            // recorded by channel id.
            ArrayList<String> checkedChannels = new ArrayList<String>();
            for (int i = 0; i < mList.getCount(); i++)
            {
                if (mList.isItemChecked(i))
                {
                    Channel channel = (Channel) mList.getItemAtPosition(i);
                    checkedChannels.add(channel.id);
                }
            }

            // Sort the channel list alphabetically or reset it to its default (=master list) sorting
            ArrayList<Channel> list = new ArrayList<Channel>(mMasterList);
            if (sortingOrder == SORTING_ORDER_ALPHABETICAL)
            {
                Collections.sort(list, new Comparator<Channel>()
                {
                    @Override
                    public int compare(Channel c1, Channel c2)
                    {
                        // Case-sensitive String.compareTo, so for example "Zeta" sorts before
                        // "alpha".
                        return c1.name.compareTo(c2.name);
                    }
                });
            }

            // Update the 'isBlocked' parameter for each channel instance
            for (Channel channel : list)
            {   // if the channel is NOT in checkedChannels - list, then it is blocked
                // Because the lists share Channel objects, this sets the flags the adapter and
                // mMasterList both see. Any channel that was not checked becomes blocked.
                channel.isBlocked = !checkedChannels.contains(channel.id);
            }

            // Now set the channels in the mAdapter to the one from 'list' and notify the change
            mAdapter.reset(list);
            // The adapter receives the reordered list and the view is refreshed before check
            // states are reapplied.
            mAdapter.notifyDataSetChanged();

            // Finally check all items according to the 'checkedChannels' - list
            for (int i = 0; i < mList.getCount(); i++)
            {
                // Positions have changed, so the check state is restored by matching ids rather
                // than by index.
                mList.setItemChecked(i, checkedChannels.contains(mAdapter.getItem(i).id));
            }
        }
    }

}
