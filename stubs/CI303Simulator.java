// Stand-in for the CI303 UHF RFID reader device, which this machine lacks. It answers the
// command frames of ../shared/ci303-protocol.md on 127.0.0.1:PORT, one connection at a time,
// until it is killed. Run: java stubs/CI303Simulator.java PORT [EPC...] (each EPC 24 hex digits).
import java.io.*;
import java.net.*;
import java.util.*;

public class CI303Simulator {

    static final byte ANTENNA = 1;
    // Each tag: the four banks of MemBank, 16 bytes each; the EPC sits in bank 1, bytes 4 to 15.
    static final List<byte[][]> tags = new ArrayList<>();
    // Each record: type 0, antenna, 12-byte EPC.
    static final List<byte[]> idBuffer = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            byte[][] banks = new byte[4][16];
            for (int j = 0; j < 12; j++) {
                banks[1][4 + j] = (byte) Integer.parseInt(args[i].substring(j * 2, j * 2 + 2), 16);
            }
            tags.add(banks);
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"))) {
            while (true) {
                try (Socket socket = server.accept()) {
                    // Command frame: 0x40, len, then len bytes (cmd, params, cc).
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] frame = new byte[2];
                        in.readFully(frame);
                        frame = Arrays.copyOf(frame, 2 + (frame[1] & 0xff));
                        in.readFully(frame, 2, frame.length - 2);
                        socket.getOutputStream().write(answer(frame));
                    }
                } catch (EOFException | SocketException e) {
                    // The host hung up: wait for the next connection.
                }
            }
        }
    }

    static byte[] answer(byte[] frame) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        try {
            switch ((sum(frame) & 0xff) != 0 ? -1 : frame[2]) {
                case 0x01:
                    body.write(1);
                    body.write(5);
                    break;
                case 0x02:
                    return reply(ANTENNA, (byte) 0);
                case 0x10:
                    idBuffer.clear();
                    break;
                case 0x11:
                    for (byte[][] tag : tags) {
                        byte[] record = new byte[14];
                        record[1] = ANTENNA;
                        System.arraycopy(tag[1], 4, record, 2, 12);
                        if (idBuffer.stream().noneMatch(r -> Arrays.equals(r, record))) {
                            idBuffer.add(record);
                        }
                    }
                    body.write(idBuffer.size());
                    break;
                case 0x12:
                    int count = Math.min(Math.min(8, idBuffer.size()), frame[3] == 0 ? 8 : frame[3] & 0xff);
                    body.write(count);
                    for (byte[] record : idBuffer.subList(0, count)) {
                        body.write(record, 0, 14);
                    }
                    idBuffer.subList(0, count).clear();
                    break;
                case 0x20: {
                    // bank, word address, words; out-of-range indexes throw and give an error reply.
                    byte[] data = new byte[(frame[5] & 0xff) * 2];
                    System.arraycopy(tags.get(0)[frame[3]], (frame[4] & 0xff) * 2, data, 0, data.length);
                    body.write(frame[5]);
                    body.write(data, 0, data.length);
                    break;
                }
                case 0x21:
                    System.arraycopy(frame, 5, tags.get(0)[frame[3]], (frame[4] & 0xff) * 2, 2);
                    break;
                default:
                    return reply((byte) 1);
            }
        } catch (IndexOutOfBoundsException e) {
            return reply((byte) 1);
        }
        return reply(body.toByteArray());
    }

    // Reply frame: 0xF0, antenna, len, body (status, data), cc. cc makes the frame sum to 0.
    static byte[] reply(byte... body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) 0xF0;
        frame[1] = ANTENNA;
        frame[2] = (byte) (body.length + 1);
        System.arraycopy(body, 0, frame, 3, body.length);
        frame[frame.length - 1] = (byte) -sum(frame);
        return frame;
    }

    static int sum(byte[] frame) {
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        return sum;
    }
}
