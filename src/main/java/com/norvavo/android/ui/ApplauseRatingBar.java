/*
 * Star rating control in which each child ImageView is one star. A touch gesture marks stars
 * pressed while the finger moves and selects them on release. Selection sets the rating and
 * notifies the registered listener. The rating survives recreation through a SavedState parcel,
 * which restores it through the same selection path.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Defines a custom view that represents the Tap star rating control.
 */
public class ApplauseRatingBar extends LinearLayout implements View.OnTouchListener{

    int rating = 0;
    int width = 0;
    int widthPerStar;

    OnRatingChangeListener onRatingChangeListener = null;

    public ApplauseRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setOnTouchListener(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Before the first layout, width is still 0, so this yields 0; onSizeChanged sets the real
		// value once the view is measured.
		this.widthPerStar = width / getChildCount();
	}
	
	public void setRating(int rating) {
		// Out-of-range values such as 6 on a five-star bar are ignored, and the current rating
		// stays.
		if (rating < 0 || rating > getChildCount()) {
			return;
		}
		
		setSelectedStars(rating);	
	}
	
	/**
	 * Pressed flags are cleared so a committed selection never shows the drag highlight. Every
	 * child must be an ImageView, or the cast throws.
	 */
	void setSelectedStars(int till) {
		for(int i=0; i<getChildCount(); i++) {
			ImageView iv = ((ImageView) getChildAt(i));
			iv.setPressed(false);
			iv.setSelected(i < till);
		}
		rating = till;
		// This also runs on restore and from setRating, so the listener hears programmatic changes
		// too.
		notifyListener();
	}
	
	void setPressedStars(int till) {
		for(int i=0; i<getChildCount(); i++) {
			ImageView iv = ((ImageView) getChildAt(i));
			iv.setSelected(false);
			iv.setPressed(i < till);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		widthPerStar = w / getChildCount();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Positions past the last star are clamped to the child count, so dragging off the right
		// edge selects all stars.
		int pos = Math.min(getPositionForX(event.getX()), getChildCount());
    	
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setSelectedStars(pos);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			setPressedStars(pos);
		}
		
		// Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
		// this view.
		return true;
	}
	
	/**
	 * Rounds up: with 100 px per star, x = 250 gives 2 with remainder 50, so 3; x = 200 gives
	 * exactly 2; x = 0 gives 0.
	 */
	public int getPositionForX(float x) {
		int p = (int)x / widthPerStar;
		if (((int)x % widthPerStar) > 0) {
			p++;
		}
		return p;
	}
	
	/* State saving and restoring */
	
	@Override
	protected Parcelable onSaveInstanceState() {
    	Parcelable superState = super.onSaveInstanceState();
        
    	// we pack it in a package of our own, marked with the SavedState tag, 
    	// in order to distinguish the object we created from superclass the one 
    	// who called us.
        SavedState ss = new SavedState(superState);
        ss.rating = this.rating;
         
        return ss;
    }
     
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
         
        super.onRestoreInstanceState(ss.getSuperState());
        setSelectedStars(ss.rating);
    }
    
    static class SavedState extends BaseSavedState {
    	int rating;
    	
        SavedState(Parcelable superState) {
            super(superState);
        }
        
    	private SavedState(Parcel in) {
    		super(in);
    		rating = in.readInt();
    	}
    	
        /**
         * The rating is written after the superclass state, matching the read order in the Parcel
         * constructor.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(rating);
        }
    	
    	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        	public SavedState createFromParcel(Parcel in) {
        		return new SavedState(in);
        	}

        	public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
	/* Setup rating bar change listener.
	 */

	public interface OnRatingChangeListener {
		void onRatingChanged(int rating);
	}

	public void setOnRatingBarChangeListener(OnRatingChangeListener listener) {
		onRatingChangeListener = listener;
	}

	void notifyListener() {
		if (onRatingChangeListener != null) {
			onRatingChangeListener.onRatingChanged(rating);
		}
	}

    /**
     * Returning false lets the framework pass each event on to onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
