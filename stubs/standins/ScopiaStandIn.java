// Stand-in for a Radvision Scopia XT's TCP control protocol (a device, which cannot be had here).
// It serves one client at a time on 127.0.0.1: requests are "AT", a family and a sub-type letter
// and data, ending in CR; it answers with the two letters and data, or with the error reply
// "ER" + the request's two letters + an error code. The init message must come first. It keeps the
// call (protocol, status, number), the microphone mute and the management address it was sent.
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class ScopiaStandIn {

    public ServerSocket server;
    /** "1" SIP or "5" H.323: the protocol of the last call. */
    public volatile String protocol = "1";
    /** "02" idle, "05" in a call. */
    public volatile String callStatus = "02";
    public volatile String number = "";
    public volatile boolean muted;
    public volatile String managementAddress = "000.000.000.000";
    /** How many calls were made. */
    public volatile int calls;

    /** Usage: ScopiaStandIn PORT */
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static ScopiaStandIn start(final int port) throws IOException {
        ScopiaStandIn standIn = new ScopiaStandIn();
        standIn.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Listening on 127.0.0.1:" + standIn.server.getLocalPort());
        Thread thread = new Thread(standIn::serve, "scopia-stand-in");
        thread.start();
        return standIn;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                if (server.isClosed()) {
                    break; // accepted while the stand-in was being stopped: a stopped device answers nothing
                }
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                boolean initialized = false;
                for (String request = readLine(in); request != null; request = readLine(in)) {
                    String reply = request.length() >= 4 && request.startsWith("AT") ? answer(request.substring(2, 4), request.substring(4), initialized)
                            : "ER??99";
                    initialized |= "IP".equals(reply);
                    out.write((reply + "\r").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException e) {
                // The client went away, or the stand-in was stopped.
            }
        }
    }

    private synchronized String answer(final String type, final String data, final boolean initialized) {
        if (!initialized && !"IP".equals(type)) {
            return "ER" + type + "01";
        }
        switch (type) {
        case "IP":
        case "IE":
            return type;
        case "CS":
            return type + protocol + callStatus + number;
        case "CM":
            if (!"02".equals(callStatus)) {
                return "ER" + type + "03";
            }
            protocol = data.substring(2, 3).equals("1") ? "5" : "1";
            number = data.substring(3);
            callStatus = "05";
            calls++;
            return type + data.substring(0, 1);
        case "CD":
            if ("02".equals(callStatus)) {
                return "ER" + type + "02";
            }
            callStatus = "02";
            number = "";
            return type;
        case "KQ":
            return type + (muted ? "1" : "0");
        case "KM":
            muted = "1".equals(data);
            return type + data;
        case "RM":
            managementAddress = data.substring(2, 17);
            return type;
        default:
            return "ER" + type + "99";
        }
    }

    private static String readLine(final InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next = in.read(); next != '\r'; next = in.read()) {
            if (next < 0) {
                return null;
            }
            line.write(next);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
