// Stand-in for the customer display (CDS) on a loopback port. The POS sends JSON lines; for each
// line the display sends back two JSON lines: {"status":"received","data":<the line>} at once and
// {"status":"displayed","data":<the line>} when shown (an empty line gives data null).
// Run: java stubs/devices/CustomerDisplay.java [port (9002)] [loopback address (127.0.0.1)]
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CustomerDisplay {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9002;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.out.println("CustomerDisplay listening on " + host + ":" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String data = line.trim().isEmpty() ? "null" : line.trim();
                System.out.println("shows: " + data);
                out.println("{\"status\":\"received\",\"data\":" + data + "}");
                Thread.sleep(100);
                out.println("{\"status\":\"displayed\",\"data\":" + data + "}");
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }
}
