package com.norvavo.android.protocol;

import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Bootstrap;

/**
 * Keeps the last login response; its bootstrap rules the session. Before any login the default
 * bootstrap applies.
 */
public class ApiResponseCache {

    private volatile LoginResponse loginResponse;

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    public Bootstrap getBootstrap() {
        LoginResponse response = loginResponse;
        if (response == null || response.bootstrap == null) {
            return Bootstrap.getDefault();
        }
        return response.bootstrap;
    }
}
