/*
 * Loads one sports category through the get_my_sports_category template and turns it into a
 * MySportsCategory whose item kind depends on the qualifier and type given at construction. The
 * two shorter constructors funnel into the full one, which copies the link's id, idType and
 * resourceType into fields and sets the retry policy. getTemplateContext turns those fields into
 * template parameters. parseJSONResponse unwraps "Category" and dispatches to one private parser:
 * TYPE_CATEGORY by qualifier, TYPE_CLUB always to the single-club parser. Each parser tags its
 * result with mCategoryId, mQualifier and a MySportsCategory kind constant.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MySportsCategory;
import ch.brironex.tv.data.traxis.model.MySportsNavigationItem;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.SoftLinkMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySportsCategoryRequest extends TraxisRequest<MySportsCategory> {

    /**
     * Qualifier values, matched case-insensitively in parseJSONResponse; a null or empty qualifier
     * selects the plain soft-link parser instead.
     */
    public static final String QUALIFIER_GENERIC_EDITORIALS = "genericeditorials";
    public static final String QUALIFIER_MY_SPORTS_EDITORIALS = "mysportseditorials";
    public static final String QUALIFIER_NAVIGATION = "navigationbar";
    public static final String QUALIFIER_CLUBS = "clubs";
    public static final String QUALIFIER_PROMOBANNERS = "promobanners";
    public static final String TAG = "MySportsCategoryRequest";

    /**
     * Selects the parsing branch; any other value leaves the category null, which is still
     * reported as success.
     */
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_CLUB = 1;

    private final String mCategoryId;
    private final String mAliasType;
    /**
     * May be null; it is stored on every parsed category, and for TYPE_CLUB it also becomes the
     * team's code.
     */
    private final String mQualifier;
    private final int mType;
    /**
     * The link's raw resource type, translated into the template's "resourceType" in
     * getTemplateContext.
     */
    private final String mResourceType;


    public MySportsCategoryRequest(String categoryId,
                                   AuthContext<Profile> authContext, Response.Listener<MySportsCategory> listener, Response.ErrorListener errorListener) {
        // Wraps a bare id in a SoftLink with "VodBackOfficeId" as id type and "ToCategory" as
        // resource type. With no qualifier, the reply goes through parseCategory.
        this(new SoftLink(categoryId,"VodBackOfficeId",null,"ToCategory"), null, TYPE_CATEGORY, authContext, listener, errorListener);
    }


    public MySportsCategoryRequest(SoftLink categoryLink,
                                   String qualifier,
                                   AuthContext<Profile> authContext, Response.Listener<MySportsCategory> listener, Response.ErrorListener errorListener) {
        this(categoryLink, qualifier, TYPE_CATEGORY, authContext, listener, errorListener);
    }


    public MySportsCategoryRequest(SoftLink categoryLink,
                                   String qualifier,
                                   int type,
                                   AuthContext<Profile> authContext,
                                   Response.Listener<MySportsCategory> listener,
                                   Response.ErrorListener errorListener) {
        super(R.raw.get_my_sports_category, authContext, listener, errorListener);
        mCategoryId = categoryLink.id;
        mAliasType = categoryLink.idType;
        mQualifier = qualifier;
        mType = type;
        mResourceType = categoryLink.resourceType;
        // Volley retry policy: 10000 ms initial timeout, at most one retry, backoff multiplier
        // 1.0.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
    }


    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> params = super.getTemplateContext();
        params.put("categoryId", mCategoryId);
        // A null or empty alias type is left out instead of being sent as an empty value.
        if (!Strings.isNullOrEmpty(mAliasType))
            params.put("aliasType", mAliasType);
        // Only "ToEvent" maps to "Event"; "ToCategory", any other value and null all send
        // "Category", so a link typed "ToChannel" still sends "Category".
        if(mResourceType != null){
            if(mResourceType.equals("ToEvent")){
                params.put("resourceType", "Event");
            }else if(mResourceType.equals("ToCategory")){
                params.put("resourceType", "Category");
            }else {
                params.put("resourceType", "Category");
            }
        }else{
            params.put("resourceType", "Category");
        }
        return params;
    }


    @Override
    @SuppressWarnings("unchecked")
    protected Response<MySportsCategory> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        try {
            MySportsCategory category = null;
            // A qualifier that matches none of the constants leaves category null, which is still
            // delivered as success.
            if (mType == TYPE_CATEGORY) {
                jsonObject = jsonObject.getJSONObject("Category");
                if (Strings.isNullOrEmpty(mQualifier)) {
                    category = parseCategory(jsonObject);
                } else if (mQualifier.equalsIgnoreCase(QUALIFIER_NAVIGATION)) {
                    category = parseNavigationBarCategory(jsonObject);
                } else if (mQualifier.equalsIgnoreCase(QUALIFIER_CLUBS)) {
                    category = parseClubsCategory(jsonObject);
                } else if (mQualifier.equalsIgnoreCase(QUALIFIER_GENERIC_EDITORIALS)) {
                    category = parseGenericEditorialCategory(jsonObject);
                } else if (mQualifier.equalsIgnoreCase(QUALIFIER_MY_SPORTS_EDITORIALS)) {
                    category = parseMySportsEditorialsCategory(jsonObject);
                } else if (mQualifier.equalsIgnoreCase(QUALIFIER_PROMOBANNERS)) {
                    category = parsePromoBannersCategory(jsonObject);
                }
            }else if(mType == TYPE_CLUB){
                // The club branch ignores the qualifier for dispatch and reads only the category's
                // own name and picture.
                category = parseClubCategory(jsonObject.getJSONObject("Category"));
            }
            return Response.success(category,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @SuppressWarnings("unchecked")
    private MySportsCategory<SoftLink> parseCategory(JSONObject jsonObject) throws JSONException {
        // Each "SoftLinks" entry becomes one SoftLink item, in array order, under the NONE kind.
        JSONArray softLinkArray = Extractor.array(jsonObject, "SoftLinks");
        MySportsCategory<SoftLink> category = new MySportsCategory<>(mCategoryId, mQualifier, MySportsCategory.NONE);
        for (int i = 0, len = softLinkArray.length(); i < len; i++) {
            category.add(SoftLinkMapper.fromJSON((JSONObject) softLinkArray.get(i)));
        }
        return category;
    }

    @SuppressWarnings("unchecked")
    private MySportsCategory<MySportsNavigationItem> parseNavigationBarCategory(JSONObject jsonObject) throws JSONException {
        // The navigation bar has two levels. Each child category becomes a level-0 item with its
        // name and id, followed by one level-1 item per grandchild with its name and
        // ShortSynopsis. For example, a child with two grandchildren adds three items.
        JSONArray childCategories = Extractor.array(jsonObject, "ChildCategories");
        MySportsCategory<MySportsNavigationItem> softLinks = new MySportsCategory<>(mCategoryId, mQualifier, MySportsCategory.NAVIGATION_ITEMS);
        for (int i = 0, len = childCategories.length(); i < len; i++) {
            // The try is per child: a JSONException logs that child's index and skips only that
            // child. Items already built for it are dropped, because addAll runs only after its
            // loop completes.
            try {
                JSONObject categoryObject = childCategories.getJSONObject(i);
                JSONArray editorialsArray = Extractor.array(categoryObject, "ChildCategories");
                // Children without grandchildren are dropped entirely, including their level-0
                // header.
                if (editorialsArray.length() > 0) {
                    List<MySportsNavigationItem> items = new ArrayList<>(editorialsArray.length());
                    items.add(new MySportsNavigationItem(0, categoryObject.getString("Name"), categoryObject.getString("id")));
                    for (int j = 0, nitems = editorialsArray.length(); j < nitems; j++) {
                        JSONObject item = editorialsArray.getJSONObject(j);
                        items.add(new MySportsNavigationItem(1, item.getString("Name"), item.getString("ShortSynopsis")));
                    }
                    softLinks.addAll(items);
                }
            } catch (JSONException e) {
                Log.e(TAG, String.format("Error parsing child categories in category at %d of navigation bar: %s", i, e), e);
            }
        }
        return softLinks;
    }


    @SuppressWarnings("unchecked")
    private MySportsCategory parseClubsCategory(JSONObject jsonObject) throws JSONException {
        // Each child category becomes a team keyed by the parent's mCategoryId, with its name,
        // first picture and optional "Code". The code is null when "Code" is absent, but a missing
        // "Name" fails the whole response.
        JSONArray categoryArray = Extractor.array(jsonObject, "ChildCategories");
        MySportsCategory<MySportsTeam> clubs = new MySportsCategory(mCategoryId, mQualifier, MySportsCategory.CLUBS);
        for (int i = 0, len = categoryArray.length(); i < len; i++) {
            JSONObject category = categoryArray.getJSONObject(i);
            clubs.add(new MySportsTeam(mCategoryId, category.getString("Name"), Extractor.firstPicture(category),category.optString("Code", null)));
        }
        return clubs;
    }

    @SuppressWarnings("unchecked")
    private MySportsCategory parseGenericEditorialCategory(JSONObject jsonObject) throws JSONException {
        // Same soft-link mapping as parseCategory; only the GENERIC_EDITORIALS kind differs.
        JSONArray softLinkArray = Extractor.array(jsonObject, "SoftLinks");
        MySportsCategory<SoftLink> category = new MySportsCategory<>(mCategoryId, mQualifier, MySportsCategory.GENERIC_EDITORIALS);
        for (int i = 0, len = softLinkArray.length(); i < len; i++) {
            category.add(SoftLinkMapper.fromJSON((JSONObject) softLinkArray.get(i)));
        }
        return category;
    }

    @SuppressWarnings("unchecked")
    private MySportsCategory parseMySportsEditorialsCategory(JSONObject jsonObject) throws JSONException {
        // Same soft-link mapping as parseCategory, tagged with the MY_SPORTS_EDITORIALS kind.
        JSONArray softLinkArray = Extractor.array(jsonObject, "SoftLinks");
        MySportsCategory<SoftLink> category = new MySportsCategory<>(mCategoryId, mQualifier, MySportsCategory.MY_SPORTS_EDITORIALS);
        for (int i = 0, len = softLinkArray.length(); i < len; i++) {
            category.add(SoftLinkMapper.fromJSON((JSONObject) softLinkArray.get(i)));
        }
        return category;
    }

    @SuppressWarnings("unchecked")
    private MySportsCategory parsePromoBannersCategory(JSONObject jsonObject) throws JSONException {
        // getJSONArray makes a missing "Pictures" fail the whole response. Each entry is kept as
        // its toString form, so object entries become their JSON text.
        JSONArray picturesArray = jsonObject.getJSONArray("Pictures");
        MySportsCategory<String> category = new MySportsCategory<>(mCategoryId, mQualifier, MySportsCategory.PROMO_BANNERS);
        for (int i = 0, len = picturesArray.length(); i < len; i++) {
            category.add(picturesArray.get(i).toString());
        }
        return category;
    }

    @SuppressWarnings("unchecked")
    private MySportsCategory parseClubCategory(JSONObject jsonObject) throws JSONException {
        // Builds a one-team category from the club's own object; the team's code is the qualifier
        // given at construction.
        MySportsCategory<MySportsTeam> clubs = new MySportsCategory(mCategoryId, mQualifier, MySportsCategory.CLUBS);
        clubs.add(new MySportsTeam(mCategoryId, jsonObject.getString("Name"), Extractor.firstPicture(jsonObject),mQualifier));
         return clubs;
    }

}
