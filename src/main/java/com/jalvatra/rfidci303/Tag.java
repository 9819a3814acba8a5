/*
 * Immutable holder for one identified tag: its type byte, antenna byte and EPC bytes, built only
 * inside this package by the reader helpers.
 */
package com.jalvatra.rfidci303;

public class Tag {
    /**
     * Tag的类型
     */
    private final byte type;
    private final byte ant;
    /**
     * 标签的EPC
     */
    private final byte[] epc;

    Tag(byte type, byte ant, byte[] epc) {
        this.type = type;
        this.ant = ant;
        this.epc = epc;
    }

    /**
     * 标签所在的天线号
     */
    public byte getAnt() {
        return ant;
    }

    /**
     * 标签的类型
     */
    public byte getType() {
        return type;
    }

    /**
     * 获取标签的EPC
     *
     * @return EPC
     */
    public byte[] getEpc() {
        // The stored array itself is returned, so changes by the caller also alter this tag.
        return epc;
    }

    /**
     * 获取16进制字符串的EPC号
     *
     * @return EPC号
     */
    public String getHexStringEpc() {
        return CI303Reader.bytesToHexString(epc);
    }

    @Override
    public String toString() {
        // Type and antenna are masked with 0xff so they print unsigned, e.g. byte -1 shows as 255.
        return "Tag{" +
                "type=" + (0xff & type) +
                ", ant=" + (0xff & ant) +
                ", epc='" + getHexStringEpc() + '\'' +
                '}';
    }
}
