// Stand-in for the Evertec payment terminal's ECR socket: a TCP server on a local port. Each request
// read from a connection is answered with "ACK|<request>|END", sent in chunks of a few bytes with a
// short pause between them, as a terminal streams its reply; the connection stays open for the next
// request until the POS closes it. Run: java stubs/devices/EvertecEcrTerminal.java [port] [chunkBytes]
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EvertecEcrTerminal {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int chunk = args.length > 1 ? Integer.parseInt(args[1]) : 8;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("EvertecEcrTerminal listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, chunk)).start();
            }
        }
    }

    static void serve(Socket socket, int chunk) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[10240];
            int read;
            while ((read = in.read(buffer)) > 0) {
                String request = new String(buffer, 0, read, StandardCharsets.UTF_8);
                System.out.println("request: " + request);
                byte[] reply = ("ACK|" + request + "|END").getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < reply.length; i += chunk) {
                    out.write(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + chunk)));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }
}
