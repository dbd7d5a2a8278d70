// Stand-in for the maker's security library, which cannot be had here: the access token handed out.
package vc.bjn.helios.security.web.auth.jwt;

public class JwtAccessToken {

    private String token;
    private long expirationTimeMillis;

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    public void setExpirationTimeMillis(final long expirationTimeMillis) {
        this.expirationTimeMillis = expirationTimeMillis;
    }
}
