/*
 * Holds an identifier reference as an id with its id type, plus an optional qualifier and resource
 * type.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

public class SoftLink {

    public final String id;
    public final String idType;

    public final String qualifier;
    public final String resourceType;

    public SoftLink(String id, String idType) {
        // Leaves qualifier and resourceType null.
        this(id, idType, null, null);
    }

    public SoftLink(String id, String idType, String qualifier, String resourceType) {
        this.id = id;
        this.idType = idType;
        this.qualifier = qualifier;
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        // Null qualifier and resourceType print as empty text; resourceType is printed under the
        // key type.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("idType", idType)
                .add("qualifier", Strings.nullToEmpty(qualifier))
                .add("type", Strings.nullToEmpty(resourceType))
                .toString();
    }
}
