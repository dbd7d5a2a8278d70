/*
 * Obtains OAuth access and refresh tokens from the API using the enterprise basic-auth
 * credentials, persists them encrypted in a JSON file, and hands out usernames and passwords for
 * messaging and API calls. At startup, init loads the file and then either refreshes the tokens or
 * fetches new ones. Each getJwt call refreshes the tokens when they are within about a minute of
 * expiry. Tokens are encrypted with listenerServiceId as the key and the enterprise password with
 * enterpriseName. The volatile persistedCredentials field is the shared state: when it is
 * non-null, the getters switch from the enterprise credentials to the JWT.
 */
package vc.bjn.catalyst.listenerservice.credentials;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;
import vc.bjn.helios.security.web.auth.oauth.ClientCredentialsOauthRequest;
import vc.bjn.helios.security.web.auth.oauth.OauthResponse;
import vc.bjn.helios.security.web.auth.oauth.RefreshTokenOauthRequest;

@Service
@Profile({"default", "setup", "no-config"})
public class CredentialsManagerImpl implements CredentialsManager {

    // A Provider so each request wraps a fresh Client that the try-with-resources block closes
    // afterwards.
    @Autowired
    @Qualifier("httpClient.relay")
    private Provider<Client> webClient;

    @Autowired
    private ObjectMapper objectMapper;

    @Value("${listenerServiceId:}")
    private String listenerServiceId;

    @Value("${amqp.username:}")
    private String enterpriseName;

    @Value("${amqp.password:}")
    private String password;

    @Value("${api.uri:https://relay.vendor.example/api/}")
    private URI apiBaseUri;

    @Value("${filename.credentials:daemoncore.json}")
    private String credentialsFilename;

    // Taken from the runas.user system property, falling back to the JVM's user name; the written
    // credentials file is given this owner.
    private final String runasUser = System.getProperty("runas.user", System.getProperty("user.name"));

    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    // Null means no tokens are held. It is written under the lock, and being volatile lets
    // unsynchronized readers such as hasJwt see the latest value.
    private volatile DaemonCoreProperties persistedCredentials;


    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsManagerImpl.class);

    private static final String SCOPE = "listener_service";
    public static final String DEFAULT_CREDENTIALS_FILENAME = "daemoncore.json";

    @PostConstruct
    public void init()
    {
        LOGGER.debug("Initializing CredentialsManagerImpl");
        // If either dependency was not injected, startup neither loads the file nor fetches
        // tokens.
        if ((objectMapper != null) && (webClient != null)) {
            readCredentialsFile();
            refreshAccessTokenIfNeeded();
        }
    }

    /**
     * Read the credentials file, if it exists and is readable.
     */
    private final synchronized void readCredentialsFile() {
        File credentialsFile = new File(credentialsFilename);
        // A missing or unreadable file leaves persistedCredentials unchanged (null at startup), so
        // init goes on to fetch new credentials.
        if (!credentialsFile.exists() || !credentialsFile.canRead()) {
            return;
        }

        LOGGER.debug("Reading credentials file.");
        try {
            // A parse failure resets the field to null, so a corrupt file leads to a fresh fetch
            // instead of a refresh.
            persistedCredentials = objectMapper.readValue(credentialsFile, DaemonCoreProperties.class);
        } catch (IOException e) {
            LOGGER.error("Couldn't read credentials file.", e);
            persistedCredentials = null;
        }
    }

    /**
     * Atomically write the credentials file.
     */
    private final synchronized void writeCredentialsFile() throws IOException {
        LOGGER.debug("Writing credentials file.");
        // The temporary name, such as daemoncore.json.<millis>, sits beside the target, so the
        // later atomic move stays on one file system; createFile fails if that name already
        // exists.
        File authFile = new File(credentialsFilename + "." + System.currentTimeMillis());

        // try to set credential file permissions
        // Will only set if environment supports and will be ignored if user is unable to set permissions
        // This generally means that the file will be readable/writable by the user running listeneservice
        Path newAuthPath;
        try {
            // The owner-only permissions are applied at creation, so the file is never readable by
            // others before the tokens are written into it.
            FileAttribute<Set<PosixFilePermission>> attribute = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
            newAuthPath = Files.createFile(authFile.toPath(), attribute);
        }
        catch(UnsupportedOperationException e)
        {
            // Not a posix file system - just create it instead
            newAuthPath = Files.createFile(authFile.toPath());
        }

        File newAuthFile = newAuthPath.toFile();

        // Give the file ownership to the service user, since a privileged
        // account may be running the listenerservice
        try {
            // A failed lookup or a lack of privilege to change the owner raises IOException, which
            // is logged, and the file keeps its current owner.
            UserPrincipal userPrincipal = newAuthPath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(this.runasUser);
            Files.setOwner(newAuthPath, userPrincipal);
        }
        catch(IOException e) {
            LOGGER.info("Couldn't set owner of {} to user {} while saving credentials file, leaving file owner unchanged.",
                    newAuthFile.getAbsolutePath(), this.runasUser, e);
        }

        // Copy group ownership from the current listenerservice directory
        // If running on a posix file system
        try {
            // The group is copied from the working directory. A non-POSIX file system throws
            // UnsupportedOperationException, which is caught; any IOException propagates to the
            // caller.
            GroupPrincipal group = Files.readAttributes(new File(".").toPath().toAbsolutePath(), PosixFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).group();
            Files.getFileAttributeView(newAuthPath, PosixFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS).setGroup(group);
        }
        catch(UnsupportedOperationException e) {
            LOGGER.info("Couldn't set group ownership of {}", newAuthPath);
        }

        objectMapper.writeValue(newAuthFile, persistedCredentials);
        // With ATOMIC_MOVE and REPLACE_EXISTING, readers of the credentials file see either the
        // old complete file or the new one, never a partial write.
        Files.move(newAuthPath, new File(credentialsFilename).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Decrypts tokens.
     *
     * @param   token   Encrypted token.
     *
     * @return  The decrypted token.
     */
    private String decryptToken(final String token) {
        if (token == null) {
            return null;
        }

        try {
            // A decryption failure returns null instead of throwing, so getJwt can return a token
            // whose value is null.
            return encrypter.decrypt(token, listenerServiceId.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException e) {
            LOGGER.error("Token decryption error (id={}).", listenerServiceId, e);
            return null;
        }
    }

    /**
     * Decrypts passwords.
     *
     * @param   password        Encrypted password.
     *
     * @return  The decrypted password.
     *
     * @throws  EncryptionException     If decryption fails.
     */
    private String decryptPassword(final String password) throws EncryptionException {
        if (password == null) {
            return null;
        }

        // Plaintext passwords are returned unchanged with a warning, so the property accepts both
        // the encrypted and the plain form.
        if (!encrypter.isEncryptedPassword(password)) {
            LOGGER.warn("Password is not stored in an encrypted format!");
            return password;
        }

        return encrypter.decrypt(password, enterpriseName.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public JwtAccessToken getJwt() {
        if (persistedCredentials == null) {
            return null;
        }

        refreshAccessTokenIfNeeded();

        String accessToken = decryptToken(persistedCredentials.getAccessToken());
        JwtAccessToken token = new JwtAccessToken();
        token.setToken(accessToken);
        token.setExpirationTimeMillis(persistedCredentials.getExpirationTimeMillis());

        return token;
    }

    /**
     * Refresh the access token if needed. If not, exit.
     */
    private synchronized void refreshAccessTokenIfNeeded() {
        if (persistedCredentials == null) {
            establishCredentials();
            return;
        }

        // The expiry is truncated to the whole second and then moved back one minute. For example,
        // an expiry of 12:00:30.750 UTC becomes 11:59:30, and a refresh happens once the clock
        // passes that time.
        DateTime expirationDate = new DateTime(persistedCredentials.getExpirationTimeMillis(), DateTimeZone.UTC)
            .withMillisOfSecond(0).minusMinutes(1);
        if (expirationDate.isBeforeNow()) {
            refreshCredentials();
        }
    }

    /**
     * Fetch a brand new set of credentials using the configured enterprise credentials.
     */
    private void establishCredentials() {
        // With no configured password nothing is fetched; the credentials stay null and the
        // getters fall back to the enterprise values.
        if (StringUtils.isEmpty(password)) {
            return;
        }

        LOGGER.info("Fetching access token");

        // The client is closed when the block exits.
        try (AutoCloseableClient client = new AutoClosableClientImpl(webClient.get())) {
            ClientCredentialsOauthRequest request = new ClientCredentialsOauthRequest();
            request.setClientId(listenerServiceId);
            request.setScope(SCOPE);

            // The client-credentials request authenticates with basic auth using the enterprise
            // name and the decrypted password, and carries listenerServiceId as the client id with
            // the listener_service scope.
            OauthResponse response = client
                .register(HttpAuthenticationFeature.basic(enterpriseName, decryptPassword(password)))
                .target(apiBaseUri)
                .path("/auth/oauth")
                .request()
                .post(Entity.json(request), OauthResponse.class);

            persistedCredentials = new DaemonCoreProperties();
            // expiresIn is in seconds and is added to the current time truncated to the second; an
            // expiresIn of 3600 gives an expiry one hour after the request's whole second.
            persistedCredentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC).withMillisOfSecond(0).plusSeconds(response.getExpiresIn().intValue()).getMillis());
            persistedCredentials.setAccessToken(encrypter.encrypt(response.getAccessToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            // Both tokens are encrypted with the listenerServiceId bytes, the same key
            // decryptToken uses to read them back.
            persistedCredentials.setRefreshToken(encrypter.encrypt(response.getRefreshToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));

            writeCredentialsFile();
        }
        catch (EncryptionException | IOException | WebApplicationException | ProcessingException e) {
            LOGGER.error("Failed to fetch new authentication.", e);
            // Any failure, including a failed file write, discards the in-memory tokens, so hasJwt
            // turns false and the getters use the enterprise credentials.
            persistedCredentials = null;
        }
    }

    /**
     * Refresh the access token using the refresh token.
     */
    private void refreshCredentials() {
        LOGGER.debug("Refreshing credentials.");

        // The client is closed when the block exits.
        try (AutoCloseableClient client = new AutoClosableClientImpl(webClient.get())) {
            RefreshTokenOauthRequest request = new RefreshTokenOauthRequest();
            // No basic auth is registered for this call; the request authenticates with the
            // decrypted refresh token alone.
            request.setRefreshToken(decryptToken(persistedCredentials.getRefreshToken()));

            OauthResponse oauthResponse = client.target(apiBaseUri)
                .path("/auth/oauth")
                .request()
                .post(Entity.json(request), OauthResponse.class);
            // Only the expiry and the access token are replaced; the stored refresh token stays as
            // it was.
            persistedCredentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC).withMillisOfSecond(0).plusSeconds(oauthResponse.getExpiresIn().intValue()).getMillis());
            persistedCredentials.setAccessToken(encrypter.encrypt(oauthResponse.getAccessToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));

            writeCredentialsFile();
        }
        catch (IOException | EncryptionException | WebApplicationException | ProcessingException e) {
            // On failure the old credentials stay in memory, so the next getJwt retries the
            // refresh and meanwhile returns the expired access token.
            LOGGER.error("Refresh failed!", e);
        }
    }

    @Override
    public boolean hasJwt() {
        return (persistedCredentials != null);
    }

    @Override
    public String getMessagingUsername() {
        if (hasJwt()) {
            // For example, a listenerServiceId of "abc" gives the messaging username
            // "listener_service;abc".
            return SCOPE + ";" + listenerServiceId;
        }

        return enterpriseName;
    }

    @Override
    public String getMessagingPassword() throws EncryptionException {
        if (hasJwt()) {
            // Going through getJwt means this call can trigger a token refresh before the access
            // token is returned.
            return getJwt().getToken();
        }

        return decryptPassword(password);
    }

    @Override
    public String getApiUsername() {
        // If the listener service has authenticated with JWT tokens, it gets no authenticated API calls
        if (hasJwt()) {
            return null;
        }

        return enterpriseName;
    }

    @Override
    public String getApiPassword() throws EncryptionException {
        // If the listener service has authenticated with JWT tokens, it gets no authenticated API calls
        if (hasJwt()) {
            return null;
        }

        return decryptPassword(password);
    }
}
