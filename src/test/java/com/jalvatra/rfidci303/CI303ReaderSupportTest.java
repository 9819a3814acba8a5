/*
 * Checks CI303ReaderSupport against ReplayAdapter, which feeds canned reply frames from one byte
 * stream and records every command byte written. Each support call consumes its replies in order,
 * so a test queues exactly the replies its calls will read; when they run out, readResponse
 * returns null. Assertions cover both the decoded result and the exact command frames sent. The
 * cases cover connection fallback, firmware, antenna, EPC and multi-tag decoding, error status,
 * word-by-word EPC writing and frame layout.
 */
package com.jalvatra.rfidci303;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.Test;

public class CI303ReaderSupportTest {

    private static final String EPC = "E20000000000000000000001";
    private static final String EPC2 = "300833B2DDD9014000000000";

    /**
     * connect does nothing and disconnect only counts calls, so tests can tell when support code
     * gave up on an adapter.
     */
    static class ReplayAdapter implements CI303Reader.ConnectionAdapter {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final InputStream replies;
        int disconnects;

        ReplayAdapter(String... frames) {
            // All frames join into one stream, so readResponse must split them by their length
            // bytes.
            replies = new ByteArrayInputStream(CI303Reader.hexStringToBytes(String.join("", frames)));
        }

        public void connect() throws IOException {
        }

        public void disconnect() {
            disconnects++;
        }

        public InputStream getInputStream() {
            return replies;
        }

        public OutputStream getOutputStream() {
            return written;
        }
    }

    // Reply frame F0, antenna 1, len, body (status, data), cc; the reader does not check cc.
    private static String reply(String body) {
        // Example: reply("000105") has a 3-byte body, so the length is 4 and the frame is F0 01 04
        // 00 01 05 00; the added 1 counts the checksum byte.
        return String.format("F001%02X%s00", body.length() / 2 + 1, body);
    }

    private static CI303Reader connected(ReplayAdapter adapter) throws IOException {
        CI303Reader reader = new CI303Reader(adapter);
        reader.connect();
        return reader;
    }

    @Test
    public void connectReturnsTheFirstReaderThatAnswers() {
        // The three adapters are tried in order: one throws on connect, one has no reply and must
        // be disconnected, the third answers.
        ReplayAdapter refusing = new ReplayAdapter() {
            @Override
            public void connect() throws IOException {
                throw new IOException("refused");
            }
        };
        ReplayAdapter silent = new ReplayAdapter();
        ReplayAdapter answering = new ReplayAdapter(reply("000105"));

        CI303Reader reader = CI303ReaderSupport.connect(refusing, silent, answering);

        assertNotNull(reader);
        assertEquals(1, silent.disconnects);
        // With no adapter answering, connect gives null.
        assertNull(CI303ReaderSupport.connect(refusing, new ReplayAdapter()));
    }

    @Test
    public void firmwareVersion() throws IOException {
        ReplayAdapter adapter = new ReplayAdapter(reply("000105"));
        // Body 00 01 05 is status 0 then 1 and 5, shown as "01.05".
        assertEquals("01.05", CI303ReaderSupport.getFirmwareVersion(connected(adapter)));
    }

    @Test
    public void antenna() throws IOException {
        // The reply carries 1 both in the frame's antenna byte and in the first body byte, so this
        // test does not tell which one getAntenna decodes.
        assertEquals(Byte.valueOf((byte) 1), CI303ReaderSupport.getAntenna(connected(new ReplayAdapter(reply("0100")))));
    }

    @Test
    public void readEpc() throws IOException {
        // Body is status 00, then 06, then the 12-byte EPC, matching a six-word read.
        Tag tag = CI303ReaderSupport.gen2ReadEPC(connected(new ReplayAdapter(reply("0006" + EPC))));
        assertNotNull(tag);
        assertEquals(EPC, tag.getHexStringEpc());
    }

    @Test
    public void writeEpcWritesEachWordInOrder() throws IOException {
        String ok = reply("00");
        // One OK reply for each 16-bit word of the 12-byte EPC.
        ReplayAdapter adapter = new ReplayAdapter(ok, ok, ok, ok, ok, ok);
        assertTrue(CI303ReaderSupport.gen2WriteEPC(connected(adapter), EPC2));

        byte[] written = adapter.written.toByteArray();
        byte[] epc = CI303Reader.hexStringToBytes(EPC2);
        // Each block-write frame is 8 bytes: 40, length, 21, bank, address, two data bytes,
        // checksum.
        assertEquals(6 * 8, written.length);
        for (int i = 0; i < 6; i++) {
            // Offset 4 is the word address, so words go to addresses 2 to 7 in order, with the
            // high byte of each EPC word first.
            assertEquals(2 + i, written[i * 8 + 4]);
            assertEquals(epc[i * 2], written[i * 8 + 5]);
            assertEquals(epc[i * 2 + 1], written[i * 8 + 6]);
        }
    }

    @Test
    public void multiTagIdentifyDecodesEveryRecord() throws IOException {
        // The bodies match the simulator's answers to clear, identify (two tags in the buffer) and
        // fetch-and-delete, whose records are a 00 byte, antenna 01 and a 12-byte EPC.
        ReplayAdapter adapter = new ReplayAdapter(reply("00"), reply("0002"), reply("0002" + "0001" + EPC + "0001" + EPC2));
        Tag[] tags = CI303ReaderSupport.gen2MultiTagIdentify(connected(adapter), 1000);

        assertEquals(2, tags.length);
        assertEquals(EPC, tags[0].getHexStringEpc());
        assertEquals(EPC2, tags[1].getHexStringEpc());
        assertEquals(1, tags[1].getAnt());
    }

    @Test(expected = IOException.class)
    public void readerNotConnectedThrows() throws IOException {
        // A reply is queued but connect was never called, so the IOException comes from the
        // unconnected state, not from the stream.
        CI303ReaderSupport.getAntenna(new CI303Reader(new ReplayAdapter(reply("0100"))));
    }

    @Test
    public void errorReplyGivesNoResult() throws IOException {
        // Each call consumes exactly one error reply, so no leftover reply leaks into the next
        // call.
        CI303Reader reader = connected(new ReplayAdapter(reply("01"), reply("01"), reply("01")));
        assertNull(CI303ReaderSupport.getFirmwareVersion(reader));
        assertNull(CI303ReaderSupport.getAntenna(reader));
        assertNull(CI303ReaderSupport.gen2ReadEPC(reader));
    }

    @Test
    public void writeEpcStopsAtTheFirstFailingWord() throws IOException {
        ReplayAdapter adapter = new ReplayAdapter(reply("00"), reply("01"), reply("00"));
        assertFalse(CI303ReaderSupport.gen2WriteEPC(connected(adapter), EPC));
        // The second word fails, so only two frames are sent and the third reply stays unread.
        assertEquals(2 * 8, adapter.written.size());
    }

    @Test
    public void commandFrameHasLengthAndChecksum() throws IOException {
        ReplayAdapter adapter = new ReplayAdapter();
        connected(adapter).gen2ReadBlock(MemBank.EPC, 2, 6);
        // The bank byte shows MemBank.EPC sends 0x01; the bytes before the checksum sum to 0x6E,
        // giving 0x92.
        assertArrayEquals(new byte[] {0x40, 0x05, 0x20, 0x01, 0x02, 0x06, (byte) 0x92}, adapter.written.toByteArray());
    }
}
