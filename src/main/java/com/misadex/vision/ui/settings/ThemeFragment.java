/*
 * Lets the user pick a colour theme from a grid; the choice is saved to the profile and then
 * applied at once. The starting selection comes from the profile given by the
 * ManagementContextProvider, which onAttach resolves from the parent fragment or the activity. A
 * theme key saved before recreation overrides it, and the app's active theme is the fallback. A
 * tap marks the tile, disables the grid and asks the provider for an auth context.
 * UpdateProfileFacade then sends the colour; on success the theme is applied, or a low-memory
 * toast is shown, and on error the dialog's button restores the previous selection. ThemeAdapter
 * draws each tile with the theme's background and shows the check mark only on the tile whose
 * theme id matches its selection.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.style.ActionBarUtil;

public class ThemeFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARGS_SETUP_MODE = "setupMode";
    private static final String ARGS_THEME_KEY = "themeKey";

    private ThemeService mService;
    private ThemeService.ThemeDescriptor mTheme = null;
    private ThemeAdapter mThemeAdapter;
    private GridView mThemeGrid;
    private ManagementContextProvider mProvider;

    /**
     * Public callers always get the fragment with setup mode off.
     */
    public static ThemeFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag is put in the arguments bundle, so it is kept when the fragment is recreated.
     */
    private static ThemeFragment newInstance(boolean setupMode) {
        ThemeFragment instance = new ThemeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SETUP_MODE, setupMode);
        instance.setArguments(args);
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = ThemeService.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_theme_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // currently selected theme is according to the one saved in the profile,
        // not the one currently in use, which can be different
        mTheme = ThemeService.getInstance().findThemeByKey(
            mProvider.getInitialProfile().color);
        // A saved key replaces the profile's theme only when it resolves to a known theme.
        if (savedInstanceState != null) {
            ThemeService.ThemeDescriptor theme = mService.findThemeByKey(
                savedInstanceState.getString(ARGS_THEME_KEY));
            if (theme != null) {
                mTheme = theme;
            }
        }

        mThemeGrid = (GridView)view.findViewById(R.id.themes);
        mThemeGrid.setOnItemClickListener(this);
        // The adapter may receive a null theme here, which starts it at id -1; the call below sets
        // the real check mark once the fallback is applied.
        mThemeAdapter = new ThemeAdapter(getActivity(), mService.getAvailableThemes(), mTheme);
        mThemeGrid.setAdapter(mThemeAdapter);

        // For example, if the profile holds an unknown colour key and there is no saved state,
        // mTheme is null and the tile of the theme now running is checked.
        if (mTheme == null) {
            // use theme currently active in this app
            mTheme = mService.getTheme();
        }
        mThemeAdapter.setCheckedThemeId(mTheme.themeResourceId);

        // there is no OK button in this fragment, the theme is applied on selection
        final View actionOk = view.findViewById(R.id.action_ok);
        actionOk.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

        final ThemeService.ThemeDescriptor theme = mThemeAdapter.getItem(index);

        // Compares descriptor references, so tapping the tile that is already selected sends
        // nothing.
        if (mTheme != theme) {
            final ThemeService.ThemeDescriptor previousTheme = mTheme;
            mTheme = theme;
            // The grid stays disabled until the update succeeds or the error dialog is dismissed,
            // so a second tap cannot start a parallel update.
            mThemeGrid.setEnabled(false);
            mThemeAdapter.setCheckedIndex(index);

            // The activity captured at tap time is the one used for the error dialog, the theme
            // switch and the toast.
            final Activity activity = getActivity();
            final ErrorListener errorListener = new ErrorListener(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the profile still holds the previous theme, so mark it selected again
                    mTheme = previousTheme;
                    mThemeAdapter.setCheckedThemeId(previousTheme.themeResourceId);
                    mThemeGrid.setEnabled(true);
                }
            });

            mProvider.provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
                @Override
                public void onAuthorization(AuthContext<Profile> context) {
                    UpdateProfileFacade updateFacade = new UpdateProfileFacade(context.userInfo, Traxis.getDefaultQueue());
                    // mTheme already holds the tapped theme at this point, so its key is what gets
                    // saved.
                    updateFacade.updateColor(mTheme.themeKey, context.token,
                        new Response.Listener<Profile>() {
                            @Override
                            public void onResponse(Profile profile) {
                                // When themes are not supported, the profile keeps the new colour
                                // but the running app stays as it is, and only a toast is shown.
                                if (mService.isSupported()) {
                                    // On large devices with the fragment inside SettingsFragment,
                                    // the settings screen is covered by a spinner and reopened
                                    // with FLAG_ACTIVITY_CLEAR_TOP, which closes activities above
                                    // it, before the theme is set.
                                    if (AuthManager.getDevice().isLarge() && getParentFragment() instanceof SettingsFragment) {
                                        QLVActivityIndicatorLayout layout = (QLVActivityIndicatorLayout)getActivity().findViewById(R.id.activity_layout);
                                        layout.showActivityIndicator();

                                        // reopen settings with the new theme
                                        Intent reopenSettings = MainActivity.createIntentForSettingsThemeChange()
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(reopenSettings);
                                    }

                                    mService.setTheme(mTheme, activity);
                                } else {
                                    Toast.makeText(activity, R.string.settings_theme_toast_low_memory, Toast.LENGTH_LONG).show();
                                }
                                mThemeGrid.setEnabled(true);
                            }
                        },
                        errorListener
                    );
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_color_scheme));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the key; onViewCreated maps it back to a descriptor and ignores it if it no
        // longer matches a theme.
        outState.putString(ARGS_THEME_KEY, (mTheme != null) ? mTheme.themeKey : null);
        super.onSaveInstanceState(outState);
    }

   @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A provider that does not implement the interface fails here with a message naming it,
        // instead of failing later at first use.
        try {
            // ManagementContext can come from parent fragment, or from activity
            if (getParentFragment() != null) {
                mProvider = (ManagementContextProvider) getParentFragment();
            } else {
                mProvider = (ManagementContextProvider) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("parentFragment or activity must implement " +
                ManagementContextProvider.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // onViewCreated and onItemClick use mProvider without a null check, so they rely on
        // running between attach and detach.
        mProvider = null;
        super.onDetach();
    }

    /**
     * Keeps the check-mark view so a recycled tile does not look it up again.
     */
    class ViewHolder {

        final View checkBox;

        public ViewHolder(View checkBox) {
            this.checkBox = checkBox;
        }
    }

    class ThemeAdapter extends ArrayAdapter<ThemeService.ThemeDescriptor> {

        private final LayoutInflater mInflater;
        private final int mResource;

        /**
         * -1 when the adapter is built without a theme, so no tile shows a check mark.
         */
        private int mSelectedThemeId;

        ThemeAdapter(Context context, ThemeService.ThemeDescriptor[] themes, ThemeService.ThemeDescriptor theme) {
            super(context, R.layout.theme_tile_item, themes);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mResource = R.layout.theme_tile_item;
            mSelectedThemeId = (theme != null) ? theme.themeResourceId : -1;
        }

        /**
         * Selects by grid position; setCheckedThemeId below selects by theme id. Both redraw the
         * grid.
         */
        void setCheckedIndex(int index) {
            ThemeService.ThemeDescriptor theme = getItem(index);
            mSelectedThemeId = theme.themeResourceId;
            notifyDataSetChanged();
        }

        void setCheckedThemeId(int themeId) {
            mSelectedThemeId = themeId;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = createOrReuseView(convertView, parent);
            ViewHolder holder = (ViewHolder)view.getTag();

            ThemeService.ThemeDescriptor theme = getItem(position);
            // use resource api for setting backgrounds on views cause
            // resource can be both Drawable and Color
            Drawable drawable = getResources().getDrawable(theme.backgroundResourceId);
            view.setBackground(drawable);
            // The check mark is tinted with the theme's primary colour, so each tile previews that
            // colour.
            holder.checkBox.setBackgroundColor(theme.primaryColor);
            // INVISIBLE rather than GONE keeps the check mark's space, so tiles keep one layout
            // whether selected or not.
            holder.checkBox.setVisibility(
                (mSelectedThemeId == theme.themeResourceId) ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        private View createOrReuseView(View view, ViewGroup parent) {
            View result;
            if (view == null) {
                result = mInflater.inflate(mResource, parent, false);
                View checkBox = result.findViewById(R.id.checkbox);
                result.setTag(new ViewHolder(checkBox));
            } else {
                result = view;
            }
            return result;
        }
    }
}
