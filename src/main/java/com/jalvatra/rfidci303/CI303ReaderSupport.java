/*
 * Drives a connected CI303Reader through request/reply exchanges: each helper checks the
 * connection, sends one command, reads its reply with readResponse and decodes fixed byte offsets.
 * A missing or too-short reply yields null, false or an empty array rather than an exception. Tag
 * identification clears the ID buffer, repeats identification until a positive count or the
 * timeout, then fetches and unpacks that many records into Tag objects.
 */
package com.jalvatra.rfidci303;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CI303ReaderSupport {

    private static final Logger logger = Logger.getLogger("CI303ReaderSupport");

    /**
     * @return 返回连接成功的阅读器
     */
    @Nullable
    public static CI303Reader connect(CI303Reader.ConnectionAdapter... connectionAdapters) {
        // Adapters are tried in order, and the first reader that answers with a non-blank firmware
        // version is kept; an empty array, or no adapter answering, returns null.
        for (CI303Reader.ConnectionAdapter adapter : connectionAdapters) {
            CI303Reader ci303Reader = new CI303Reader(adapter);
            try {
                ci303Reader.connect();
                // A connection alone is not trusted; the version query doubles as a probe that a
                // reader is really responding.
                String version = CI303ReaderSupport.getFirmwareVersion(ci303Reader);
                if (version != null && version.trim().length() > 0) {
                    return ci303Reader;
                }
                ci303Reader.disconnect();
            } catch (Exception e) {
                logger.warning("Exception: " + e);
                ci303Reader.disconnect();
            }
        }
        return null;
    }

    /**
     * 获取固件版本
     *
     * @param reader 阅读器，必须已经连接
     * @return 固件版本
     */
    @Nullable
    public static String getFirmwareVersion(@NotNull CI303Reader reader) throws IOException {
        checkReaderHasConnected(reader);

        // The command is followed at once by readResponse so the reply read belongs to this
        // command.
        reader.getFirmwareVersion();
        byte[] response = reader.readResponse();

        if (response == null || response.length < 6) {
            return null;
        }

        // Bytes print as signed decimals, padded to two characters, e.g. 3 and 12 give "03.12",
        // while -1 stays "-1".
        String mainVersion = String.valueOf(response[4]);
        String subVersion = String.valueOf(response[5]);

        if (mainVersion.length() == 1) {
            mainVersion = "0" + mainVersion;
        }
        if (subVersion.length() == 1) {
            subVersion = "0" + subVersion;
        }

        return mainVersion + "." + subVersion;
    }

    /**
     * 获取阅读器的天线编号
     *
     * @param reader 阅读器，必须已经连接
     * @return 天线编号
     */
    @Nullable
    public static Byte getAntenna(@NotNull CI303Reader reader) throws IOException {
        checkReaderHasConnected(reader);

        reader.getAntenna();
        byte[] response = reader.readResponse();

        if(response != null && response.length == 6) {
            return response[3];
        }

        return null;
    }

    /**
     * 读取指定标签的EPC
     *
     * @param reader 阅读器，必须已经连接
     * @return 读取出来的EPC，如果没有读到则返回null
     */
    @Nullable
    public static Tag gen2ReadEPC(@NotNull CI303Reader reader) throws IOException {
        checkReaderHasConnected(reader);

        // Six words are read starting at word address 0x02 of the EPC bank.
        reader.gen2ReadBlock(MemBank.EPC, 0x02, 6);
        byte[] response = reader.readResponse();

        if (response == null || response.length < 4) {
            return null;
        }

        byte ant = response[1];
        byte len = response[2];

        // The EPC spans len - 3 bytes from offset 5, e.g. len 15 copies 12 bytes; the type is
        // fixed at 0.
        if (len > 3) {
            byte[] epc = new byte[len - 3];
            System.arraycopy(response, 5, epc, 0, epc.length);
            return new Tag((byte) 0, ant, epc);
        }

        return null;
    }

    /**
     * 向标签写入EPC
     */
    public static boolean gen2WriteEPC(@NotNull CI303Reader reader, @NotNull String epc) throws IOException {
        checkReaderHasConnected(reader);

        byte[] epcBytes = CI303Reader.hexStringToBytes(epc);
        System.out.println(Arrays.toString(epcBytes));
        // Bytes are written in pairs, one word each, to consecutive addresses from 0x02; an odd
        // trailing byte is ignored.
        int words = epcBytes.length / 2;
        for (int i = 0; i < words; i++) {
            byte wc1 = epcBytes[i * 2];
            byte wc2 = epcBytes[i * 2 + 1];
            int address = 0x02 + i;
            reader.gen2BlockWrite(MemBank.EPC, address, wc1, wc2);
            byte[] response = reader.readResponse();

            logger.info("address = " + address + ",wc1 = " + wc1 + ", wc2 = " + wc2 + ", response = " + Arrays.toString(response));

            // Writing stops at the first rejected word (status byte 3 not zero), leaving earlier
            // words already written.
            if (response == null || response.length < 4 || response[3] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * 多标签识别
     *
     * @param reader  阅读器
     * @param timeout 最大识别时间
     */
    @NotNull
    public static Tag[] gen2MultiTagIdentify(@NotNull CI303Reader reader, long timeout) throws IOException, RuntimeException {
        return getTagData(reader, timeout);
    }

    /**
     * 获取读取到的标签
     *
     * @param reader  阅读器
     * @param timeout 最大识别时间，以毫秒为单位。-1代表没有超时
     * @return 标签的集合，如果没有读到标签，返回的数组长度为0
     */
    @NotNull
    private static Tag[] getTagData(@NotNull CI303Reader reader, long timeout) throws IOException, RuntimeException {
        checkReaderHasConnected(reader);

        byte[] response;
        // With timeout -1 the timer never advances, so only a positive count ends the loop.
        byte count = 0;
        long timer = 0L;
        do {
            // Clearing the buffer first, then discarding its reply, keeps that reply from being
            // taken as the identify result.
            reader.clearIDBuffer();
            reader.readResponse(); //读取并丢弃清除缓存的应答
            reader.gen2MultiTagIdentify();
            response = reader.readResponse();

            if (response == null || response.length < 6) {
                return new Tag[0];
            }

            CI303Reader.sleep(100L);

            if (timeout != -1L) {
                timer += 100L;
                if (timer >= timeout) {
                    break;
                }
            }
        } while ((count = response[4]) <= 0);

        // If the timeout breaks the loop, count keeps its last checked value, which is 0 when it
        // expires on the first pass.
        reader.getIDAndDelete(count);
        response = reader.readResponse();

        if (response == null || response.length < 6) {
            return new Tag[0];
        }

        byte len = response[2];
        count = response[4];

        // The array size comes from the count in this second reply, not from the count used to
        // request it.
        Tag[] tags = new Tag[count];

        byte[] tagBytes = new byte[len - 3];
        System.arraycopy(response, 5, tagBytes, 0, tagBytes.length);
        for (int i = 0; i < tags.length; i++) {
            // Each record is 14 bytes: type, antenna, then a 12-byte EPC.
            byte[] record = new byte[14];
            System.arraycopy(tagBytes, i * 14, record, 0, record.length);

            byte[] epc = new byte[12];
            System.arraycopy(record, 2, epc, 0, epc.length);
            tags[i] = new Tag(record[0], record[1], epc);
        }

        return tags;
    }

    /**
     * Every helper calls this first, so using an unconnected reader fails with an IOException
     * before any command is sent.
     */
    private static void checkReaderHasConnected(@NotNull CI303Reader reader) throws IOException {
        if (!reader.hasConnected()) {
            throw new IOException("reader not connection");
        }
    }
}
