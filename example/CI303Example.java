// Example caller of the library. Run after `mvn -B package`:
// java -cp target/classes example/CI303Example.java HOST:PORT... [NEW_EPC]
import com.jalvatra.rfidci303.*;
import java.io.*;
import java.net.*;
import java.util.*;

public class CI303Example {

    /**
     * Extending Socket supplies getInputStream and getOutputStream for the adapter interface, so
     * only connect and disconnect are written here.
     */
    static class SocketAdapter extends Socket implements CI303Reader.ConnectionAdapter {
        private final String[] hostAndPort;

        SocketAdapter(String hostAndPort) {
            // Index 0 is the host and index 1 the port; an argument such as "host:" splits to one
            // element, so connect fails on the missing index.
            this.hostAndPort = hostAndPort.split(":");
        }

        public void connect() throws IOException {
            // The same 3000 ms bounds the connect and, after setSoTimeout, every later read, which
            // then throws SocketTimeoutException instead of waiting forever.
            connect(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])), 3000);
            setSoTimeout(3000);
        }

        public void disconnect() {
            try {
                // Close errors are dropped because the interface's disconnect declares no
                // exception.
                close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        List<CI303Reader.ConnectionAdapter> adapters = new ArrayList<>();
        String newEpc = null;
        for (String arg : args) {
            // Arguments with a colon are reader addresses; any other argument is the EPC to write,
            // and a later one replaces an earlier one.
            if (arg.contains(":")) {
                adapters.add(new SocketAdapter(arg));
            } else {
                newEpc = arg;
            }
        }
        CI303Reader reader = CI303ReaderSupport.connect(adapters.toArray(new CI303Reader.ConnectionAdapter[0]));
        // Null means no adapter gave a reply, as the support tests show.
        if (reader == null) {
            System.out.println("No reader answered");
            return;
        }
        System.out.println("Firmware: " + CI303ReaderSupport.getFirmwareVersion(reader));
        System.out.println("Antenna: " + CI303ReaderSupport.getAntenna(reader));
        for (Tag tag : CI303ReaderSupport.gen2MultiTagIdentify(reader, 1000)) {
            System.out.println("Identified: " + tag);
        }
        if (newEpc != null) {
            System.out.println("Write " + newEpc + ": " + CI303ReaderSupport.gen2WriteEPC(reader, newEpc));
        }
        Tag tag = CI303ReaderSupport.gen2ReadEPC(reader);
        System.out.println(tag == null ? "No tag read" : "Read: " + tag);
        reader.disconnect();
    }
}
