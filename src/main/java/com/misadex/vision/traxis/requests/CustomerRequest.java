/*
 * Loads the current customer with the get-customer template, maps the first element of Customers,
 * and stores the result in the AuthManager singleton before returning it. getNpvrQuota reuses the
 * same request but gives its listener only the customer's npvrQuota.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Customer;
import ch.brironex.tv.data.traxis.model.Quota;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.json.CustomerMapper;
import com.misadex.vision.traxis.json.Extractor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link TraxisRequest} used to retrieve the current customer.
 */
public class CustomerRequest extends TraxisRequest<Customer> {

  public CustomerRequest(
      AuthContext<Profile> authContext,
      Response.Listener<Customer> listener,
      Response.ErrorListener errorListener
  ) {
    super(R.raw.get_customer, authContext, listener, errorListener);
  }

  public static CustomerRequest getNpvrQuota(
      AuthContext<Profile> authContext,
      final Response.Listener<Quota> listener,
      Response.ErrorListener errorListener) {

    // Each call builds a new CustomerRequest whose wrapping listener forwards npvrQuota on
    // success. Errors go straight to the given errorListener, and the AuthManager update in
    // parsing still happens for quota calls.
    return new CustomerRequest(authContext, new Response.Listener<Customer>() {
      @Override
      public void onResponse(Customer customer) {
        listener.onResponse(customer.npvrQuota);
      }
    }, errorListener);
  }

  @Override
  protected Response<Customer> parseJSONResponse(NetworkResponse networkResponse, JSONObject response) {
    try {
      final JSONObject customerObject = Extractor.first(response, "Customers");
      final Customer customer = CustomerMapper.fromJSON(customerObject);

      // Shared AuthManager state is updated during parsing, before any listener receives the
      // customer, and only when mapping did not throw.
      AuthManager.getInstance().updateCustomer(customer);

      return Response.success(customer, HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (JSONException e) {
      return Response.error(new ParseError(e));
    }
  }
}
