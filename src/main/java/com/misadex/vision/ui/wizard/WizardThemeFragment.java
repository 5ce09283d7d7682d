/*
 * Shows the available themes as a grid of tiles, marks the selected one, and records the chosen
 * theme key in ProfileWizardActivity. The initial selection comes from the activity's theme key,
 * is replaced by a key saved in the instance state when that key resolves, and otherwise falls
 * back to ThemeService's current theme. Tapping a tile saves the key and applies the theme at
 * once. The save button saves the key again and advances the wizard. ThemeAdapter tracks the
 * checked theme by resource id and shows the check mark only on the matching tile.
 */
package com.misadex.vision.ui.wizard;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.common.ThemeService;

/**
 * A simple color picker fragment.
 *
 */
public class WizardThemeFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARGS_THEME_KEY = "themeKey";
    private static final String ARGS_SETUP_MODE = "setupMode";


    private ThemeService mService;
    private GridView mThemeGrid;
    private ThemeAdapter mThemeAdapter;
    private ThemeService.ThemeDescriptor mTheme = null;


    public static WizardThemeFragment newInstance() {
        return newInstance(true);
    }


    /**
     * Stores the mode in the arguments bundle, which Android keeps when it recreates the fragment.
     */
    private static WizardThemeFragment newInstance(boolean setupMode) {
        WizardThemeFragment fragment = new WizardThemeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SETUP_MODE, setupMode);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mService = ThemeService.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_theme_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTheme = ThemeService.getInstance()
                .findThemeByKey(((ProfileWizardActivity) getActivity()).getNewProfileThemeKey());
        if (savedInstanceState != null) {
            ThemeService.ThemeDescriptor theme =
                    mService.findThemeByKey(savedInstanceState.getString(ARGS_THEME_KEY));
            // A saved key that no longer resolves to a theme keeps the activity's selection.
            mTheme = (theme == null) ? mTheme : theme;
        }

        mThemeGrid = (GridView) view.findViewById(R.id.themes);
        mThemeGrid.setOnItemClickListener(this);
        // The adapter may receive a null theme, which it records as id -1, before the fallback
        // below fixes the checked tile.
        mThemeAdapter = new ThemeAdapter(getActivity(), mService.getAvailableThemes(), mTheme);
        mThemeGrid.setAdapter(mThemeAdapter);
        // Falls back to the theme currently applied, so mTheme is non-null from here on for the
        // save button.
        if (mTheme == null) {
            mTheme = mService.getTheme();
        }
        mThemeAdapter.setCheckedThemeId(mTheme.themeResourceId);

        View saveButton = view.findViewById(R.id.action_ok);
        // Large devices get four columns; otherwise the column count comes from the layout.
        if (AuthManager.getDevice().isLarge()) {
            mThemeGrid.setNumColumns(4);
        }
        view.findViewById(R.id.text).setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
                activity.saveColor(mTheme.themeKey);
                activity.showNextStep();
            }
        });

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ThemeService.ThemeDescriptor theme = (ThemeService.ThemeDescriptor)
                mThemeAdapter.getItem(position);

        // Compares references, so tapping the tile that is already selected changes nothing.
        if (mTheme != theme) {
            mTheme = theme;
            mThemeAdapter.setCheckedIndex(position);
            ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
            activity.saveColor(mTheme.themeKey);
            // Applies the theme right away, so the user sees the choice before pressing save.
            mService.setTheme(mTheme, activity);
            mThemeGrid.setEnabled(true);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a null key when no theme is set; on restore that fails to resolve and the
        // activity's theme is kept.
        outState.putString(ARGS_THEME_KEY, (mTheme != null) ? mTheme.themeKey : null);
        super.onSaveInstanceState(outState);
    }


    /**
     * Caches the check-mark view on each tile so getView does not search for it on every bind.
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
        private int mSelectedThemeId;

        ThemeAdapter(Context context, ThemeService.ThemeDescriptor[] items,
                ThemeService.ThemeDescriptor selectedTheme) {
            super(context, R.layout.theme_tile_item, items);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mResource = R.layout.theme_tile_item;
            // -1 stands for no selection, as passed in when the constructor gets no theme.
            mSelectedThemeId = (selectedTheme != null) ? selectedTheme.themeResourceId : -1;
        }

        /**
         * Looks up the theme at the given grid position and redraws the tiles, so the check mark
         * moves to that tile.
         */
        void setCheckedIndex(int index) {
            mSelectedThemeId = getItem(index).themeResourceId;
            notifyDataSetChanged();
        }

        void setCheckedThemeId(int id) {
            mSelectedThemeId = id;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = createOrReuseView(convertView, parent);
            ViewHolder holder = (ViewHolder) view.getTag();

            ThemeService.ThemeDescriptor color = getItem(position);

            view.setBackground(getResources().getDrawable(color.backgroundResourceId));
            holder.checkBox.setBackgroundColor(color.primaryColor);
            // A tile is marked when its resource id equals the selected id; every other tile hides
            // its check mark but keeps its layout space.
            holder.checkBox.setVisibility(
                    (mSelectedThemeId == color.themeResourceId) ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        /**
         * Reuses a recycled tile when the grid offers one; a new tile is inflated and tagged with
         * its ViewHolder, which getView reads back.
         */
        private View createOrReuseView(View convertView, ViewGroup parent) {
            if (convertView != null) {
                return convertView;
            } else {
                View view = mInflater.inflate(mResource, parent, false);
                View checkBox = view.findViewById(R.id.checkbox);
                view.setTag(new ViewHolder(checkBox));
                return view;
            }
        }
    }
}
