// Stand-in for the maker's security library, which cannot be had here: an OAuth 2 token reply.
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OauthResponse {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("expires_in")
    private Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
