/*
 * Inflates a settings layout and fills it from sources tagged with TAG: the customer number comes
 * from AuthManager or, when that is null, from a Traxis customer request, and the main profile's
 * name, e-mail and mobile number come from an SSO profiles request. The views are found in
 * onViewCreated and written when the replies arrive. onStop cancels the requests under that tag in
 * both queues.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Customer;

import com.android.volley.Response;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CustomerRequest;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.util.MobileNumberUtils;

import java.util.List;

/**
 * Shows the account: the customer number, and the name, e-mail and mobile number of the main
 * profile. The customer is loaded when AuthManager does not know it yet.
 */
public class AccountInfoFragment extends Fragment {

    private static final String TAG = "AccountInfoFragment";

    public static AccountInfoFragment createInstance() {
        return new AccountInfoFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The action bar title is set on attach, before any view exists.
        ActionBarUtil.setTitle(activity, getString(R.string.account_info_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_account_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Found once here and captured by the listener, which writes to it when the reply arrives.
        final TextView customerNumber = (TextView) view.findViewById(R.id.customer_number);
        String customerId = AuthManager.getInstance().getCustomerId();
        if (customerId != null) {
            customerNumber.setText(customerId);
        } else {
            Traxis.add(new CustomerRequest(AuthManager.getInstance().getProfileContext(),
                    new Response.Listener<Customer>() {
                        @Override
                        public void onResponse(Customer customer) {
                            // The reply's crmId is what is shown as the customer number.
                            customerNumber.setText(customer.crmId);
                        }
                    }, new ErrorListener(getActivity())), TAG);
        }

        SSO.add(new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(),
                new Response.Listener<List<Profile>>() {
                    @Override
                    public void onResponse(List<Profile> profiles) {
                        // Only the first profile flagged as main is shown; if none is flagged, the
                        // three fields keep the layout's text.
                        for (Profile profile : profiles) {
                            if (profile.isMainProfile) {
                                ((TextView) view.findViewById(R.id.main_profile_name)).setText(profile.nickname);
                                ((TextView) view.findViewById(R.id.main_profile_email)).setText(Strings.nullToEmpty(profile.email));
                                ((TextView) view.findViewById(R.id.main_profile_mobile)).setText(
                                        Strings.isNullOrEmpty(profile.mobile) ? "" : MobileNumberUtils.formatNumber(profile.mobile));
                                break;
                            }
                        }
                    }
                }, new ErrorListener(getActivity())), TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both queues are cancelled because each request was added under the same tag.
        Traxis.cancelAll(TAG);
        SSO.cancelAll(TAG);
    }
}
