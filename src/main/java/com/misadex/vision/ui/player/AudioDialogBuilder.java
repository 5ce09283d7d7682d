/*
 * Builds a dialog that cannot be cancelled and holds two single-choice lists, one for audio
 * languages and one for subtitle languages, then reports the checked positions when OK is pressed.
 * The setters only store the language lists and the preselected positions. create() adds an
 * on-show listener that finds the lists in the shown dialog, fills them and checks the preselected
 * rows, so the list fields stay null until the dialog is first shown. The OK handler passes the
 * audio position unchanged and the subtitle position minus one.
 */
package com.misadex.vision.ui.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class AudioDialogBuilder extends AlertDialogBuilder<AudioDialogBuilder> {
    private OnLanguageSelectedListener mLanguageListener;
    private List<String> mAudioLanguages;
    private List<String> mSubtitleLanguages;
    /**
     * Positions checked when the dialog shows, applied to the audio and subtitle lists.
     */
    private int mSelectedAudioLanguage;
    private int mSelectedSubtitleLanguage;
    /**
     * Set only inside the on-show listener, and null before that.
     */
    private ListView mAudioList;
    private ListView mSubtitleList;

    public AudioDialogBuilder(Context context) {
        super(context);
    }

    public AudioDialogBuilder(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.dialog_audio, null);
    }

    public void setAudioLanguages(List<String> languages) {
        mAudioLanguages = languages;
    }

    public void setSubtitleLanguages(List<String> languages) {
        mSubtitleLanguages = languages;
    }

    public void setSelectedAudioLanguage(int language) {
        mSelectedAudioLanguage = language;
    }

    public void setSelectedSubtitleLanguage(int language) {
        mSelectedSubtitleLanguage = language;
    }

    public void setOnLanguageListener(OnLanguageSelectedListener listener) {
        mLanguageListener = listener;
    }

    public ListView getAudioList() {
        return mAudioList;
    }

    public ListView getSubtitleList() {
        return mSubtitleList;
    }

    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        // The back key and touches outside do not close the dialog, so only the buttons end it.
        dialog.setCancelable(false);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Skips the callback when no listener is set or the lists have not been
                        // bound by the on-show listener.
                        if (mLanguageListener != null && mAudioList != null && mSubtitleList != null) {
                            mLanguageListener.onLanguageSelected(mAudioList.getCheckedItemPosition(),
                                    mSubtitleList.getCheckedItemPosition() - 1);
                        }
                    }
                });

        addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                mAudioList = (ListView)dialog.findViewById(R.id.dialog_audio_button_list);
                // A null list is replaced by an empty one, so the adapter always gets a list.
                mAudioList.setAdapter(new LanguageSelectAdapter(getContext(), mAudioLanguages != null ? mAudioLanguages : new ArrayList<String>()));
                mAudioList.setItemChecked(mSelectedAudioLanguage, true);
                mAudioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Explicitly checks the clicked row, since the OK handler reads
                        // getCheckedItemPosition.
                        mAudioList.setItemChecked(position, true);
                    }
                });

                mSubtitleList = (ListView)dialog.findViewById(R.id.dialog_subtitle_button_list);
                mSubtitleList.setAdapter(new LanguageSelectAdapter(getContext(), mSubtitleLanguages != null ? mSubtitleLanguages : new ArrayList<String>()));
                mSubtitleList.setItemChecked(mSelectedSubtitleLanguage, true);
                mSubtitleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        mSubtitleList.setItemChecked(position, true);
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public AlertDialog show() {
        // Goes through create, so the OK button and the on-show binding are attached on every
        // show.
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(int audioLanguage, int subtitleLanguage);
    }
}
