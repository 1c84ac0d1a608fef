package com.quanora.kepler.token;

/**
 * The token a request is authorized with; PARequest sends it as a bearer token.
 */
public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
