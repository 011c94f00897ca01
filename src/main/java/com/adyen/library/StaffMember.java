package com.adyen.library;

/**
 * A staff member who can log in on the register with a PIN. mke (manual keyed entry), refund and
 * admin are int flags: 0 means not allowed, any other value allowed. picture holds the encoded
 * image bytes and may be null.
 */
public class StaffMember {

    private long pin;
    private String name;
    private byte[] picture;
    private int mke;
    private int refund;
    private int admin;

    public long getPin() {
        return pin;
    }

    public void setPin(long pin) {
        this.pin = pin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public int getMke() {
        return mke;
    }

    public void setMke(int mke) {
        this.mke = mke;
    }

    public int getRefund() {
        return refund;
    }

    public void setRefund(int refund) {
        this.refund = refund;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }
}
