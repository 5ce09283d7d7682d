/*
 * Fills a movie detail screen from a Media object when updateMedia is called, using either a phone
 * layout (title, information line, watch and wishlist buttons, one description text) or a tablet
 * layout (synopsis, two description columns and a side menu fragment). buildDescriptions produces
 * two styled texts, a languages and subtitles part and a minimum age, availability and studio
 * part, assembled with appendCaption and appendLanguages. Phones join the two parts, tablets show
 * them side by side. The activity indicator shows from view creation until updateMedia finishes,
 * and the media is then forwarded to the MovieDetailMenuFragment made in onCreateView, so
 * updateMedia must run after onViewCreated.
 */
package com.misadex.vision.ui.movies;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.PeopleGridView;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.events.TitleRecommendationsFragment;
import com.misadex.vision.ui.style.TypefaceSpan;
import com.misadex.vision.ui.style.Typefaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;

public class MovieDetailFragment extends Fragment {

    private static final String DOUBLE_NEW_LINE = "\n\n";

    private static final String NEW_LINE = "\n";

    /**
     * Fixed tag for the child recommendations fragment, so each replace targets the same slot.
     */
    private static final String TAG_RECOMMENDATIONS = "recommendations";

    /**
     * Made anew on every onCreateView; attached to menu_container only on large devices, but it
     * receives the media at the end of every updateMedia call.
     */
    private MovieDetailMenuFragment mMenuFragment;

    private QLVActivityIndicator mActivityIndicator;

    private RelativeLayout mDescContainer;

    private FrameLayout mMenuContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu fragment only stores media passed to it until its own view exists, so it can be
        // fed before it is attached.
        mMenuFragment = new MovieDetailMenuFragment();
        return inflater.inflate(R.layout.movie_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivityIndicator = view.findViewById(R.id.activity_indicator);
        // Stays visible until updateMedia or onStop hides it.
        mActivityIndicator.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivityIndicator.hide();
    }

    /**
     * Binds every view to the media; getView() must already return the inflated view. On phones a
     * wishlist tap calls this method again with the same media to refresh the labels.
     */
    public void updateMedia(final Media media) {
        View view = getView();

        if (AuthManager.getDevice().isLarge()) {
            // commit() is asynchronous, so the menu's view may not exist yet when
            // mMenuFragment.updateMedia runs below; the menu keeps the media and applies it once
            // ready.
            getFragmentManager().beginTransaction().add(R.id.menu_container, mMenuFragment).commit();


            //set size of other container
            mDescContainer = view.findViewById(R.id.metadata_container);
            mMenuContainer = view.findViewById(R.id.menu_container);

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            LinearLayout.LayoutParams descLp = (LinearLayout.LayoutParams) mDescContainer.getLayoutParams();
            LinearLayout.LayoutParams menuLp = (LinearLayout.LayoutParams) mMenuContainer.getLayoutParams();
            // The metadata column takes the screen width minus the menu's width, e.g. a 1920 px
            // display and a 480 px menu leave 1440 px; this relies on the menu container having a
            // fixed pixel width.
            descLp.width = width - menuLp.width;
            mDescContainer.setLayoutParams(descLp);
        }

        final NetworkImageView posterView = view.findViewById(R.id.poster_image);
        // Without a poster URL the image view is removed from layout rather than left as an empty
        // slot.
        if (media.posterUrl != null) {
            posterView.setImageUrl(media.posterUrl, Traxis.getDefaultImageLoader());
        } else {
            posterView.setVisibility(View.GONE);
        }
        if (AuthManager.getDevice().isNormal()) {
            //Main layout on Phone
            TextView title = view.findViewById(R.id.title);
            title.setText(media.name);

            TextView information = view.findViewById(R.id.information);
            // Null parts are skipped at both levels: country "CH" and year 2019 become "CH 2019",
            // and if both are missing emptyToNull turns the empty inner join into null, so no
            // empty segment appears between commas. A year or duration of zero or less counts as
            // missing.
            information.setText(Joiner.on(", ").skipNulls().join(media.category, media.genre, Strings.emptyToNull(Joiner.on(" ").skipNulls().join(media.country, media.year > 0 ? media.year : null)), media.duration > 0 ? getString(R.string.movie_duration, media.getDurationInMinutes()) : null));

            MediaLabelsView productLabelsView = view.findViewById(R.id.media_labels_product);
            MediaLabelsView techLabelsView = view.findViewById(R.id.media_labels);
            productLabelsView.setMediaProductType(media);
            techLabelsView.setMediaTechIcons(media);

            Button watchBtn = view.findViewById(R.id.watch_btn);
            // Entitled media get a watch button; otherwise a trailer, if present, takes its place;
            // with neither the button is removed.
            if (media.isEntitled()) {
                watchBtn.setText(R.string.action_watch);
                watchBtn.setVisibility(View.VISIBLE);
                watchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MovieDetailActivity) getActivity()).watch();
                    }
                });
            } else if (media.trailer != null) {
                watchBtn.setText(R.string.action_watch_trailer);
                watchBtn.setVisibility(View.VISIBLE);
                watchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MovieDetailActivity) getActivity()).watchTrailer();
                    }
                });
            } else {
                watchBtn.setVisibility(View.GONE);
            }

            Button wishlistBtn = view.findViewById(R.id.wishlist_btn);
            // The layout may lack a wishlist button, hence the null check.
            if (wishlistBtn != null) {
                // Media carrying flag 2097152 get the remove label, all others the add label; the
                // menu fragment applies the same test.
                if (media.hasFlag(2097152)) {
                    wishlistBtn.setText(R.string.action_remove_from_wishlist);
                } else {
                    wishlistBtn.setText(R.string.action_add_to_wishlist);
                }
                wishlistBtn.setVisibility(View.VISIBLE);
                wishlistBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MovieDetailActivity) getActivity()).toggleWishlist();
                        // Re-binds with the same media object, so the label follows whatever flag
                        // state that object holds after the toggle.
                        updateMedia(media);
                    }
                });
            }

            TextView description = view.findViewById(R.id.description);
            description.setText(buildMobileDescription(media));
        } else {
            buildTabletDescription(media);
        }

        TextView textViewLabelsView = (TextView) getView().findViewById(R.id.text_labels);
        // The remaining-time label is shown only when TimeUtils decides the gap to the last
        // availability should be displayed; otherwise it is removed from layout.
        if(TimeUtils.showTimeBetween(DateTime.now(), media.getLastAvailability())) {
            textViewLabelsView.setText(TimeUtils.formatTimeBetween(DateTime.now(), media.getLastAvailability(), getActivity()));
        } else {
            textViewLabelsView.setVisibility(View.GONE);
        }

        TextView purchaseLabel = view.findViewById(R.id.purchase_label);
        if (media.isEntitled()) {
            purchaseLabel.setVisibility(View.GONE);
        } else {
            purchaseLabel.setVisibility(View.VISIBLE);
        }

        PeopleGridView actorsGridView = view.findViewById(R.id.actors_grid);
        actorsGridView.setLabelId(R.id.actors_title);
        // media.credits must be non-null here; each grid is given the id of its heading view.
        actorsGridView.setPeople(media.credits.actors);

        PeopleGridView directorsGridView = view.findViewById(R.id.directors_grid);
        directorsGridView.setLabelId(R.id.directors_title);
        directorsGridView.setPeople(media.credits.directors);

        // Only layouts with a recommendations container get the child fragment; replace with a
        // fixed tag keeps one recommendations fragment across repeated calls.
        if (view.findViewById(R.id.recommendations) != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.recommendations, TitleRecommendationsFragment.createInstance(media), TAG_RECOMMENDATIONS);
            fragmentTransaction.commit();
        }


        final ScrollView scrollContentView = view.findViewById(R.id.scroll_content);
        if (AuthManager.getDevice().isLarge()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollContentView.getLayoutParams();
            // On large devices the scroll content ends 120 units, scaled by toScaledValue, before
            // the screen edge.
            lp.setMarginEnd(AuthManager.getDevice().toScaledValue(120f));
            scrollContentView.setLayoutParams(lp);
        }

        // After the next layout pass, when the new text has been measured, scroll to the top once;
        // the listener removes itself so later layouts do not reset the user's scroll position.
        scrollContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollContentView.fullScroll(ScrollView.FOCUS_UP);
                scrollContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mMenuFragment.updateMedia(media);
        mActivityIndicator.hide();
    }

    /**
     * Tablet text: synopsis in its own view, product labels shown only for free media or media
     * flagged 8388608, and each description column removed when its text is empty so it takes no
     * space.
     */
    private void buildTabletDescription(Media media) {
        TextView synopsisTV = getView().findViewById(R.id.synopsis);
        synopsisTV.setText(media.synopsis);

        MediaLabelsView productLabelsView = (MediaLabelsView) getView().findViewById(R.id.media_labels_product);
        if (media.isFree() || media.hasFlag(8388608)) {
            productLabelsView.setVisibility(View.VISIBLE);
            productLabelsView.setMediaProductType(media);
        }

        TextView firstText = (TextView) getView().findViewById(R.id.description_left);
        TextView secondText = (TextView) getView().findViewById(R.id.description_right);

        ArrayList<SpannableStringBuilder> descriptionsBuilder = buildDescriptions(media);

        CharSequence leftTextData = descriptionsBuilder.get(0);
        CharSequence rightTextData = descriptionsBuilder.get(1);

        if (Strings.isNullOrEmpty(leftTextData.toString())) {
            firstText.setVisibility(View.GONE);
        } else {
            firstText.setVisibility(View.VISIBLE);
            firstText.setText(leftTextData);
        }

        if (Strings.isNullOrEmpty(rightTextData.toString())) {
            secondText.setVisibility(View.GONE);
        } else {
            secondText.setVisibility(View.VISIBLE);
            secondText.setText(rightTextData);
        }
    }

    /**
     * Joins both parts with one newline; part 0 is appended to in place, which is harmless because
     * buildDescriptions creates new builders on every call.
     */
    private SpannableStringBuilder buildMobileDescription(Media media) {
        //for phones first two descriptionBuilders are used as they are!
        ArrayList<SpannableStringBuilder> descriptionsBuilder = buildDescriptions(media);
        SpannableStringBuilder descriptionBuilder = descriptionsBuilder.get(0);
        descriptionBuilder.append(NEW_LINE);
        descriptionBuilder.append(descriptionsBuilder.get(1));
        return descriptionBuilder;
    }

    /**
     * Appends the caption in bold at text_semi_large size, with both spans covering only the
     * caption text; large devices put the value on the next line, other devices after a space on
     * the same line.
     */
    private void appendCaption(SpannableStringBuilder descriptionBuilder, @StringRes int caption) {
        int start = descriptionBuilder.length();
        descriptionBuilder.append(getString(caption));
        descriptionBuilder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)), start, descriptionBuilder.length(), 0);
        descriptionBuilder.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_semi_large)), start, descriptionBuilder.length(), 0);
        descriptionBuilder.append(AuthManager.getDevice().isLarge() ? NEW_LINE : " ");
    }

    /**
     * Joins languages with ", ", replacing any code found in the ISO list with its display name in
     * the default locale, e.g. {"de", "Swiss German"} gives "German, Swiss German" in an English
     * locale. An empty array appends only the trailing separator.
     */
    private void appendLanguages(SpannableStringBuilder descriptionBuilder, String[] languages, Set<String> isoLanguages) {
        boolean first = true;
        for (String language : languages) {
            if (!first) {
                descriptionBuilder.append(", ");
            }
            if (isoLanguages.contains(language)) {
                language = new Locale(language).getDisplayLanguage();
            }
            descriptionBuilder.append(language);
            first = false;
        }
        descriptionBuilder.append(AuthManager.getDevice().isLarge() ? NEW_LINE : " ");
    }

    /**
     * Returns exactly two builders: index 0 holds the synopsis (phones only), languages and
     * subtitles; index 1 holds minimum age, availability date and studio. Either may be empty.
     */
    private ArrayList<SpannableStringBuilder> buildDescriptions(Media media) {
        SpannableStringBuilder mainTextBuilder = new SpannableStringBuilder();
        SpannableStringBuilder secondaryTextBuilder = new SpannableStringBuilder();

        if (AuthManager.getDevice().isNormal()) {
            //do not plot synopsis on tablets!
            mainTextBuilder.append(media.synopsis);
            mainTextBuilder.append(DOUBLE_NEW_LINE);
        }

        // Original and dubbed languages are merged into a HashSet, so a language in both lists is
        // shown once and the listed order is not fixed.
        Set<String> isoLanguages = Sets.newHashSet(Locale.getISOLanguages());
        Set<String> mediaLanguages = new HashSet<>();
        if (media.originalLanguages != null) {
            Collections.addAll(mediaLanguages, media.originalLanguages);
        }
        if (media.dubbedLanguages != null) {
            Collections.addAll(mediaLanguages, media.dubbedLanguages);
        }
        if (mediaLanguages.size() > 0) {
            appendCaption(mainTextBuilder, R.string.movie_languages);
            appendLanguages(mainTextBuilder, mediaLanguages.toArray(new String[mediaLanguages.size()]), isoLanguages);
        }

        if (media.captionLanguages != null && media.captionLanguages.length > 0) {
            // On large devices the languages block already ended with a newline, so this adds a
            // blank line before subtitles; if no languages were listed, subtitles still start on a
            // new line.
            mainTextBuilder.append(NEW_LINE);
            appendCaption(mainTextBuilder, R.string.movie_subtitles);
            appendLanguages(mainTextBuilder, media.captionLanguages, isoLanguages);
        }

        // minimumAge is nullable; e.g. 16 becomes the localized "from" word, 16 and the localized
        // "years" word, separated by spaces.
        if (media.minimumAge != null && media.minimumAge > 0) {
            appendCaption(secondaryTextBuilder, R.string.movie_minimum_age);
            secondaryTextBuilder.append(String.format("%s %s %s", getString(R.string.from), media.minimumAge, getString(R.string.years)));
            // Large devices separate entries with a blank line, others with one newline; studio,
            // being last, gets no trailing separator.
            secondaryTextBuilder.append(AuthManager.getDevice().isLarge() ? DOUBLE_NEW_LINE : NEW_LINE);
        }

        DateTime lastAvailability = media.getLastAvailability();
        if (lastAvailability != null) {
            appendCaption(secondaryTextBuilder, R.string.movie_available_until);
            secondaryTextBuilder.append(lastAvailability.toString(getString(R.string.date_format_numeric)));
            secondaryTextBuilder.append(AuthManager.getDevice().isLarge() ? DOUBLE_NEW_LINE : NEW_LINE);
        }

        if (!Strings.isNullOrEmpty(media.studio)) {
            appendCaption(secondaryTextBuilder, R.string.movie_studio);
            secondaryTextBuilder.append(media.studio);
        }
        ArrayList<SpannableStringBuilder> descriptionsList = new ArrayList<>();

        descriptionsList.add(mainTextBuilder);
        descriptionsList.add(secondaryTextBuilder);

        return descriptionsList;
    }

    public MovieDetailMenuFragment getmMenuFragment() {
        return mMenuFragment;
    }

}
