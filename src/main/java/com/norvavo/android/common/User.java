package com.norvavo.android.common;

/**
 * A tester the login can pick: name and avatar picture URL.
 */
public class User {

    private final String name;
    private final String avatarUrl;

    public User(String name, String avatarUrl) {
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
