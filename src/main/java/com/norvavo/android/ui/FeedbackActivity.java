/*
 * Feedback screen built on ReportActivity. When its extras mark it as contextual feedback, it may
 * take a screenshot, override its title and add tags to the report. Sending requires a non-blank
 * description and a non-zero rating, then puts a feedback message into the session and closes. The
 * attach-screenshot fragment switches the preview through showPreview, and that visibility decides
 * whether the screenshot goes with the message.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.messages.FeedbackMessage;
import com.norvavo.android.messages.ImageReportItem;
import com.norvavo.android.messages.Report;
import com.norvavo.android.messages.ReportItem;

/**
 * Defines the user creative feedback activity.
 */
public class FeedbackActivity extends ReportActivity implements Report.Operations, FeedbackAttachScreenshotFragment.Toggle {
	public static final String TAG = "FeedbackActivity";

    View previewFragment;
    View attachScreenshotToggleFragment;

    /**
	 * Starts this activity as a user creative feedback.
	 * 
	 * @param context a {@code Context} to be used.
	 */
	public static void start(Context context) {
        startActivity(context, ActivityWrapper.getFeedbackActivityClass(context));
	}

	/**
	 * Starts this activity as a user creative feedback.
	 * 
	 * @param context a {@code Context} to be used.
	 * @param extras an extra data represented as {@code Bundle} data to be used.
	 */
	public static void startWithExtras(Context context, Bundle extras) {
        startActivity(context, ActivityWrapper.getFeedbackActivityClass(context), extras);
	}

	@Override
	int getLayoutId() {
		return R.layout.applause_feedback;
	}

	@Override
	int getTitleId() {
		return R.string.applause_feedback_header_title;
	}

	@Override
	int getThemeId() {
		return R.style.applause_feedback_theme;
	}

	@Override
	int getMenuId() {
		return R.menu.applause_feedback_menu;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        previewFragment = this.findViewById(R.id.applause_feedback_preview_fragment);
        attachScreenshotToggleFragment = this.findViewById(R.id.applause_feedback_attach_screenshot_fragment);

        Bundle extras = getIntent().getExtras();

        // A launch without extras is treated as an empty bundle, which skips all contextual
        // handling below.
        if ( extras == null ) {
            extras = new Bundle();
        }

        if ( extras.containsKey("CONTEXTUAL_FEEDBACK") ) {

            // A missing SCREENSHOT flag counts as true. With false, the preview and the attach
            // toggle are both hidden, so no screenshot can be included.
            if ( extras.getBoolean("SCREENSHOT", true) ) {
                DaggerInjector.get().getScreenshotHelper().takeScreenshotImpl(ScreenShotCallback.NULL);
            }else {
                showPreview(false);
                attachScreenshotToggleFragment.setVisibility(View.GONE);
            }

            if ( extras.containsKey("TITLE") ) {
                setTitle(extras.getString("TITLE"));
            }

            if ( extras.containsKey("TAGS") ) {
                report.addTags(extras.getStringArray("TAGS"));
            }
        }
	}
	
	@Override
	public void onBackPressed() {
		// The report is cleared before leaving, so an abandoned draft is not kept.
		report.clear();
		super.onBackPressed();
	}

	@Override
	void sendReport() {
		// Each failed check shows a toast and returns, leaving the activity open with the draft
		// intact.
		if ( TextUtils.isEmpty(report.description.trim()) ) {
			Toast.makeText(this, R.string.applause_feedback_toast_no_message, Toast.LENGTH_LONG).show();
            return;
		}

		if ( report.rating == 0 ) {
			Toast.makeText(this, R.string.applause_feedback_toast_no_rating, Toast.LENGTH_LONG).show();
            return;
		}

        // Passes whether the preview is currently shown, so hiding it through the toggle leaves
        // the screenshot out.
        FeedbackMessage feedbackMessage = report.getFeedbackMessage(previewFragment.getVisibility() == View.VISIBLE);

        DaggerInjector.get().getSession().putMessage(feedbackMessage);

        Log.e(TAG, "session dispatched");

        report.clear();
		finish();
	}

	/**
	 * These capture actions of Report.Operations do nothing on this screen, and addsNewAttachments
	 * reports false.
	 */
	@Override
	public void takeScreenshot() {
	}

	@Override
	public void takeVideo() {
	}

	@Override
	public void takePhoto() {
	}

	@Override
	public void addFromGallery() {
	}

    @Override public boolean addsNewAttachments() {
        return false;
    }

    @Override public void onAddButtonClicked() {

    }


    @Override public void delete(ReportItem reportItem) {

    }

    @Override public void edit(ReportItem reportItem) {
        // Expects an ImageReportItem; any other kind of item makes the cast throw.
        ScreenshotEditorActivity.startActivity(this, (ImageReportItem) reportItem, false, false);
    }

	@Override
	public void showPreview(boolean show) {
        previewFragment.setVisibility(show ? View.VISIBLE : View.GONE);
    }


}
