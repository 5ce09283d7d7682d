/*
 * A list row that shows one report item's screenshot and overlay images and turns taps into an
 * edit request. onFinishInflate binds the child views. setReportItem then asks the item to load
 * its images, passing loadNotify as the callback. When a load finishes, the callback hides the
 * spinner and puts the bitmap into the view whose attachment URL matches. Only then does it enable
 * taps and show the play button for video items. Detaching from the window nulls loadNotify, and
 * attaching restores it from attachedLoadNotify.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvavo.android.R;
import com.norvavo.android.messages.Report;
import com.norvavo.android.messages.ReportItem;
import com.norvavo.android.messages.VideoReportItem;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;

public class ScreenshotElementView extends LinearLayout implements View.OnClickListener {

	ImageView screenshotSmall;
	ImageView screenshotOverlay;
	View screenshotContainer;
	View screenshotLoader;
	ImageView videoPlayButton;

	Report.Operations operations;
	
	public ScreenshotElementView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	ReportItem reportItem;
		
	LocalAsyncImageLoader.LoadNotify loadNotify = new LocalAsyncImageLoader.LoadNotify() {
		
		@Override
		public void onImageLoaded(Bitmap bitmap, String url) {
			screenshotLoader.setVisibility(View.GONE);
			
			// The returned URL, not the order of arrival, decides the target view. A URL that
			// matches neither attachment still hides the loader and enables taps.
			if (reportItem.getAttachment().getScreenshotStr().equals(url)) {
				screenshotSmall.setImageBitmap(bitmap);
			} else if (url.equals(reportItem.getAttachment().getOverlayStr())) {
				screenshotOverlay.setImageBitmap(bitmap);
			}
			
			// Tap listeners are attached only here, so a row ignores taps until at least one image
			// has loaded.
			screenshotContainer.setOnClickListener(ScreenshotElementView.this);
			videoPlayButton.setOnClickListener(ScreenshotElementView.this);
			videoPlayButton.setVisibility(reportItem instanceof VideoReportItem ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * Holds the original callback so onAttachedToWindow can restore loadNotify after
	 * onDetachedFromWindow has cleared it.
	 */
	private final LocalAsyncImageLoader.LoadNotify attachedLoadNotify = loadNotify;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		loadNotify = attachedLoadNotify;
	}

	@Override
	protected void onDetachedFromWindow() {
		loadNotify = null;
		super.onDetachedFromWindow();
	}
	
	public void setReportItem(ReportItem reportItem) {
		this.reportItem = reportItem;
		
		// Passes whatever loadNotify holds right now, which is null while the view is detached.
		// The image views must already be bound by onFinishInflate.
		reportItem.loadImages(screenshotSmall, screenshotOverlay, loadNotify);
	}

	@Override
	public void onClick(View v) {
		// setReportOperations must have been called before any tap, because operations is used
		// here unchecked.
		operations.edit(reportItem);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		screenshotSmall = (ImageView) findViewById(R.id.applause_screenshot_small);
		screenshotOverlay = (ImageView) findViewById(R.id.applause_screenshot_overlay);
		screenshotContainer = findViewById(R.id.applause_screenshot_container);
		screenshotLoader = findViewById(R.id.applause_screenshot_loader);
		videoPlayButton = (ImageView) findViewById(R.id.applause_video_play_button);
		
		videoPlayButton.setImageLevel(1000);
	}

	public void setReportOperations(Report.Operations operations) {
		this.operations = operations;
	}

}
