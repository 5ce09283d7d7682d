/*
 * A dialog fragment in which the user confirms recording an event (type 1) or a series (type 2),
 * chooses pre- and post-recording guard minutes and can mark the recording private. The factory
 * methods store the name and type in the arguments and attach a result delegate. On the positive
 * action the delegate reads the chosen values, asks QuotaChecker about space, then queues a
 * CreateSingleRecordingRequest through Traxis. For private recordings it follows with a
 * PrivateRecordingRequest before the caller's listener receives the Recording. The layout has a
 * start page and an edit page, switched by visibility; one NumberPicker serves both guard fields,
 * and its tag records which field it is editing.
 */
package com.misadex.vision.ui.recordings;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.primitives.Ints;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CreateSingleRecordingRequest;
import com.misadex.vision.traxis.requests.PrivateRecordingRequest;
import com.misadex.vision.ui.common.QLVDialogFragment;

import static com.google.common.base.Strings.isNullOrEmpty;

public class SingleRecordingDialogFragment extends QLVDialogFragment implements
        View.OnClickListener, NumberPicker.OnValueChangeListener {

    private static final String TAG = SingleRecordingDialogFragment.class.getSimpleName();

    /**
     * Argument-bundle keys for the display name and the recording type.
     */
    private static final String NAME = "ch.yuu.tv.NAME";
    private static final String TYPE = "ch.yuu.tv.TYPE";

    /**
     * Tags placed on the shared picker so that onValueChange knows which guard time to update.
     */
    private static final String PRE_PICKER_TAG = "pre_time_picker";
    private static final String POST_PICKER_TAG = "post_time_picker";

    private int mType;
    private String mName;
    private String mNote;
    private boolean mIsPrivate;

    /**
     * Guard times in minutes; onViewCreated sets both to the default guard time.
     */
    private int mPreRecordingTime;
    private int mPostRecordingTime;

    private GuardTimeInfo mGuardTimeInfo;

    private ViewGroup mStartPage;
    private ViewGroup mEditPage;

    private TextView mPreRecordingTimeField;
    private TextView mPostRecordingTimeField;

    private NumberPicker mGuardTimePicker;

    /**
     * Event recordings use type 1 and no seed channel. duration is added to minutes times 60
     * below, so it is expected in seconds.
     */
    public static SingleRecordingDialogFragment createEventRecording(final String eventId, final String name, final int duration,
                                                                     final AuthContext<Profile> authContext,
                                                                     final Response.Listener<Recording> listener,
                                                                     final Response.ErrorListener errorListener) {
        return createRecording(eventId, name, duration, 1, null, authContext, listener, errorListener);
    }

    /**
     * Series recordings use type 2; the seed channel is passed only to the series request.
     */
    public static SingleRecordingDialogFragment createSeriesRecording(final String seriesId, final String name, final int duration,
                                                                      final String seedChannelId, final AuthContext<Profile> authContext,
                                                                      final Response.Listener<Recording> listener,
                                                                      final Response.ErrorListener errorListener) {
        return createRecording(seriesId, name, duration, 2, seedChannelId, authContext, listener, errorListener);
    }

    private static SingleRecordingDialogFragment createRecording(final String eventOrSeriesId, final String name,
                                                                 final int recordingDuration, final int recordingType,
                                                                 final String seedChannelId,
                                                                 final AuthContext<Profile> authContext,
                                                                 final Response.Listener<Recording> listener,
                                                                 final Response.ErrorListener errorListener) {
        // The delegate closes over this fragment and reads the picker and checkbox state at click
        // time, not at creation time.
        final SingleRecordingDialogFragment recording = createInstance(name, recordingType);
        recording.setResultDelegate(new ResultDelegate() {
            @Override
            public void onDialogPositive(final QLVDialogFragment dialog) {
                final int preRecordingTime = recording.getPreRecordingMinutes();
                final int postRecordingTime = recording.getPostRecordingMinutes();
                final boolean isPrivate = recording.isMarkedAsPrivate();
                // Space is the duration in seconds plus both guard times converted to seconds. For
                // example, 3600 + (5 + 10) * 60 = 4500.
                final int requiredSpace = recordingDuration + (preRecordingTime + postRecordingTime) * 60;

                final Response.Listener<Recording> responseListener = new Response.Listener<Recording>() {
                    @Override
                    public void onResponse(final Recording recording) {
                        // This parameter shadows the fragment variable and is the Recording
                        // returned by the create request; the dialog's privacy choice is copied
                        // onto it before the privacy request runs.
                        recording.isPrivate = isPrivate;
                        // refresh private status
                        if (isPrivate) {
                            // Privacy is set by a separate request after creation. The recording
                            // is passed on once that request completes, marked public if it failed.
                            Traxis.add(PrivateRecordingRequest.create(recording.id, AuthManager.getInstance().getProfileContext(), new Response.Listener() {
                                @Override
                                public void onResponse(final Object response) {
                                    if (listener != null) {
                                        listener.onResponse(recording);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(final VolleyError volleyError) {
                                    recording.isPrivate = false;
                                    if (listener != null) {
                                        listener.onResponse(recording);
                                    }
                                }
                            }), TAG);
                        } else if (listener != null) {
                            listener.onResponse(recording);
                        }
                        // The privacy request completes later, so the caller's listener can fire
                        // after the dialog is already dismissed.
                        dialog.dismiss();
                    }
                };

                // Create failures are forwarded to the caller's error listener, if any, and the
                // dialog is dismissed.
                final Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                        dialog.dismiss();
                    }
                };

                // The request is built only inside onCreateRecording, so nothing is sent unless
                // the checker calls back.
                QuotaChecker quotaChecker = new QuotaChecker(recording.getActivity());
                quotaChecker.checkRemainingSpace(requiredSpace, recordingType, new QuotaChecker.QuotaCheckListener() {
                    @Override
                    public void onCreateRecording() {
                        CreateSingleRecordingRequest request;
                        // Only types 1 and 2 have a request factory; the public factories pass
                        // only those, and any other value throws.
                        switch (recordingType) {
                            case 1:
                                request = CreateSingleRecordingRequest.forEvent(eventOrSeriesId, preRecordingTime, postRecordingTime, authContext, responseListener, errorResponseListener);
                                break;
                            case 2:
                                request = CreateSingleRecordingRequest.forSeries(eventOrSeriesId, preRecordingTime, postRecordingTime, seedChannelId, authContext, responseListener, errorResponseListener);
                                break;
                            default:
                                throw new IllegalArgumentException(String.format("Unknown recordingType: %d", recordingType));
                        }
                        Traxis.add(request, TAG);
                    }
                }, dialog);


                // The dialog is dismissed right after the quota check starts, so the network
                // callbacks run after it has closed.
                dialog.dismiss();
            }

            @Override
            public void onDialogNegative(final QLVDialogFragment dialog) {
                dialog.dismiss();
            }
        });
        return recording;
    }

    /**
     * Name and type go into the arguments bundle so that they are restored when the framework
     * recreates the fragment; no result delegate is attached here.
     */
    public static SingleRecordingDialogFragment createInstance(final String name, final int type) {
        final Bundle bundle = new Bundle();
        bundle.putString(NAME, name);
        bundle.putInt(TYPE, type);
        final SingleRecordingDialogFragment fragment = new SingleRecordingDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type defaults to 1, the event recording.
        mType = getArguments().getInt(TYPE, 1);
        mName = getArguments().getString(NAME);
        // Guard-time values and labels are reloaded from resources on every onCreate.
        mGuardTimeInfo = new GuardTimeInfo(getResources());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_single_recording, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView positiveButton = (TextView) view.findViewById(R.id.ok);
        final TextView negativeButton = (TextView) view.findViewById(R.id.cancel);
        // The font is loaded from the asset path named by a string resource each time the view is
        // created.
        final Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),
                getActivity().getResources().getString(R.string.font_semi_bold));

        // The close icon takes the same path as the cancel button.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                performNegativeAction();
            }
        });

        positiveButton.setTypeface(roboto);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performPositiveAction();
            }
        });
        negativeButton.setTypeface(roboto);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performNegativeAction();
            }
        });

        // The default is used for both guard times and for the picker's start position. Its index
        // comes from Ints.indexOf, which returns -1 when the value is not in guard_times.
        final int defaultGuardTime = getResources().getInteger(R.integer.default_guard_time);

        final TextView guardTimeTitle = (TextView) view.findViewById(R.id.title);
        final CheckBox markAsPrivate = (CheckBox) view.findViewById(R.id.mark_as_private);
        // Any type other than 1 or 2 throws IllegalStateException while the view is being built.
        switch (mType) {
            case 1:
                guardTimeTitle.setText(getString(R.string.title_guard_time_event, mName));
                break;
            case 2:
                guardTimeTitle.setText(getString(R.string.title_guard_time_series, mName));
                break;
            default:
                throw new IllegalStateException("Unknown recording type: " + mType);
        }

        // The private flag changes only through this checkbox and starts false.
        markAsPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mIsPrivate = isChecked;
            }
        });

        mStartPage = (ViewGroup) view.findViewById(R.id.page_start);
        mEditPage = (ViewGroup) view.findViewById(R.id.page_edit);

        mPreRecordingTimeField = (TextView) view.findViewById(R.id.pre_recording_time_field);
        mPostRecordingTimeField = (TextView) view.findViewById(R.id.post_recording_time_field);

        mPreRecordingTimeField.setOnClickListener(this);
        mPostRecordingTimeField.setOnClickListener(this);

        mGuardTimePicker = (NumberPicker) view.findViewById(R.id.guard_time_picker);
        // The picker value is an index into values, and the labels replace the raw indexes. For
        // example, guard times {0, 5, 10} become indexes 0 to 2 shown as "0 min", "5 min" and "10
        // min".
        mGuardTimePicker.setMinValue(0);
        mGuardTimePicker.setMaxValue(mGuardTimeInfo.values.length - 1);
        mGuardTimePicker.setDisplayedValues(mGuardTimeInfo.labels);
        mGuardTimePicker.setWrapSelectorWheel(true);
        mGuardTimePicker.setValue(Ints.indexOf(mGuardTimeInfo.values, defaultGuardTime));
        mGuardTimePicker.setOnValueChangedListener(this);

        // Note
        TextView noteField = (TextView) view.findViewById(R.id.note);
        // A note set before the view exists is applied here; setNote covers notes set afterwards.
        if (!isNullOrEmpty(mNote)) {
            noteField.setText(mNote);
            noteField.setVisibility(View.VISIBLE);
        } else {
            noteField.setVisibility(View.GONE);
        }

        // These calls write to the text fields, so they must come after the fields are looked up
        // above.
        setPreRecordingTime(defaultGuardTime);
        setPostRecordingTime(defaultGuardTime);

        view.findViewById(R.id.edit_done_button).setOnClickListener(this);
    }

    /**
     * Stores the minutes and refreshes the label; this needs the view, because the field is null
     * before onViewCreated.
     */
    public void setPreRecordingTime(final int preRecordingTime) {
        mPreRecordingTime = preRecordingTime;
        mPreRecordingTimeField.setText(getString(R.string.pre_guard_time_field, preRecordingTime));
    }

    public void setPostRecordingTime(final int postRecordingTime) {
        mPostRecordingTime = postRecordingTime;
        mPostRecordingTimeField.setText(getString(R.string.post_guard_time_field, postRecordingTime));
    }

    /**
     * Safe to call before the view exists: the value is stored and shown later by onViewCreated.
     */
    public void setNote(String note) {
        mNote = note;
        if (getView() != null) {
            TextView noteField = (TextView) getView().findViewById(R.id.note);
            if (!isNullOrEmpty(mNote)) {
                noteField.setText(mNote);
                noteField.setVisibility(View.VISIBLE);
            } else {
                noteField.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A cancelable dialog can be closed with the back key.
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onClick(final View v) {
        // Each guard field tags the shared picker and positions it at that field's current minutes
        // before showing the edit page. NumberPicker.setValue does not fire onValueChange, so
        // positioning the picker leaves the stored minutes unchanged.
        switch (v.getId()) {
            case R.id.pre_recording_time_field:
                mGuardTimePicker.setTag(PRE_PICKER_TAG);
                mGuardTimePicker.setValue(Ints.indexOf(mGuardTimeInfo.values, mPreRecordingTime));
                onStartEdit();
                break;
            case R.id.post_recording_time_field:
                mGuardTimePicker.setTag(POST_PICKER_TAG);
                mGuardTimePicker.setValue(Ints.indexOf(mGuardTimeInfo.values, mPostRecordingTime));
                onStartEdit();
                break;
            case R.id.edit_done_button:
                onFinishEdit();
                break;
        }
    }

    @Override
    public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
        // newVal is an index, so it is mapped through values; for example, index 2 in {0, 5, 10}
        // gives 10 minutes. A picker with neither tag changes nothing.
        final int value = mGuardTimeInfo.values[newVal];
        if (PRE_PICKER_TAG.equals(picker.getTag())) {
            setPreRecordingTime(value);
        } else if (POST_PICKER_TAG.equals(picker.getTag())) {
            setPostRecordingTime(value);
        }
    }

    public int getPreRecordingMinutes() {
        return mPreRecordingTime;
    }

    public int getPostRecordingMinutes() {
        return mPostRecordingTime;
    }

    public boolean isMarkedAsPrivate() {
        return mIsPrivate;
    }

    /**
     * INVISIBLE rather than GONE keeps both pages laid out, so the dialog does not resize when the
     * pages swap.
     */
    protected void onStartEdit() {
        mStartPage.setVisibility(View.INVISIBLE);
        mEditPage.setVisibility(View.VISIBLE);
    }

    protected void onFinishEdit() {
        mEditPage.setVisibility(View.INVISIBLE);
        mStartPage.setVisibility(View.VISIBLE);
    }

    /**
     * Guard-time options from the guard_times resource array, with one display label per value at
     * the same index; Guava's Ints.min and Ints.max throw if the array is empty.
     */
    private static class GuardTimeInfo {

        public final int[] values;

        public final String[] labels;

        public final int min;

        public final int max;

        public GuardTimeInfo(final Resources resources) {
            values = resources.getIntArray(R.array.guard_times);
            min = Ints.min(values);
            max = Ints.max(values);
            labels = new String[values.length];
            for (int i = 0, l = values.length; i < l; i++) {
                // Labels are fixed, unlocalized strings; for example, 15 becomes "15 min".
                labels[i] = String.format("%d min", values[i]);
            }
        }
    }
}
