// Stand-in for a network receipt printer on a loopback address: a raw TCP printer port (9100) that
// takes the bytes each connection sends and prints them as one line when the connection ends
// (printable characters as they are, other bytes as \xNN), plus what the StarIO SDK asks of a
// printer on the network:
// - status: the printer is always ready (online, cover closed, paper in). On the printer port the
//   SDK asks by sending a lone NUL byte and waiting; on the status port (printer port + 1) each
//   request gets the status. The answer is a 9-byte status frame (byte 2 bit 3 = offline, bit 5 =
//   cover open, byte 5 bit 3 = paper empty, byte 7 bits 1-3,5,6 = the count of ETB bytes the printer
//   has taken since the last ESC RS E 0, by which the SDK sees that its data went through) and a
//   2-byte length of extra data (none).
// - search: a "STR_BCAST ... RQ" datagram on UDP 22222 is answered with the same datagram marked
//   "RS" (the reply carries no further details of the printer).
// Run: java stubs/devices/NetworkPrinter.java [port (9100)] [loopback address (127.0.0.1)]
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkPrinter {
    private static final AtomicInteger etb = new AtomicInteger();
    private static final AtomicInteger jobs = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        InetAddress host = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        ServerSocket printer = new ServerSocket(port, 50, host);
        ServerSocket status = new ServerSocket(port + 1, 50, host);
        DatagramSocket search = new DatagramSocket(new InetSocketAddress(host, 22222));
        new Thread(() -> accept(status, false)).start();
        new Thread(() -> answerSearch(search)).start();
        System.out.println("NetworkPrinter listening on " + host.getHostAddress() + ":" + port);
        accept(printer, true);
    }

    private static void accept(ServerSocket server, boolean printerPort) {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, printerPort)).start();
            }
        } catch (Exception e) {
            System.out.println("port " + server.getLocalPort() + " closed: " + e);
        }
    }

    private static void serve(Socket socket, boolean printerPort) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        int last = 0; // the last four bytes taken
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (!printerPort) {
                    out.write(status());
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    last = (last << 8) | (buffer[i] & 0xff);
                    if (buffer[i] == 0x17) {
                        etb.incrementAndGet();
                    } else if (last == 0x1b1e4500) {
                        etb.set(0);
                    }
                }
                job.write(buffer, 0, n);
                // A NUL with nothing after it is the SDK waiting for the status.
                if (buffer[n - 1] == 0 && in.available() == 0) {
                    out.write(status());
                }
            }
        } catch (Exception e) {
            // the client went away; what came so far is the job
        }
        if (job.size() > 0) {
            System.out.println("job " + jobs.incrementAndGet() + ": " + job.size() + " bytes: " + text(job.toByteArray()));
        }
    }

    private static byte[] status() {
        int count = etb.get();
        byte counter = (byte) (((count & 0x07) << 1) | ((count & 0x18) << 2));
        return new byte[] {0x23, (byte) 0x86, 0, 0, 0, 0, 0, counter, 0, 0, 0};
    }

    private static void answerSearch(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                int mark = request.indexOf("RQ");
                if (request.startsWith("STR_BCAST") && mark > 0) {
                    buffer[mark + 1] = 'S';
                    socket.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                }
            }
        } catch (Exception e) {
            System.out.println("search port closed: " + e);
        }
    }

    private static String text(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (b >= 0x20 && b < 0x7f && b != '\\') {
                text.append((char) b);
            } else {
                text.append(String.format("\\x%02x", b & 0xff));
            }
        }
        return text.toString();
    }
}
