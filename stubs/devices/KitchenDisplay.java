// Stand-in for the kitchen display that socketTransmiter sends orders to: a TCP server on a local
// port that reads each framed message (0x02 0x16 0x00 0x00, length high and low, UTF-8 commands,
// 0x03) and prints what it received. Run: java stubs/devices/KitchenDisplay.java [port]
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class KitchenDisplay {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("KitchenDisplay listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    while (true) {
                        int stx;
                        try {
                            stx = in.readUnsignedByte();
                        } catch (EOFException end) {
                            break;
                        }
                        int type = in.readUnsignedByte();
                        in.readUnsignedShort();
                        int length = in.readUnsignedShort();
                        byte[] cmds = new byte[length];
                        in.readFully(cmds);
                        int etx = in.readUnsignedByte();
                        boolean framed = stx == 0x02 && type == 0x16 && etx == 0x03;
                        System.out.println((framed ? "order" : "bad frame") + " from " + client.getInetAddress().getHostAddress()
                                + " (" + length + " bytes): " + new String(cmds, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }
    }
}
