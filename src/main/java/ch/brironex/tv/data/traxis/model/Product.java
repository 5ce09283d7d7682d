/*
 * An immutable product record with an id, a type string, a name and an entitlement window given as
 * Joda DateTime start and end; the constructor stores each value as passed, without checks, and
 * the getters return them unchanged.
 */
package ch.brironex.tv.data.traxis.model;

import org.joda.time.DateTime;

public class Product {
    
    private String mId;
    private String mType;
    private String mName;
    private DateTime mEntitlementStart;
    private DateTime mEntitlementEnd;
    
    public Product(String id, String type, String name, DateTime entitlementStart, DateTime entitlementEnd) {
        mId = id;
        mType = type;
        mName = name;
        mEntitlementStart = entitlementStart;
        mEntitlementEnd = entitlementEnd;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public DateTime getEntitlementStart() {
        return mEntitlementStart;
    }

    public DateTime getEntitlementEnd() {
        return mEntitlementEnd;
    }
}
