// Stand-in for Firebase Instance ID (a server, not served): the token of this install.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
