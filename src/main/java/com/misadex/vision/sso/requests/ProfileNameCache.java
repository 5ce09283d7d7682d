/*
 * Keeps a process-wide map from profile id to nickname, plus the main profile's nickname, filled
 * from the latest profile list. updateProfiles replaces the contents wholesale. Lookups return
 * null for unknown ids, and before any list has arrived.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.Profile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProfileNameCache {

    private Map<String, String> mProfileNameMap = new HashMap<>();
    private String mMainProfileName;

    private ProfileNameCache() {
    }

    /**
     * Package-private, so only classes in this package, such as the profiles request, can refill
     * the cache.
     */
    static void update(Collection<Profile> profileList) {
        getInstance().updateProfiles(profileList);
    }

    public static String get(String id) {
        return getInstance().getName(id);
    }

    public static String getMainProfileName() {
        return getInstance().getMainName();
    }

    public static ProfileNameCache getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized String getName(String id) {
        return mProfileNameMap.get(id);
    }

    public String getMainName() {
        return mMainProfileName;
    }

    synchronized void updateProfiles(Collection<Profile> profileList) {
        mProfileNameMap.clear();
        mMainProfileName = null;
        // For duplicate ids the later profile's nickname wins. If several profiles are marked main
        // the last one is kept, and if none is, the main name stays null.
        for (Profile profile : profileList) {
            mProfileNameMap.put(profile.id, profile.nickname);
            if (profile.isMainProfile) {
                mMainProfileName = profile.nickname;
            }
        }
    }

    /**
     * The holder idiom creates the instance the first time getInstance touches Holder, and class
     * initialisation guarantees there is only one.
     */
    private static class Holder {
        private static final ProfileNameCache INSTANCE = new ProfileNameCache();
    }

}
