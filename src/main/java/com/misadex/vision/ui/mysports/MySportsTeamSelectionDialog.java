/*
 * Dialog that lets the user pick their club from clubs fetched through a data provider, with a
 * leading "none" row supplied by MySportsTeamAdapter. show(...) first fetches the clubs, then sets
 * the buttons and teams, then displays the fragment. onViewCreated reads those fields to build the
 * list and buttons, so the setters must run before the view is created. OK forwards to the
 * caller's listener, which can read the choice through getChosenTeam, and Cancel dismisses the
 * dialog. A failed fetch shows an alert and the dialog is never shown.
 */
package com.misadex.vision.ui.mysports;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.MySportsTeam;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVDialogFragment;

import java.util.List;

public class MySportsTeamSelectionDialog extends QLVDialogFragment {
    private View.OnClickListener mPositiveButtonClickListener;
    private int mPositiveButtonTextId;
    private View.OnClickListener mNegativeButtonClickListener;
    private int mNegativeButtonTextId;
    /**
     * Already an adapter position, one higher than the index in mTeams.
     */
    private int mMyClubPosition;
    private MySportsTeamAdapter mAdapter;
    private List<MySportsTeam> mTeams;

    public static MySportsTeamSelectionDialog newInstance() {
        return new MySportsTeamSelectionDialog();
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        mPositiveButtonTextId = textId;
        mPositiveButtonClickListener = listener;
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        mNegativeButtonTextId = textId;
        mNegativeButtonClickListener = listener;
    }

    public void setTeams(List<MySportsTeam> teams, int selectedTeamIndex) {
        mTeams = teams;
        // For example, index 2 becomes position 3. An index of -1, which is what indexOf gives for
        // a team that is not found, becomes 0, which is the "none" row.
        mMyClubPosition = selectedTeamIndex + 1; // consider empty item
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_sports_my_team_selection_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.my_sports_my_club_select_overlay_title);

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(R.string.my_sports_my_club_select_overlay_message);

        ListView listView = (ListView) view.findViewById(R.id.list);
        mAdapter = new MySportsTeamAdapter(getActivity(), mTeams);
        listView.setAdapter(mAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Both the list's checked state and the adapter's selection are set, because the check
        // icon is drawn from the adapter's own index and not from the list.
        listView.setItemChecked(mMyClubPosition, true);
        mAdapter.setSelected(mMyClubPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click only moves the adapter selection. The choice counts only when the OK
                // listener reads getChosenTeam.
                mAdapter.setSelected(position);
            }
        });

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_semi_bold));
        Button button = (Button) view.findViewById(R.id.positive_button);
        button.setTypeface(typeface);
        button.setText(mPositiveButtonTextId);
        button.setOnClickListener(mPositiveButtonClickListener);
        button = (Button) view.findViewById(R.id.negative_button);
        button.setTypeface(typeface);
        button.setText(mNegativeButtonTextId);
        button.setOnClickListener(mNegativeButtonClickListener);

        setCustomWidth(getResources().getDimensionPixelSize(R.dimen.my_sports_team_selection_dialog_width));
        ((TextView)view.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.my_sports_text_size_xlarge));
    }

    /**
     * Works only after onViewCreated has created mAdapter.
     */
    public MySportsTeam getChosenTeam() {
        return mAdapter.getChosenTeam();
    }

    /**
     * The current team is matched against the fetched list with equals via indexOf, which decides
     * the preselected row.
     */
    public void show(final Context context, MySportsDataProvider dataProvider, final MySportsTeam team, final FragmentManager fm, final View.OnClickListener teamConfirmedListener) {
        dataProvider.getAvailableClubs(new Response.Listener<List<MySportsTeam>>() {
            @Override
            public void onResponse(List<MySportsTeam> response) {
                setPositiveButton(R.string.action_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is not dismissed here, so closing it after OK is left to
                        // teamConfirmedListener.
                        teamConfirmedListener.onClick(v);
                    }
                });

                setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MySportsTeamSelectionDialog.this.dismiss();
                    }
                });

                setTeams(response, response.indexOf(team));

                // This is the DialogFragment overload that takes a FragmentManager and a tag, not
                // a recursive call to this method.
                show(fm, "club_selection");
            }
        }, new ErrorListener(context) {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAlert(error);
            }
        });
    }
}
