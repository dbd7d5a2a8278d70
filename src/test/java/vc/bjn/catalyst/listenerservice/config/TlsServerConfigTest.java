package vc.bjn.catalyst.listenerservice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerService;

class TlsServerConfigTest {

    private static final String BUNDLED = "CN=listenerservice placeholder";
    private static final String CUSTOM = "CN=custom";

    @TempDir
    static Path dir;
    static String keystore;

    @BeforeAll
    static void makeKeystore() throws Exception {
        keystore = dir.resolve("custom.p12").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "custom",
                "-keyalg", "RSA", "-dname", CUSTOM, "-keystore", keystore, "-storepass", "custom-pass", "-keypass", "custom-pass")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("security.server.jks.filepath");
        System.clearProperty("security.server.jks.keystorepass");
    }

    @Test
    void customKeystoreWithPlainPass() throws Exception {
        assertEquals(CUSTOM, servedCertificate(keystore, "custom-pass"));
    }

    @Test
    void customKeystoreWithPassEncryptedByTheStart() throws Exception {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("custom-pass\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            ListenerService.main(new String[] {"--encrypt-keystorepass"});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        assertEquals(CUSTOM, servedCertificate(keystore, printed.toString(StandardCharsets.UTF_8).trim()));
    }

    @Test
    void wrongPassFallsBackToBundledKeystore() throws Exception {
        assertEquals(BUNDLED, servedCertificate(keystore, "wrong-pass"));
    }

    @Test
    void missingFileFallsBackToBundledKeystore() throws Exception {
        assertEquals(BUNDLED, servedCertificate(dir.resolve("missing.p12").toString(), "custom-pass"));
    }

    /** Starts the service's context and returns the subject of the certificate its SSLContext serves. */
    private static String servedCertificate(final String filepath, final String pass) throws Exception {
        System.setProperty("security.server.jks.filepath", filepath);
        System.setProperty("security.server.jks.keystorepass", pass);
        try (AnnotationConfigApplicationContext context = ListenerService.createContext();
                SSLServerSocket server = (SSLServerSocket) context.getBean(SSLContext.class).getServerSocketFactory()
                        .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            SSLContext client = SSLContext.getInstance("TLSv1.2");
            client.init(null, new TrustManager[] {new TrustAnyServer()}, null);
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(server.getInetAddress(), server.getLocalPort())) {
                socket.startHandshake();
                accepted.join();
                return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            }
        }
    }

    private static final class TrustAnyServer implements X509TrustManager {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
