/*
 * A mutable bean with a getter and setter for every field, for a mapper to fill from the
 * credentials file or write back to it.
 */
package vc.bjn.catalyst.listenerservice.credentials;

/**
 * The content of the credentials file: the encrypted tokens and when the access token expires.
 */
public class DaemonCoreProperties {

    private String accessToken;
    private String refreshToken;
    /**
     * Milliseconds since the epoch; 0 when unset, a time long past.
     */
    private long expirationTimeMillis;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    public void setExpirationTimeMillis(final long expirationTimeMillis) {
        this.expirationTimeMillis = expirationTimeMillis;
    }
}
