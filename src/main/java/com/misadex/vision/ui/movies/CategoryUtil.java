/*
 * Builds display titles for movie categories. It replaces the {{NAME}} placeholder with the
 * current profile's nickname, optionally joins a title and subtitle with a single space, and can
 * append a movie count in parentheses.
 */
package com.misadex.vision.ui.movies;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

public final class CategoryUtil {
    private static final String NAME_VAR = "{{NAME}}";

    public static String replaceName(String title, AuthContext<Profile> authContext) {
        // Without a title, context or user info, the title is returned unchanged, placeholder
        // included; a null nickname becomes an empty string.
        if (title != null && authContext != null && authContext.userInfo != null) {
            title = title.replace(NAME_VAR, Strings.nullToEmpty(authContext.userInfo.nickname));
        }

        return title;
    }

    public static String joinTitle(String title, String subTitle, AuthContext<Profile> authContext) {
        // emptyToNull plus skipNulls drops a null or empty subtitle, so ("Top", "") gives "Top"
        // with no trailing space.
        String res = Joiner.on(" ").skipNulls().join(title, Strings.emptyToNull(subTitle));

        return replaceName(res, authContext);
    }

    public static String joinTitleWithCountOfMovies(String title, int movies, String subTitle, AuthContext<Profile> authContext) {
        String res = joinTitle(title, subTitle, authContext);

        // For example ("Top", 12, null) becomes "Top (12)".
        return res.concat(String.format(" (%d)", movies));
    }

}
