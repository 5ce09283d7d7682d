/*
 * Bundles an account id with its token and a mutable user-info value of caller-chosen type T.
 */
package ch.brironex.tv.data.authentication.model;

public final class AuthContext<T> {

    public final String id;

    public final TokenInfo token;

    public T userInfo;

    public AuthContext(String id, TokenInfo token, T userInfo) {
        this.id = id;
        this.token = token;
        this.userInfo = userInfo;
    }
}
