/*
 * Builds CI303 command frames and sends them over a caller-supplied ConnectionAdapter, and reads
 * back whole reply frames. Each command method only sends; the reply must be fetched with
 * readResponse, so callers pair every send with one read, in order, or later reads return stale
 * replies. The connected flag records whether the adapter's connect succeeded; this class never
 * checks it, leaving that to callers through hasConnected. The static hex and sleep helpers serve
 * callers and tests.
 */
package com.jalvatra.rfidci303;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the command frames of one CI303 reader and reads its replies, over a ConnectionAdapter.
 */
public class CI303Reader {

    /** 阅读器的连接方式，由调用者提供 */
    public interface ConnectionAdapter {

        void connect() throws IOException;

        void disconnect();

        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;
    }

    private final ConnectionAdapter connectionAdapter;
    private boolean connected;

    public CI303Reader(@NotNull ConnectionAdapter connectionAdapter) {
        this.connectionAdapter = connectionAdapter;
    }

    /** 连接阅读器 */
    public void connect() throws IOException {
        connectionAdapter.connect();
        // Set only after the adapter's connect returns, so a connect that throws leaves the reader
        // marked unconnected.
        connected = true;
    }

    /** 断开连接 */
    public void disconnect() {
        connected = false;
        connectionAdapter.disconnect();
    }

    /** @return 是否已经连接 */
    public boolean hasConnected() {
        return connected;
    }

    /** 发送获取固件版本命令 */
    public void getFirmwareVersion() throws IOException {
        sendCommand(0x01);
    }

    /** 发送获取天线命令 */
    public void getAntenna() throws IOException {
        sendCommand(0x02);
    }

    /** 发送清除ID缓存命令 */
    public void clearIDBuffer() throws IOException {
        sendCommand(0x10);
    }

    /** 发送多标签识别命令 */
    public void gen2MultiTagIdentify() throws IOException {
        sendCommand(0x11);
    }

    /** 发送获取并删除ID命令，count为0代表全部 */
    public void getIDAndDelete(byte count) throws IOException {
        sendCommand(0x12, count);
    }

    /** 发送读块命令，从address字地址读取words个字 */
    public void gen2ReadBlock(@NotNull MemBank bank, int address, int words) throws IOException {
        // Int parameters are cut to their low byte in sendCommand, so an address or word count
        // above 255 loses its high bits. With bank EPC, address 2 and 6 words the frame is 40 05
        // 20 01 02 06 92.
        sendCommand(0x20, bank.value(), address, words);
    }

    /** 发送写块命令，写入一个字 */
    public void gen2BlockWrite(@NotNull MemBank bank, int address, byte wc1, byte wc2) throws IOException {
        // The byte arguments are widened to int and cast back in sendCommand, so negative bytes
        // reach the frame unchanged.
        sendCommand(0x21, bank.value(), address, wc1, wc2);
    }

    // Command frame: 0x40, len, cmd, params..., cc. len counts the bytes after it; cc makes the
    // whole frame sum to 0 (mod 256).
    private void sendCommand(int... cmdAndParams) throws IOException {
        // Three bytes more than the values: the 0x40 start byte, the length byte and the checksum.
        byte[] frame = new byte[cmdAndParams.length + 3];
        frame[0] = 0x40;
        // The length counts the command, its parameters and the checksum, so four values give 5.
        frame[1] = (byte) (cmdAndParams.length + 1);
        // Signed byte values are summed; only the low 8 bits feed the checksum, so the sign does
        // not change it.
        int sum = frame[0] + frame[1];
        for (int i = 0; i < cmdAndParams.length; i++) {
            frame[i + 2] = (byte) cmdAndParams[i];
            sum += frame[i + 2];
        }
        // Example: 0x40+0x05+0x20+0x01+0x02+0x06 is 0x6E, and the low byte of its negation is
        // 0x92, so the frame sums to 0x100.
        frame[frame.length - 1] = (byte) -sum;
        OutputStream out = connectionAdapter.getOutputStream();
        out.write(frame);
        // Flushing pushes the frame out before the caller blocks reading the reply.
        out.flush();
    }

    /** @return 下一个完整的应答帧，数据流提前结束则返回null */
    @Nullable
    public byte[] readResponse() throws IOException {
        // Reply frame: 0xF0, ant, len, then len bytes (status, data, cc).
        DataInputStream in = new DataInputStream(connectionAdapter.getInputStream());
        try {
            byte[] frame = new byte[3];
            // Reads the start byte, antenna byte and length byte, blocking until all three arrive.
            in.readFully(frame);
            // The mask keeps lengths 128 to 255 positive; copyOf keeps the header and makes room
            // for the body.
            frame = Arrays.copyOf(frame, 3 + (frame[2] & 0xff));
            // A length of 0 reads nothing more; the checksum is returned as read and not verified.
            in.readFully(frame, 3, frame.length - 3);
            return frame;
        } catch (EOFException e) {
            // End of stream in the header or mid-body gives null and drops the partial frame;
            // other IOExceptions, such as a socket timeout, propagate.
            return null;
        }
    }

    /** 休眠指定的毫秒数 */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** 16进制字符串转为字节数组，每两个字符一个字节 */
    @NotNull
    public static byte[] hexStringToBytes(@NotNull String hex) {
        // An odd-length string drops its last character; a non-hex pair makes parseInt throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** 字节数组转为大写的16进制字符串 */
    @NotNull
    public static String bytesToHexString(@NotNull byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so 0xF0 prints as F0, always two
            // digits.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
