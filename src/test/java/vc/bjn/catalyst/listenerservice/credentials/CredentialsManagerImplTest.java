package vc.bjn.catalyst.listenerservice.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standins.CloudApiStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.ListenerService;

class CredentialsManagerImplTest {

    @TempDir
    Path dir;
    private HttpServer api;

    @AfterEach
    void stop() {
        api.stop(0);
        for (String name : new String[] {"api.uri", "listenerServiceId", "amqp.username", "amqp.password", "filename.credentials"}) {
            System.clearProperty(name);
        }
    }

    @Test
    void fetchesTokensKeepsThemEncryptedAndReloadsThemWithoutFetching() throws Exception {
        api = CloudApiStandIn.start(0, "acme", "pw", 3600);
        String encryptedPassword = new AesSecretKeyPasswordEncrypter().encrypt("pw", "acme".getBytes(StandardCharsets.UTF_8));
        String token;
        try (AnnotationConfigApplicationContext context = start(encryptedPassword)) {
            CredentialsManager manager = context.getBean(CredentialsManager.class);
            assertTrue(manager.hasJwt());
            token = manager.getJwt().getToken();
            assertEquals("listener_service;ls-1", manager.getMessagingUsername());
            assertEquals(token, manager.getMessagingPassword());
            assertNull(manager.getApiUsername());
            assertNull(manager.getApiPassword());
        }
        String file = Files.readString(credentialsFile());
        assertTrue(file.contains("accessToken"));
        assertFalse(file.contains(token));

        try (AnnotationConfigApplicationContext context = start(encryptedPassword)) {
            assertEquals(token, context.getBean(CredentialsManager.class).getJwt().getToken());
        }
    }

    @Test
    void refreshesATokenThatExpiresWithinAMinuteAndRewritesTheFile() throws Exception {
        api = CloudApiStandIn.start(0, "acme", "pw", 30);
        try (AnnotationConfigApplicationContext context = start("pw")) {
            CredentialsManager manager = context.getBean(CredentialsManager.class);
            String file = Files.readString(credentialsFile());
            String token = manager.getJwt().getToken();
            assertNotEquals(file, Files.readString(credentialsFile()));
            assertNotEquals(token, manager.getJwt().getToken());
        }
    }

    @Test
    void failedFetchHandsOutTheEnterpriseCredentials() throws Exception {
        api = CloudApiStandIn.start(0, "acme", "pw", 3600);
        try (AnnotationConfigApplicationContext context = start("wrong")) {
            CredentialsManager manager = context.getBean(CredentialsManager.class);
            assertFalse(manager.hasJwt());
            assertNull(manager.getJwt());
            assertEquals("acme", manager.getMessagingUsername());
            assertEquals("wrong", manager.getMessagingPassword());
            assertEquals("acme", manager.getApiUsername());
            assertEquals("wrong", manager.getApiPassword());
        }
        assertFalse(Files.exists(credentialsFile()));
    }

    private Path credentialsFile() {
        return dir.resolve("daemoncore.json");
    }

    private AnnotationConfigApplicationContext start(final String password) {
        System.setProperty("api.uri", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/");
        System.setProperty("listenerServiceId", "ls-1");
        System.setProperty("amqp.username", "acme");
        System.setProperty("amqp.password", password);
        System.setProperty("filename.credentials", credentialsFile().toString());
        return ListenerService.createContext();
    }
}
