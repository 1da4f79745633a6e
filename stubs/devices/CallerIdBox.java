// Stand-in for the network caller-id box that CyvivelCallerID listens to: sends one UDP datagram
// a period to a local port, cycling through the calls given (each as a START record, then an END
// record with the call's length), in the fixed-width text the app parses:
// "$LL D S DDDD G A1 MM/dd hh:mm AM <number padded to 15><name>".
// Run: java stubs/devices/CallerIdBox.java [port] [periodMs] ["number name"]...
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallerIdBox {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3520;
        long period = args.length > 1 ? Long.parseLong(args[1]) : 1000;
        List<String> calls = new ArrayList<>(args.length > 2 ? Arrays.asList(args).subList(2, args.length)
                : Arrays.asList("555-123-4567 John Smith", "555-987-6543 Ann Lee"));
        InetAddress host = InetAddress.getLoopbackAddress();
        SimpleDateFormat time = new SimpleDateFormat("MM/dd hh:mm a", Locale.US);
        try (DatagramSocket socket = new DatagramSocket()) {
            send(socket, host, port, "^^IdX");
            for (int i = 0; ; i++) {
                String call = calls.get(i / 2 % calls.size());
                int space = call.indexOf(' ');
                String number = space < 0 ? call : call.substring(0, space);
                String name = space < 0 ? "" : call.substring(space + 1);
                boolean start = i % 2 == 0;
                int line = i / 2 % calls.size() + 1;
                int seconds = start ? 0 : (int) (period / 1000);
                send(socket, host, port, String.format(Locale.US, "$%02d I %s %04d G A1 %s %-15s%s",
                        line, start ? "S" : "E", seconds, time.format(new Date()), number, name));
                Thread.sleep(period);
            }
        }
    }

    private static void send(DatagramSocket socket, InetAddress host, int port, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, host, port));
        System.out.println("sent to " + host.getHostAddress() + ":" + port + ": " + text);
    }
}
