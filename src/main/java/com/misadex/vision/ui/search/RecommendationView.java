/*
 * Draws one row of a suggestion or recommendation list as a single TextView inflated from
 * prediction_item. setSuggestion builds styled text, with an underline over the matched range and
 * the meta text appended in a separate typeface, size and color. setText shows arbitrary text,
 * such as an action label. The item type and optional Media stored on the row let click handlers
 * decide whether it is a plain recommendation or an action.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.ui.style.TypefaceSpan;
import com.misadex.vision.ui.style.Typefaces;

public class RecommendationView extends LinearLayout {
    public static final String META_SPACING = " ";
    /**
     * The meta text is drawn at this fraction of the title's size.
     */
    public static final float META_SIZE = 0.66f;
    public static final int META_COLOR = Color.parseColor("#80FFFFFF");

    private TextView mText;
    /**
     * Plain text of the row. setSuggestion stores only the suggestion text without its meta part,
     * while setText stores the whole string.
     */
    private String mSearchPhrase;

    private final Typeface mMetaTypeface;

    private RecommendationItemType mType;
    private Media mMedia;

    public RecommendationView(Context context) {
        super(context);

        // The meta part is drawn in this typeface.
        mMetaTypeface = Typefaces.getTypeface(context, 0);

        mType = RecommendationItemType.RECOMMENDATION_ITEM;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.prediction_item, this, true);

        // A view built in code is not inflated from XML, so the framework does not call
        // onFinishInflate. Calling it here looks up mText, and the setters would fail on a null
        // mText without it.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.title);
    }

    public RecommendationItemType getItemType() {
        return mType;
    }

    public void setItemType(RecommendationItemType type) {
        mType = type;
    }

    public String getPhrase() {
        return mSearchPhrase;
    }

    public CharSequence getText() {
        return  mText.getText();
    }

    public void setText(CharSequence textSequence) {
        mText.setText(textSequence);
        // For the delete-history row this includes the two leading placeholder spaces.
        mSearchPhrase = textSequence.toString();
    }

    public int getLineHeight() {
        return mText.getLineHeight();
    }

    public Media getMedia() {
        return mMedia;
    }

    public void setmMedia(Media mMedia) {
        this.mMedia = mMedia;
    }

    public void setSuggestion(Suggestion suggestion) {
        SpannableStringBuilder sb = new SpannableStringBuilder(suggestion.mText);
        if (suggestion.hasMatch()) {
            // matchStart and matchEnd must lie within the suggestion text, which is the only
            // content of the builder at this point.
            sb.setSpan(new UnderlineSpan(), suggestion.matchStart, suggestion.matchEnd, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (suggestion.hasMeta()) {
            sb.append(META_SPACING);
            // For example, text "Heat" with meta "Film" gives "Heat Film". The meta spans cover
            // offsets 5 to 9.
            int start = sb.length();
            sb.append(suggestion.mMeta);
            int end = sb.length();

            sb.setSpan(new TypefaceSpan(mMetaTypeface), start, end, Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.setSpan(new RelativeSizeSpan(META_SIZE), start, end, Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.setSpan(new ForegroundColorSpan(META_COLOR), start, end, Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mText.setText(sb);
        mSearchPhrase = suggestion.mText;

    }

    public static enum RecommendationItemType {
        RECOMMENDATION_ITEM,
        ACTION_ITEM_DELETE_HISTORY,
        ACTION_ITEM_ALL_RESULTS
    }
}
