package vc.bjn.catalyst.listenerservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.Enigmafy;
import vc.bjn.catalyst.listenerservice.config.ListenerServiceConfig;
import vc.bjn.catalyst.listenerservice.config.TlsServerConfig;

/**
 * The start. With no argument the service runs until it is stopped; with --encrypt-keystorepass it
 * prints the keystore pass read from standard input in the encrypted form that
 * security.server.jks.keystorepass takes.
 */
public final class ListenerService {

    private ListenerService() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 1 && "--encrypt-keystorepass".equals(args[0])) {
            String keyStorePass = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
            System.out.println(new AesSecretKeyPasswordEncrypter().encrypt(keyStorePass.trim(),
                    Enigmafy.apply(TlsServerConfig.KEYPASS_USERNAME).getBytes(StandardCharsets.UTF_8)));
            return;
        }

        AnnotationConfigApplicationContext context = createContext();
        context.registerShutdownHook();
        Thread.currentThread().join();
    }

    /**
     * The Spring context of the service, in the default profile.
     */
    public static AnnotationConfigApplicationContext createContext() {
        return new AnnotationConfigApplicationContext(ListenerServiceConfig.class);
    }
}
