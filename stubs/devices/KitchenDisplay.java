// Stand-in for a kitchen display (KDS) on a loopback port. It reads the POS's frames
// (STX, 0x16, 0, 0, payload length high, low, UTF-8 payload, ETX), prints each payload and answers
// "completed" for a whole frame, "error" for one whose marks or length do not match.
// Run: java stubs/devices/KitchenDisplay.java [port (9200)] [loopback address (127.0.0.1)]
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class KitchenDisplay {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.out.println("KitchenDisplay listening on " + host + ":" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
            while (true) {
                byte[] head = new byte[6];
                in.readFully(head);
                int length = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
                byte[] payload = new byte[length];
                in.readFully(payload);
                int end = in.read();
                boolean whole = head[0] == 2 && head[1] == 0x16 && end == 3;
                System.out.println((whole ? "order: " : "bad frame: ") + new String(payload, StandardCharsets.UTF_8));
                out.write((whole ? "completed" : "error").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (EOFException e) {
            // the POS closed the connection
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }
}
