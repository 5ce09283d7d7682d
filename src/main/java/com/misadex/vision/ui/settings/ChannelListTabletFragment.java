/*
 * Shows one channel list of the current profile on a tablet settings screen and lets the user
 * edit, rename or delete it. When no list is held, onResume fetches the profile's channels without
 * blocked ones and builds the master list from them. It then either shows that master list or
 * fetches the list named by the id argument, and setChannelList puts the result into the title and
 * the drag-drop list view. Sidebar buttons and menu items lead to edit, rename and delete. An OK
 * result from the editor clears the held list so the next resume reloads it. Back, delete and
 * drawer toggling go through the parent, which must be a SettingsFragment because onViewCreated
 * casts it.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.DeleteChannelListRequest;
import com.misadex.vision.traxis.requests.RenameChannelListRequest;
import com.misadex.vision.ui.QLVFragment;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.DragDropListView;
import com.misadex.vision.ui.common.EditTextDialog;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment state lives in these fields, and mChannelList doubles as the reload flag: null means
 * the next onResume must fetch again.
 */
public class ChannelListTabletFragment extends QLVFragment {
    private ChannelListAdapter mAdapter;
    private QLVActivityIndicatorLayout mIndicator;
    private String mId;
    private ViewGroup mView;

    /**
     * setChannelList compares mChannelList with mMasterList by identity, so it only treats the
     * list as the master when setChannelList was given the mMasterList object itself.
     */
    private ChannelList mMasterList, mChannelList;
    private DragDropListView mListView;
    private SettingsFragment mParent;
    /**
     * Names that the rename check rejects regardless of case, read from the "restricted_names"
     * argument.
     */
    private ArrayList<String> mRestrictedNames;
    /**
     * When true, a freshly loaded non-master list opens the editor at once; onActivityResult
     * clears it after a successful edit so the reload does not reopen the editor.
     */
    private boolean mAfterCreate;

    /**
     * No arguments are set here, but onCreateView reads both of its keys from getArguments(), so a
     * caller has to supply that Bundle through setArguments before the view is created.
     */
    public static ChannelListTabletFragment createInstance() {
        ChannelListTabletFragment fragment = new ChannelListTabletFragment();
        return fragment;
    }

    public void setAfterCreate(boolean afterCreate) {
        mAfterCreate = afterCreate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        mRestrictedNames = getArguments().getStringArrayList("restricted_names");
        mId = getArguments().getString("ch.yuu.tv.EXTRA_ID");
        mView = (ViewGroup) inflater.inflate(R.layout.settings_channel_list_tablet_fragment, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mParent = (SettingsFragment) getParentFragment();
        mListView = (DragDropListView) mView.findViewById(R.id.list);
        // The inflated root is itself the indicator layout, and its spinner stays visible until
        // setChannelList hides it.
        mIndicator = (QLVActivityIndicatorLayout) mView;
        mIndicator.showActivityIndicator();
        mAdapter = new ChannelListAdapter(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, and the parent restarts instead of popping this
        // fragment.
        mParent.restartFragmentOrActivity();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.channel_list_tablet, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_more:
                // For the master list, or before any list has loaded, the item is consumed but
                // does nothing.
                if (mChannelList != null && !mChannelList.equals(mMasterList)) {
                    mParent.toggleDrawer();
                }
                return true;
            case R.id.action_back:
                mParent.restartFragmentOrActivity();
                return true;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs only on the first resume and after the editor returned OK. Otherwise the
        // title is only refreshed.
        if (mChannelList == null) {
            final AuthContext profileCtx = AuthManager.getInstance().getProfileContext();
            Traxis.add(ChannelsRequest.withoutBlockedChannels(profileCtx,
                    new Response.Listener<LinkedHashMap<String, Channel>>() {
                        @Override
                        public void onResponse(LinkedHashMap<String, Channel> response) {
                            // The response can arrive after the fragment left its activity; then
                            // nothing is built or shown.
                            if (getActivity() == null) {
                                return;
                            }

                            // The master list is built from the map's values in the map's
                            // iteration order, and it is built again on every fetch.
                            mMasterList = ChannelList.createMasterList(getActivity(), response.values());

                            // The master id shows the master list without a second request. Any
                            // other id is fetched with the channel map just received.
                            if (!"com.misadex.ChannelList#MASTER".equals(mId)) {
                                Traxis.add(new ChannelListRequest(mId, response, profileCtx,
                                        new Response.Listener<ChannelList>() {
                                            @Override
                                            public void onResponse(ChannelList response) {
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                setChannelList(response);
                                                // Opening the editor here, after setChannelList,
                                                // passes the list as it is after setChannelList has
                                                // changed it.
                                                if(mAfterCreate){
                                                    onStartEditChannelList();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        new ErrorListener(getActivity()).onErrorResponse(error);
                                    }
                                }));
                            } else {
                                setChannelList(mMasterList);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are reported only while the fragment is attached.
                    if (getActivity() == null) {
                        return;
                    }
                    new ErrorListener(getActivity()).onErrorResponse(error);
                }
            }));
        } else {
            // Only lists with more than one entry get a count here, e.g. a list named "News" with
            // 3 entries gives "News (3)", and a single-entry list gives "News".
            ActionBarUtil.setTitle(getActivity(),
                    mChannelList.name.concat(mChannelList.size() > 1 ?
                            String.format(" (%d)", mChannelList.size()) : ""));


        }
    }

    /**
     * Forwards the clicked view's id, so any view with one of the three sidebar ids triggers the
     * matching action.
     */
    public View.OnClickListener mSidebarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSidebarActionClick(v.getId());
        }
    };

    /**
     * Does nothing until a list is loaded. After that it toggles the drawer for every id,
     * including ids it does not handle.
     */
    public void onSidebarActionClick(int id) {
        if (mChannelList != null) {
            switch (id) {
                case R.id.btn_add_channel:
                    onStartEditChannelList();
                    break;
                case R.id.btn_rename:
                    onRenameChannelList();
                    break;
                case R.id.btn_delete:
                    onDeleteChannelList();
                    break;
            }
            mParent.toggleDrawer();
        }
    }

    public void onStartEditChannelList() {
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(EditChannelListTabletActivity.createIntent(getActivity(),mChannelList), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After OK the held list is dropped, so the onResume that follows the editor fetches the
        // list again. Until then the spinner replaces the list view.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            mChannelList=null;
            mListView.setVisibility(View.INVISIBLE);
            mIndicator.showActivityIndicator();
            mAfterCreate= false;

        }
    }

    public void onDeleteChannelList() {
        // The list is captured now, so the request and the dialog text refer to this list even if
        // mChannelList changes while the dialog is open.
        final ChannelList channelList = mChannelList;
        final AuthContext profileCtx = AuthManager.getInstance().getProfileContext();
        String message;
        ProfilePreferences appPrf = new ProfilePreferences(getActivity(),
                (Profile) profileCtx.userInfo);
        // If the list is the profile's default, the prompt also names the profile's nickname.
        // Otherwise it names only the list.
        String defId = appPrf.getDefaultChannelListId();
        if (defId.equals(channelList.id)) {
            message = getString(
                    R.string.prompt_confirm_delete_default_channel_list,
                    AuthManager.getInstance().getProfileContext().userInfo.nickname,
                    channelList.name);
        } else {
            message = getString(R.string.prompt_confirm_delete_channel_list, channelList.name);
        }
        new AlertDialogBuilder<>(getActivity())
                .setTitle(getString(R.string.settings_channel_list_delete,channelList.name))
                .setMessage(message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The delete is sent only after OK. On success the dialog closes and the
                        // parent restarts; on failure the dialog closes and the error is shown.
                        Request request = new DeleteChannelListRequest(channelList.id, profileCtx,
                                new Response.Listener<Boolean>() {

                                    @Override
                                    public void onResponse(Boolean response) {
                                        dialog.dismiss();
                                        mParent.restartFragmentOrActivity();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                new ErrorListener(getActivity()).onErrorResponse(error);
                            }
                        });
                        Traxis.add(request, AuthManager.TAG);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A name must pass ChannelList's own rule and must not equal any restricted name ignoring
     * case, e.g. "favorites" fails when "Favorites" is restricted.
     */
    private boolean isNameValid(String newName) {
        if (!ChannelList.isNameValid(newName)) {
            return false;
        }
        for (String restrictedName : mRestrictedNames) {
            if (newName.equalsIgnoreCase(restrictedName)) {
                return false;
            }
        }
        return true;
    }

    public void onRenameChannelList() {
        final ChannelList channelList = mChannelList;
        final AuthContext profileCtx = AuthManager.getInstance().getProfileContext();
        final EditTextDialog dialog = EditTextDialog.newStringInstance(
                R.string.settings_channel_lists_rename, channelList.name);
        dialog.show(getChildFragmentManager(), AuthManager.TAG);
        // The dialog's validation uses the same check as the text change handler below.
        dialog.setOnValidationListener(new EditTextDialog.OnValidationListener() {
            @Override
            public boolean onValidation(EditTextDialog dialogFragment, String input) {
                return isNameValid(input);
            }
        });

        dialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
            @Override
            public void onTextChange(EditTextDialog dialogFragment, String newText) {
                // An invalid name shows the error dialog and sends no request. A valid one is sent
                // as a rename of the captured list's id.
                if (!isNameValid(newText)) {
                    showErrorDialog();
                    return;
                }
                Request request = new RenameChannelListRequest(channelList.id, newText, profileCtx,
                        new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                // The shown list takes the new name, so the title on resume and
                                // the editor use it.
                                mChannelList = new ChannelList(channelList.id, channelList.profileId, newText, channelList);

                                // Built with "%s %s", so a list with more than one entry gives
                                // "Name (4)", and a shorter list gives "Name" with a trailing
                                // space. The count comes from the captured list, which already
                                // holds any channel inserted by setChannelList.
                                ActionBarUtil.setTitle(getActivity(), String.format("%s %s", newText,
                                        channelList.size() > 1 ?
                                                "(" + channelList.size() + ")" : ""));
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new ErrorListener(getActivity()).onErrorResponse(error);
                    }
                });
                Traxis.add(request);
            }
        });
    }

    /**
     * Shows a fixed error title and message whose OK button only closes the dialog.
     */
    private void showErrorDialog() {
        AlertDialogBuilder<?> b = new AlertDialogBuilder<>(getActivity())
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        b.setMessage(R.string.error_create_channel_list);
        b.setTitle(R.string.error_channel_list_header);
        b.show();
    }

    public void setChannelList(ChannelList channelList) {
        // The spinner is hidden before the empty check, so both the empty state and the filled
        // list appear without it.
        mIndicator.hideActivityIndicator();
        mChannelList = channelList;
        // The count shown is size + 1 for the channel inserted below, e.g. 4 entries give " (5)".
        // The master list shows its size. An empty list gets no suffix.
        ActionBarUtil
                .setTitle(
                        getActivity(),
                        mChannelList.name
                                .concat(mChannelList.size() > 0 ? String
                                        .format(" (%d)", (mChannelList.size() + (mChannelList != mMasterList ? 1 : 0))) : ""));

        // An empty list, or one whose only entry has the id "MyChannel", shows the
        // channel_list_tablet view instead of the list.
        if (mChannelList == null || mChannelList.isEmpty() ||
                (mChannelList.size() == 1 && mChannelList.get(0).id.equals("MyChannel"))) {
            mView.findViewById(R.id.channel_list_tablet).setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            return;
        } else {
            mView.findViewById(R.id.channel_list_tablet).setVisibility(View.GONE);
        }

        // Needs a loaded, non-empty master list. onResume builds it before any setChannelList
        // call.
        Channel chan = mMasterList.get(0);

        // Replace any "MyChannel" entry with the master list's first channel at the top.
        for (int i = 0; i < mChannelList.size(); ++i) {
            if (mChannelList.get(i).id.compareTo("MyChannel") == 0) {
                mChannelList.remove(i);
            }
        }
        // Except for the master list, which already holds it first, the channel is inserted at
        // index 0 whether or not a "MyChannel" entry was removed. This changes the passed list itself.
        if (mChannelList != mMasterList) {
            mChannelList.add(0, chan);
        }

        // A new adapter is built on every call, so channels from an earlier list never carry over.
        mAdapter = new ChannelListAdapter(getActivity());
        mAdapter.addChannels(mChannelList);

        // The list view is looked up again from the root before the adapter is set.
        mListView = (DragDropListView) mView.findViewById(R.id.list);

        List<View> viewList = new ArrayList<View>();
        for (int i = 0; i < mView.getChildCount(); ++i) {
            viewList.add(mView.getChildAt(i));
        }

        // Making the list visible undoes both INVISIBLE from onActivityResult and GONE from the
        // empty state.
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
    }
}
