// Stand-in for the maker's security library, which cannot be had here: an OAuth 2 refresh request
// body.
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RefreshTokenOauthRequest {

    @JsonProperty("grant_type")
    private final String grantType = "refresh_token";

    @JsonProperty("refresh_token")
    private String refreshToken;

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
