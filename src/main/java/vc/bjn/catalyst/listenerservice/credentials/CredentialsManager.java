/*
 * Supplies credentials: a JWT and username/password pairs for messaging and for the API. The
 * password getters can throw EncryptionException, so that failure reaches the caller.
 */
package vc.bjn.catalyst.listenerservice.credentials;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

/**
 * Tells the service which credentials to use for messaging and for the cloud API.
 */
public interface CredentialsManager {

    /** The current access token, or null when none is held. */
    JwtAccessToken getJwt();

    boolean hasJwt();

    String getMessagingUsername();

    String getMessagingPassword() throws EncryptionException;

    String getApiUsername();

    String getApiPassword() throws EncryptionException;
}
