/*
 * Loads the child categories of the editorial category that a SoftLink points to and maps each one
 * to Media. The constructor copies the link's id and id type, and the template receives them as
 * categoryId and aliasType. Parsing keeps only the items that map to a non-null Media with a
 * nonzero type.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPageCategoriesRequest extends TraxisRequest<List<Media>> {
    private final String mCategoryId;
    private final String mAliasType;

    public PersonalPageCategoriesRequest(SoftLink link,
                                         AuthContext<Profile> authContext,
                                         Response.Listener<List<Media>> listener,
                                         Response.ErrorListener errorListener) {
        super(R.raw.get_personal_page_categories, authContext, listener, errorListener);
        // super must run first in Java, so a null link passes through super and then fails here
        // with NullPointerException, before any field is read from it.
        Preconditions.checkNotNull(link);
        mCategoryId = link.id;
        mAliasType = link.idType;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        context.put("categoryId", mCategoryId);
        context.put("aliasType", mAliasType);
        return context;
    }

    @Override
    protected Response<List<Media>> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            // The capacity of 10 is only an initial size; the list grows if there are more rows.
            List<Media> items = new ArrayList<>(10);
            // The Category object is required, and getJSONObject throws if it is missing, which
            // becomes a ParseError; ChildCategories is read through Extractor.array.
            JSONArray rows = Extractor.array(data.getJSONObject("Category"), "ChildCategories");
            for (int i = 0, length = rows.length(); i < length; i++) {
                Media item = MediaMapper.fromEditorialCategoryJSON(rows.getJSONObject(i));
                // Rows whose mapped type is 0 are dropped along with null results.
                if (item != null && item.type != 0) {
                    items.add(item);
                }
            }
            return Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
