// Stand-in for a network receipt printer (raw TCP printing, port 9100): a TCP server on a local port
// that takes every connection, reads the bytes sent until the sender closes, and prints them as the
// paper would show them, with control bytes (ESC/POS commands) written as <1B> etc. A status check
// that only connects and closes shows as an empty job.
// Run: java stubs/devices/NetworkPrinter.java [port]   (default 9100)
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("NetworkPrinter listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    byte[] job = in.readAllBytes();
                    StringBuilder paper = new StringBuilder();
                    for (byte b : job) {
                        int c = b & 0xFF;
                        if (c == '\n' || (c >= 0x20 && c < 0x7F)) {
                            paper.append((char) c);
                        } else {
                            paper.append(String.format("<%02X>", c));
                        }
                    }
                    System.out.println("job from " + client.getInetAddress().getHostAddress() + " (" + job.length + " bytes)"
                            + (job.length == 0 ? "" : ":\n" + paper));
                } catch (Exception e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }
    }
}
