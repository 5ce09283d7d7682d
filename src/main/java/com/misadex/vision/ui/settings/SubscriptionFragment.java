/*
 * Loads and shows the user's sports subscription, along with an optional promotional banner. On
 * each resume it shows a loading indicator and starts two requests, one for the subscription and
 * one for the banner image URL, joined by a request counter. Every success and error callback
 * counts down once, and when both are done the indicator is hidden. The banner is then shown with
 * an info popup for some subscriptions. setSubscriptionInfo draws the subscription state and keeps
 * the banner hidden, so it becomes visible only from that final step.
 */
package com.misadex.vision.ui.settings;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class SubscriptionFragment extends Fragment {

    /**
     * Root view from onViewCreated, read by setSubscriptionInfo when a response arrives.
     */
    private View mView;

    /**
     * Latest subscription response, or null after an error; onZeroReached reads it to decide
     * whether to show the banner.
     */
    private MySportsSubscription mSubscription;

    private NetworkImageView mPromotionalBanner;

    public static SubscriptionFragment createInstance() {
        return new SubscriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;

        mPromotionalBanner = (NetworkImageView) view.findViewById(R.id.promotional);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarUtil.setTitle(getActivity(), getString(R.string.settings_subscription));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new round of requests starts on every resume, and the indicator is shown until both
        // answer.
        final QLVActivityIndicatorLayout activityIndicatorLayout = (QLVActivityIndicatorLayout) getView().findViewById(R.id.layout_container);
        activityIndicatorLayout.showActivityIndicator();

        MySportsDataProvider provider = DataProviderFactory.createMySportsDataProvider();
        // Starts at 2, one for each request below, and onZeroReached runs after both callbacks
        // have counted down, in whichever order they arrive.
        final MySportsDataProvider.RequestCounter requestCounter = provider.createRequestCounter(2, new MySportsDataProvider.RequestCounterOnZeroReached() {
            @Override
            public void onZeroReached() {
                activityIndicatorLayout.hideActivityIndicator();

                // The banner needs a loaded subscription of any type other than 2 and a profile
                // that is not a child profile. Failed loads and child profiles keep it hidden.
                if (mSubscription != null && mSubscription.getType() != 2 && !((Profile) AuthManager.getInstance().getProfileContext().userInfo).isChildProfile) {
                    mPromotionalBanner.setVisibility(View.VISIBLE);
                    mPromotionalBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialogBuilder<>(getActivity())
                                    .setTitle(R.string.my_sports_promotional_banner_popup_title)
                                    .setMessage(R.string.my_sports_promotional_banner_popup_message)
                                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
            }
        });

        // On success the subscription is stored before it is drawn, so onZeroReached sees the same
        // value.
        provider.getSubscription(new Response.Listener<MySportsSubscription>() {
            @Override
            public void onResponse(MySportsSubscription subscription) {
                mSubscription = subscription;
                setSubscriptionInfo(mSubscription);
                requestCounter.countdown();
            }
        }, new ErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error clears the subscription, hides its views and shows the error alert,
                // then still counts down so the indicator can be hidden.
                mSubscription = null;
                setSubscriptionInfo(mSubscription);

                showAlert(error);
                requestCounter.countdown();
            }
        });

        provider.getPromotionalBannerUrl(new Response.Listener<String>() {
            @Override
            public void onResponse(String url) {
                // The image is loaded while the banner stays hidden, leaving visibility to
                // onZeroReached.
                mPromotionalBanner.setVisibility(View.GONE);
                mPromotionalBanner.setImageUrl(url, Traxis.getDefaultImageLoader());
                requestCounter.countdown();
            }
        }, new ErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed banner request is not reported; it only counts down.
                requestCounter.countdown();
            }
        });
    }

    /**
     * Three states: null hides the container, the no-subscription label and the banner; type 0
     * shows the no-active label; any other type shows the details. The banner stays hidden here;
     * only onZeroReached shows it. Nothing is set once the fragment has left its activity.
     */
    private void setSubscriptionInfo(MySportsSubscription subscription) {
        if (!isAdded()) return;
        if (subscription == null) {
            mView.findViewById(R.id.subscription_container).setVisibility(View.GONE);
            mView.findViewById(R.id.no_active_subscription_label).setVisibility(View.GONE);
            mView.findViewById(R.id.promotional).setVisibility(View.GONE);
        } else if (subscription.getType() != 0) {
            // Type 1 is a day pass and any other non-zero type a monthly pass. The price uses
            // German number formatting, so 1234.5 is shown as "1.234,50".
            boolean isSinglePass = subscription.getType() == 1;
            mView.findViewById(R.id.subscription_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.no_active_subscription_label).setVisibility(View.GONE);

            // subscription info
            int subscriptionTypeText = isSinglePass ? R.string.my_sports_day_pass : R.string.my_sports_monthly_pass;
            ((TextView) mView.findViewById(R.id.subscription_type)).setText(subscriptionTypeText);

            ((TextView) mView.findViewById(R.id.price)).setText(String.format(Locale.GERMAN, "%,.2f", subscription.getPrice()));

            int paymentInfoTextId = isSinglePass ? R.string.my_sports_subscription_payment_once : R.string.my_sports_subscription_payment_monthly;
            ((TextView) mView.findViewById(R.id.payment_info)).setText(paymentInfoTextId);

            // expire / time pass info
            DateTime now = DateTime.now();
            DateTime startTime = subscription.getStartTime();
            DateTime endTime = subscription.getEndTime();

            TextView timeLeftCustom = (TextView) mView.findViewById(R.id.time_left_info_custom);
            // A day pass can show a countdown; a monthly pass always gets the fixed monthly text
            // instead.
            if (isSinglePass) {
                // show the remaining time only when the pass expires in less than 24 hours
                int hours = Hours.hoursBetween(now, endTime).getHours();
                // The minutes left after whole hours: an end 5 h 37 min away gives 5 hours, 337
                // minutes minus 300, and "05 : 37".
                int minutes = Minutes.minutesBetween(now, endTime).getMinutes() - hours * 60;
                // A day pass that ends 24 hours or more away shows the missing-info text in place
                // of the countdown and validity line.
                if (hours >= 24) {
                    mView.findViewById(R.id.time_left_container).setVisibility(View.GONE);
                    mView.findViewById(R.id.subscription_time).setVisibility(View.GONE);
                    timeLeftCustom.setText(getActivity().getString(R.string.my_sports_subscription_time_info_missing));
                    timeLeftCustom.setVisibility(View.VISIBLE);
                } else {
                    timeLeftCustom.setVisibility(View.GONE);

                    String time = String.format(Locale.getDefault(), "%02d : %02d", hours, minutes);
                    ((TextView) mView.findViewById(R.id.expire_time)).setText(time);
                    mView.findViewById(R.id.time_left_container).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.subscription_time).setVisibility(View.VISIBLE);
                }
            } else {
                mView.findViewById(R.id.time_left_container).setVisibility(View.GONE);
                mView.findViewById(R.id.subscription_time).setVisibility(View.GONE);
                timeLeftCustom.setText(getActivity().getString(R.string.my_sports_subscription_time_info_monthly));
                timeLeftCustom.setVisibility(View.VISIBLE);
            }

            // A day pass shows its start and end with day, while a monthly pass shows only its
            // start date.
            String validText = isSinglePass
                    ? getString(R.string.my_sports_time_left_format, TimeUtils.formatLongWithDay(startTime), TimeUtils.formatLongWithDay(endTime))
                    : getString(R.string.my_sports_valid_from_text_format, TimeUtils.formatDate(startTime));
            ((TextView) mView.findViewById(R.id.subscription_time)).setText(validText);

            // The banner is hidden in every branch here and is only shown from onZeroReached.
            mView.findViewById(R.id.promotional).setVisibility(View.GONE);
        } else {
            // Type 0 means no active subscription, so only the no-active label is shown.
            mView.findViewById(R.id.subscription_container).setVisibility(View.GONE);
            mView.findViewById(R.id.no_active_subscription_label).setVisibility(View.VISIBLE);

            mView.findViewById(R.id.promotional).setVisibility(View.GONE);
        }
    }
}
