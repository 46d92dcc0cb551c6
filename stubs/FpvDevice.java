/*
 * Stand-in for the FPV receiver that the app's FpvSocket talks to, which can't be had here.
 * Run: java stubs/FpvDevice.java CHANNEL SIGNAL BATTERY
 *   CHANNEL  the channel index (0-31) it starts on
 *   SIGNAL   the channel index (0-31) of the transmitter, which a search finds
 *   BATTERY  the battery byte (0-255) it reports in every reply
 * It listens on UDP 127.0.0.1:52100 and answers each 7-byte frame
 * (0xAA, command, channel, version, battery, max channel, 0x55) with a 7-byte frame to its sender.
 * Every sender that sent a search (2) or a wait (4) during a search is waiting on it: once the
 * search has found SIGNAL, each waiting sender gets the 0x04 answer with that channel on its next
 * frame, whatever its command (except a new search, which starts over), once.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class FpvDevice {
    public static void main(String[] args) throws Exception {
        int channel = Integer.parseInt(args[0]);
        int signal = Integer.parseInt(args[1]);
        byte battery = (byte) Integer.parseInt(args[2]);
        int scan = 0;
        Set<SocketAddress> waiting = new HashSet<>();
        DatagramSocket socket = new DatagramSocket(52100, InetAddress.getByName("127.0.0.1"));
        byte[] buf = new byte[64];
        System.out.println("FpvDevice listening on 127.0.0.1:52100");
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            if (packet.getLength() != 7 || buf[0] != (byte) 0xAA || buf[6] != 0x55) {
                continue;
            }
            SocketAddress sender = packet.getSocketAddress();
            if (buf[1] == 2) { // a search starts over
                scan = 0;
                waiting.clear();
            }
            int reply;
            int replyChannel;
            if (scan == signal && (waiting.remove(sender) || buf[1] == 2 || buf[1] == 4)) {
                channel = signal;
                reply = 0x04;
                replyChannel = channel;
            } else switch (buf[1]) {
            case 1: // set channel
                channel = buf[2] & 0x1F;
                reply = 0x01;
                replyChannel = channel;
                break;
            case 2: // start search
            case 4: // waiting for search
                waiting.add(sender);
                reply = 0x02;
                replyChannel = scan;
                scan = (scan + 1) % 32;
                break;
            default: // poll
                reply = 0x00;
                replyChannel = channel;
                break;
            }
            byte[] out = { (byte) 0xAA, (byte) reply, (byte) replyChannel, 0x01, battery, 0x20, 0x55 };
            socket.send(new DatagramPacket(out, out.length, sender));
        }
    }
}
