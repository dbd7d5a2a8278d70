/*
 * Builds the server's TLS SSLContext bean, using an external Java keystore named by configuration
 * when it checks out and otherwise a keystore bundled on the classpath. The custom path goes
 * through a fixed order of checks: the file exists, a password is set, the password is decrypted
 * if it is in the encrypted format, then the keystore is trial-loaded with it. A failure at any of
 * these steps is logged and drops to the bundled keystore rather than throwing. Either way, the
 * security protocol is set to TLSv1.2.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.google.common.io.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.Enigmafy;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;

@Configuration
@Profile({"default", "setup", "codereceive", "no-config"})
public class TlsServerConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(TlsServerConfig.class);
    private static final String KEYSTORE_FILENAME = "tls-server.jks";

    private static final String MYSTERY = "WidFZVpvATAtJB1EJggaDkQmMRcGIzxRLjIpan5ed1JwM0YtKnBTZx1ULEpFImRsa0VMP3VeNC9ZV0QcFgUrMg==";
    // After Enigmafy.apply and UTF-8 encoding, this supplies the key bytes for decrypting an
    // encrypted keystorepass.
    public static final String KEYPASS_USERNAME = "_HGCsv-JcyUq3m/:A3y_3Gco!vAFZB!7";

    // Both properties default to empty, so with neither set the method skips straight to the
    // bundled keystore.
    @Value("${security.server.jks.filepath:}")
    private String jksFilePath;

    @Value("${security.server.jks.keystorepass:}")
    private String jksKeyStorePass;

    @Bean
    public SSLContext createSslContext() throws IOException, EncryptionException {

        final SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
        boolean usingCustomCert = false;

        if(StringUtils.isNotBlank(jksFilePath)) {
            File file = new File(jksFilePath.trim());
            if(!file.exists()) {
                LOGGER.error("File not found for property security.server.jks.filepath={}", jksFilePath);
            } else {
                // A blank or whitespace-only password becomes "", which sends control to the
                // "Keystorepass not found" branch below.
                String keyStorePass = StringUtils.isNotBlank(jksKeyStorePass) ? jksKeyStorePass.trim() : "";

                if(StringUtils.isNotBlank(keyStorePass)) {
                    TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
                    // A password not in the encrypted format is still used exactly as given; only
                    // error and info messages are logged.
                    if(!decrypter.isEncryptedPassword(keyStorePass)) {
                        LOGGER.error("Keystorepass does not appear to be in the expected encrypted format.");
                        LOGGER.error("Please use command \"java -jar listenerservice.jar --encrypt-keystorepass\" to encrypt the keystorepass.");
                        LOGGER.info("Using custom keystore with unencrypted keystorepass.");
                    } else {
                        LOGGER.info("Using custom keystore with encrypted keystorepass.");
                        keyStorePass = decrypter.decrypt(keyStorePass, Enigmafy.apply(KEYPASS_USERNAME).getBytes("UTF-8"));
                    }

                    // Validate keystore single time sanity check
                    // we are doing it here to determine if using custom jks files
                    // this does not prevent some other ssl context error further down the road
                    boolean invalidJKS = false;
                    // A wrong password, corrupt file or unsupported keystore type throws here and
                    // is caught, so a bad keystore never reaches the configurator.
                    try (FileInputStream is = new FileInputStream(jksFilePath.trim())) {
                        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                        keystore.load(is, keyStorePass.toCharArray());
                    } catch (Exception e) {
                        LOGGER.error("Invalid JKS config error", e);
                        invalidJKS = true;
                    }

                    if(invalidJKS) {
                        LOGGER.error("Invalid JKS config found for properties security.server.jks.keystorepass and or security.server.jks.filepath");
                    } else {
                        sslContextConfigurator.setKeyStoreFile(jksFilePath.trim());
                        sslContextConfigurator.setKeyStorePass(keyStorePass);
                        usingCustomCert = true;
                    }
                } else {
                    LOGGER.error("Keystorepass not found for property security.server.jks.keystorepass");
                }
            }
        }

        // Reached when the path is blank, the file is missing, the password is blank or the trial
        // load failed.
        if(!usingCustomCert)
        {
            LOGGER.info("Using default keystore.");
            sslContextConfigurator.setKeyStoreBytes(Resources.asByteSource(Resources.getResource(KEYSTORE_FILENAME)).read());
            // For the bundled keystore only the key password is set, derived from the stored
            // constant by Enigmafy.undo; no keystore password is set.
            sslContextConfigurator.setKeyPass(Enigmafy.undo(MYSTERY));
        }

        sslContextConfigurator.setSecurityProtocol("TLSv1.2");

        // Builds the context from the settings gathered above; errors raised here are not caught
        // by the earlier trial load and propagate to the caller.
        return sslContextConfigurator.createSSLContext();
    }

}
