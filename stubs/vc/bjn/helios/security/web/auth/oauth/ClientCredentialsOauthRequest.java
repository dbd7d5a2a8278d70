// Stand-in for the maker's security library, which cannot be had here: an OAuth 2
// client-credentials request body.
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientCredentialsOauthRequest {

    @JsonProperty("grant_type")
    private final String grantType = "client_credentials";

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("scope")
    private String scope;

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setScope(final String scope) {
        this.scope = scope;
    }
}
