/*
 * Codes for the four tag memory banks that gen2 read and write commands address.
 */
package com.jalvatra.rfidci303;

public enum MemBank {

    RESERVED(0x00),

    EPC(0x01),

    TID(0x02),

    USER(0x03);

    private int value;

    MemBank(int value) {
        this.value = value;
    }

    /**
     * 获取类型对应的值
     * @return 值
     */
    public int value(){
        return this.value;
    }

}
