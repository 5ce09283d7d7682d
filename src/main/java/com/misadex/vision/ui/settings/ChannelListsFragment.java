/*
 * Shows the current profile's channel lists in a list view and lets the user open one for editing
 * or create a new one by name. On each resume, two requests run in parallel under TAG. One fetches
 * the customer's lists, which drive the create button and its quota. The other fetches the
 * profile's lists, which refill the adapter and check the stored default list. Both results start
 * with a locally built master list. Opening or creating a list first asks the provider set in
 * onAttach for a management context, then hands the list to the tablet parent fragment or to the
 * edit activity.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListsRequest;
import com.misadex.vision.traxis.requests.CreateChannelListRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.EditTextDialog;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.Enabler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ChannelListsFragment extends Fragment {
    private static final String TAG = "ChannelListsFragment";

	/**
	 * Tag under which the name dialog is added to the child fragment manager, so onPause can find
	 * it and remove it.
	 */
	private static final String TAG_DIALOG = "dialog";

	/**
	 * Tag for create requests. These are cancelled only in onDetach, while load requests under TAG
	 * are cancelled in onStop.
	 */
	private static final String TAG_CREATE = "ChannelListsFragmentCreate";

	/** The provider containing the initial profile and the token. */
	private ManagementContextProvider mProvider;

	// initial profile of the provider
	private Profile mProfile;

	// the channel lists from TRAXIS
	private List<ChannelList> mChannelLists;
	/**
	 * All of the customer's lists, master list first. It stays null until the first customer
	 * response, and while it is null the create button stays disabled.
	 */
	private List<ChannelList> mCustomerChannelLists;

	private ListView mListView;
	private View mListHeader;
	private ChannelListsAdapter mAdapter;
	private TextView mCreateListButton;
	private TextView mQuotaText;
	private QLVActivityIndicatorLayout mIndicator;
	private TextView mPersonalListsTitle;

	private ProfilePreferences mProfilePreferences;

	public static ChannelListsFragment newInstance() {
		return new ChannelListsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Until the profile request answers, the adapter shows only the master list, so the header
		// count starts at 1. mProfile is already set here because onAttach runs before onCreate.
		mChannelLists = Arrays.asList(ChannelList.createMasterList(getActivity(), Collections.EMPTY_LIST));
		mProfilePreferences = new ProfilePreferences(getActivity(), mProfile);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup parent, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The header is inflated without a parent because ListView.addHeaderView attaches it
		// later.
		mListHeader = inflater.inflate(R.layout.settings_channel_lists_header, null, false);
		return inflater.inflate(R.layout.settings_channel_lists_fragment, parent, false);
	}

	@Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
	  super.onViewCreated(view, savedInstanceState);
	  View contentView = view;
	  if (AuthManager.getDevice().isLarge()) {
		  // in tablet layout, all content is inserted into parent fragment
		  contentView = getParentFragment().getView();
	  }
	  // The indicator always comes from this fragment's own view. The list, button and quota text
	  // come from contentView, which on large devices is the parent fragment's view.
	  mIndicator = (QLVActivityIndicatorLayout) view.findViewById(R.id.indicator);
	  mListView = (ListView) contentView.findViewById(R.id.channel_lists);
	  mCreateListButton = (TextView) contentView.findViewById(R.id.btn_create_channel_list);
	  mQuotaText = (TextView) contentView.findViewById(R.id.quota_indicator);
	  mIndicator.showActivityIndicator();
	  mPersonalListsTitle = (TextView) mListHeader.findViewById(R.id.personal_lists_title);
	  mAdapter = new ChannelListsAdapter(getActivity(), R.layout.settings_channel_list_item, mChannelLists);
	  // Keeps the header title count in step with the adapter, because reset fires onChanged after
	  // each profile response.
	  mAdapter.registerDataSetObserver(new DataSetObserver() {
		  @Override
		  public void onChanged() {
		   super.onChanged();
		   mPersonalListsTitle.setText(getString(R.string.settings_attr_all_personal_channel_lists, mAdapter.getCount()));
		  }
	  });
	  // The header is added before setAdapter and is not selectable. Positions given to
	  // onItemClick include the header row, so getItemAtPosition, not the adapter, maps a position
	  // to its list.
	  mListView.addHeaderView(mListHeader, null, false);
	  mListView.setAdapter(mAdapter);
	  mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View currentView, int position,
				long id) {
			ChannelList channelList = (ChannelList) mListView.getItemAtPosition(position);
			// An existing list opens without the rename step.
			openChannelList(channelList, false);
		}
	  });
	  mCreateListButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createChannelList();
		}
	  });
	  // Sets the title for the initial master-only data, since the observer fires only on later
	  // changes.
	  mPersonalListsTitle.setText(getString(R.string.settings_attr_all_personal_channel_lists, mAdapter.getCount()));
  }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// parent must implement provider interface.
		try {
			// is this a child or a root fragment?
			if (getParentFragment() != null) {
				mProvider = (ManagementContextProvider) getParentFragment();
			} else {
				mProvider = (ManagementContextProvider) activity;
			}
			// mProfile is read once here and is used later by onCreate and updateCreateButton.
			mProfile = mProvider.getInitialProfile();
		} catch (ClassCastException exception) {
			throw new ClassCastException("parentFragment or activity must implement "
					+ ManagementContextProvider.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		// Cancelling create requests here keeps a late response from opening a list after
		// mProvider has been cleared.
		Traxis.cancelAll(TAG_CREATE);
		mProvider = null;

		super.onDetach();
	}

	@Override
	public void onStart() {
	  super.onStart();
      ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_channel_lists));
	}

	@Override
	public void onResume() {
	  super.onResume();
	  // Keeps the button disabled until loadChannelLists delivers fresh data.
	  updateCreateButton(true);
	  loadChannelLists();
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  // Any open name dialog is removed when the fragment pauses.
	  Fragment dialog = getChildFragmentManager().findFragmentByTag(TAG_DIALOG);
      if (dialog != null) {
    	  getChildFragmentManager().beginTransaction().remove(dialog).commit();
      }
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  // Stops both load requests, which share TAG.
	  Traxis.cancelAll(TAG);
	}

	private void loadChannelLists() {
		// Customer request. It rebuilds mCustomerChannelLists with the master list first, and that
		// list is used for quota counting, duplicate-name checks and the data passed to the
		// editors.
		Traxis.add(ChannelListsRequest.forCurrentCustomerIncludeEmpty(AuthManager.getInstance().getProfileContext(),
			new Response.Listener<List<ChannelList>>() {
				@Override
				public void onResponse(List<ChannelList> channelLists) {
					mCustomerChannelLists = new ArrayList<ChannelList>();
					mCustomerChannelLists.add(ChannelList.createMasterList(
						getActivity(), Collections.EMPTY_LIST));
					mCustomerChannelLists.addAll(channelLists);
					// Order matters. If the profile response comes first, its
					// updateCreateButton(false) still disables the button because
					// mCustomerChannelLists is null, and this response then enables it.
					updateCreateButton(false);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Any load error disables the button.
					updateCreateButton(true);
					new ErrorListener(getActivity()).onErrorResponse(error);
				}
			}), TAG);
		
		// Profile request. It replaces mChannelLists with the master list plus the profile's
		// lists, then refills the adapter.
		Traxis.add(ChannelListsRequest.forCurrentProfileIncludeEmpty(AuthManager.getInstance().getProfileContext(),
			new Response.Listener<List<ChannelList>>() {
				@Override
				public void onResponse(List<ChannelList> channelLists) {
					mChannelLists = new ArrayList<ChannelList>();
					mChannelLists.add(ChannelList.createMasterList(
							getActivity(), Collections.EMPTY_LIST));
					mChannelLists.addAll(channelLists);
					
					// reset copies the lists into the adapter's own list and notifies, which
					// updates the header count.
					mAdapter.reset(mChannelLists);
					
					String defaultListId = mProfilePreferences.getDefaultChannelListId();
					int position = mAdapter.getItemPosition(defaultListId);
					// A result of -1 means the stored default id is not among the loaded lists.
					if (position == -1) {
						// reset the default to master list.
						mProfilePreferences.setDefaultChannelListId("com.misadex.ChannelList#MASTER");
					}
					updateCreateButton(false);
					// Only this request hides the indicator, on success or error; the customer
					// request never touches it.
					mIndicator.hideActivityIndicator();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					updateCreateButton(true);
					new ErrorListener(getActivity()).onErrorResponse(error);
					mIndicator.hideActivityIndicator();
				}
			}), TAG);
	}

	private void createChannelList() {
		// The name dialog starts with empty text.
		EditTextDialog createListDialog = EditTextDialog.newStringInstance(
				R.string.settings_channel_lists_new, "");
		createListDialog.show(getChildFragmentManager(), TAG_DIALOG);
		createListDialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
			@Override
			public void onTextChange(EditTextDialog dialog, String name) {
				// A name is rejected if isNameValid fails or if it matches, ignoring case, the
				// toString of any customer list; for example, "News" clashes with an existing
				// "news".
				boolean valid = ChannelList.isNameValid(name);
				for (ChannelList l : mCustomerChannelLists) {
					if (name.equalsIgnoreCase(l.toString())) {
						valid = false;
					}
				}
				if (!valid) {
					// The error dialog's OK button calls createChannelList again, so the user is
					// shown a fresh name dialog.
					showErrorDialog();
				} else {
					Traxis.add(new CreateChannelListRequest(name, AuthManager.getInstance().getProfileContext(),
							new Response.Listener<ChannelList>() {
								@Override
								public void onResponse(ChannelList newChannelList) {
									// A newly created list opens with doRename true.
									openChannelList(newChannelList, true);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									showErrorDialog();
								}
							}), TAG_CREATE);
				}
			}
		});
	}

	private void showErrorDialog() {
		// show an error
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder<>(getActivity())
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reopens the name dialog so the user can enter another name.
					createChannelList();
					dialog.dismiss();
				}
			});
		dialogBuilder.setMessage(R.string.error_create_channel_list);
		dialogBuilder.setTitle(R.string.error_channel_list_header);
		dialogBuilder.show();
	}

	private void openChannelList(final ChannelList channelList, final boolean doRename) {
		// The list opens only after the provider reports authorization, and the token is read from
		// the provider inside that callback.
		mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
			@Override
			public void onAuthorization(AuthContext<Profile> authContext) {
				TokenInfo token = mProvider.getInitialProfileToken();
				
				if (AuthManager.getDevice().isLarge()) {
					Fragment parentFragment = getParentFragment();
					// On large devices, only a SettingsFragment parent hosts the editor; with any
					// other parent nothing opens.
					if (parentFragment instanceof SettingsFragment) {
						((SettingsFragment) parentFragment)
							.startChannelListTabletFragment(channelList, mCustomerChannelLists, doRename);
					}
				} else {
					// start the edit activity
					Intent intent = EditChannelListActivity.createIntent(getActivity(), authContext.id,
						token, channelList, doRename, mCustomerChannelLists);
					// Launched with request code 1.
					startActivityForResult(intent, 1);
				}
			}
		});
	}
	
	/**
	 * When noNetwork is true or no customer lists are loaded yet, the button is disabled.
	 * Otherwise it counts the lists whose profileId equals the initial profile's id: with 9 the
	 * button is enabled and the quota text hidden, with 10 or more it is disabled and the quota
	 * message shown.
	 */
	private void updateCreateButton(boolean noNetwork) {
	  // Cleared first, so the quota message appears only when the limit branch sets it again.
	  mQuotaText.setText("");
	  if (mCustomerChannelLists == null || noNetwork) {
		  Enabler.disableView(mCreateListButton);
	  } else {
		int numLists = 0;
		for(ChannelList list : mCustomerChannelLists) {
		  if (mProfile.id.equals(list.profileId)) {
		    numLists ++;
		  }
		}
		if (numLists < 10) {
		  Enabler.enableView(mCreateListButton);
		  mQuotaText.setVisibility(View.GONE);
		} else {
	      Enabler.disableView(mCreateListButton);
		  mQuotaText.setVisibility(View.VISIBLE);
		  mQuotaText.setText(getString(R.string.settings_channel_lists_quota_exhausted));
		}
	  }
	}
	
	/**
	 * Adapter that keeps its own list and shows each list's name in the text1 view of the given
	 * row layout.
	 */
	private static class ChannelListsAdapter extends BaseAdapter {
		public final List<ChannelList> mChannelLists;
		private int mLayout;
		private Context mContext;
		private LayoutInflater mInflater;

		public ChannelListsAdapter(Context context, int resource, Collection<ChannelList> lists) {
			// The copy is needed because the list passed in may come from Arrays.asList, which is
			// fixed-size and would throw when reset calls clear.
			mChannelLists = new ArrayList<ChannelList>(lists);
			mLayout = resource;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mChannelLists.size();
		}

		@Override
		public ChannelList getItem(int position) {
			return mChannelLists.get(position);
		}

		public int getItemPosition(String listId) {
			return ChannelList.indexOf(mChannelLists, listId);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChannelList channelList = (ChannelList) getItem(position);

			View view;
			// A recycled row is reused as is, and only its text is replaced.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(mLayout, parent, false);
			}

			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(channelList.name);
			return view;
		}
		
		public void reset(Collection<ChannelList> channelLists) {
		  mChannelLists.clear();
		  mChannelLists.addAll(channelLists);
		  notifyDataSetChanged();
		}
	}
}
