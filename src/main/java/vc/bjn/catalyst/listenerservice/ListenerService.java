/*
 * Chooses a mode by argument count. A single argument must be the encrypt flag. No arguments
 * builds the Spring context and blocks. Two or more build the context, run one command through
 * runCommand, close the context and exit with that command's status. runCommand reads the endpoint
 * and meeting files with the context's ObjectMapper and picks the dispatcher by control protocol.
 */
package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.Enigmafy;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.ListenerServiceConfig;
import vc.bjn.catalyst.listenerservice.config.TlsServerConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision.RadvisionTcpScopiaXtDispatcher;

/**
 * The start. With no argument the service runs until it is stopped; with --encrypt-keystorepass it
 * prints the keystore pass read from standard input in the encrypted form that
 * security.server.jks.keystorepass takes; with a command and an endpoint file it runs that one
 * operation on the endpoint and exits.
 */
public final class ListenerService {

    /**
     * Printed on standard error with status 2 for a lone unknown argument or an unknown command.
     */
    private static final String USAGE = "Usage: java -jar listenerservice.jar [--encrypt-keystorepass | COMMAND ENDPOINT.json [ARGUMENT]]\n"
            + "Commands: dial ADDRESS, join MEETING.json, hangup, state, mute, unmute, push-meetings MEETINGS.json [force], "
            + "push-pairing-code CODE, signaling-protocol";

    private ListenerService() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 1 && "--encrypt-keystorepass".equals(args[0])) {
            // Reads only the first line of input; trim then drops surrounding spaces and a
            // carriage return.
            String keyStorePass = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
            // The key material is Enigmafy applied to TlsServerConfig.KEYPASS_USERNAME, so the
            // printed value decrypts only with that same material.
            System.out.println(new AesSecretKeyPasswordEncrypter().encrypt(keyStorePass.trim(),
                    Enigmafy.apply(TlsServerConfig.KEYPASS_USERNAME).getBytes(StandardCharsets.UTF_8)));
            return;
        }
        // Any other single argument is a command without an endpoint file, so usage is printed
        // with exit status 2.
        if (args.length == 1) {
            System.err.println(USAGE);
            System.exit(2);
        }

        AnnotationConfigApplicationContext context = createContext();
        if (args.length == 0) {
            // The hook closes the context when the JVM shuts down. join on the current thread
            // blocks it for good, so the service runs until the process is stopped.
            context.registerShutdownHook();
            Thread.currentThread().join();
        }
        int status;
        try {
            status = runCommand(context, args);
        } finally {
            context.close();
        }
        // Exits only after the context is closed: status 0 for success, 1 for a failed command, 2
        // for bad usage.
        System.exit(status);
    }

    /**
     * The Spring context of the service, in the default profile.
     */
    public static AnnotationConfigApplicationContext createContext() {
        return new AnnotationConfigApplicationContext(ListenerServiceConfig.class);
    }

    /**
     * Runs one command on the endpoint that args[1] describes, through the dispatcher of its
     * control protocol, and returns the exit status.
     */
    public static int runCommand(final AnnotationConfigApplicationContext context, final String... args) throws Exception {
        // Uses the context's mapper bean, so Joda times in meeting files are read as milliseconds.
        ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
        Endpoint endpoint = objectMapper.readValue(new File(args[1]), Endpoint.class);
        // Takes the first dispatcher bean whose control protocol equals the endpoint's; if two
        // share a protocol, bean order decides.
        AbstractDispatcher dispatcher = context.getBeansOfType(AbstractDispatcher.class).values().stream()
                .filter(candidate -> candidate.getControlProtocol() == endpoint.getControlProtocol())
                .findFirst()
                .orElse(null);
        if (dispatcher == null) {
            System.err.println("No dispatcher for control protocol " + endpoint.getControlProtocol());
            return 1;
        }
        Environment settings = context.getEnvironment();
        String bridgeAddress = settings.getProperty("dispatcher.bridge_address");
        DialStyle dialStyle = new DialStyle();
        dialStyle.setPasscodeSeparator(settings.getProperty("dispatcher.dial_style.passcode_separator"));
        // The optional third argument is an address, a meeting file, a meetings file or a pairing
        // code, depending on the command; null when absent.
        String argument = args.length > 2 ? args[2] : null;

        try {
            switch (args[0]) {
            case "dial":
                dispatcher.dial(endpoint, argument);
                break;
            case "join":
                // join needs a meeting file; with no third argument, new File(null) throws
                // NullPointerException.
                dispatcher.dialAndJoin(endpoint, bridgeAddress, objectMapper.readValue(new File(argument), Meeting.class), dialStyle);
                break;
            case "hangup":
                dispatcher.hangUp(endpoint);
                break;
            case "state":
                System.out.println(objectMapper.writeValueAsString(dispatcher.getCallState(endpoint)));
                break;
            case "mute":
            case "unmute":
                // One branch serves both commands: true for mute, false for unmute.
                dispatcher.setMicrophoneMuted(endpoint, "mute".equals(args[0]));
                break;
            case "push-meetings":
                List<Meeting> meetings = objectMapper.readValue(new File(argument), new TypeReference<List<Meeting>>() { });
                // A fourth argument of exactly "force" sets the last flag. For example,
                // push-meetings e.json m.json force passes true, and any other fourth argument
                // passes false. The dispatcher's result is printed.
                System.out.println(dispatcher.pushMeetings(endpoint, dialStyle, meetings, args.length > 3 && "force".equals(args[3])));
                break;
            case "push-pairing-code":
                dispatcher.pushPairingCode(endpoint, argument);
                break;
            case "signaling-protocol":
                // Only one dispatcher type can report the protocol; any other throws here and ends
                // with status 1 through the catch below.
                if (!(dispatcher instanceof RadvisionTcpScopiaXtDispatcher)) {
                    throw new UnsupportedOperationException(endpoint.getControlProtocol() + " endpoints do not report their signaling protocol");
                }
                System.out.println(((RadvisionTcpScopiaXtDispatcher) dispatcher).fetchSignalingProtocol(endpoint));
                break;
            default:
                System.err.println(USAGE);
                return 2;
            }
        } catch (ExternalSystemException | WebApplicationException | UnsupportedOperationException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        return 0;
    }
}
