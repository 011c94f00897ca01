/*
 * Returns the outcome of a signature callback: whether the signature was accepted, and the
 * captured image bytes. A debug dump serves as its string form.
 */
package com.adyen.library.callbacks;

import com.adyen.library.util.Util;

public class SignatureResponse extends GenericCallbackResponse{

    private byte[] imageData;
    /**
     * Starts false, so a response counts as rejected until setAccepted(true) is called.
     */
    private boolean accepted = false;

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public String toString() {
        return debug();
    }

    public String debug(){
        // Image bytes are decoded with the platform default charset and condensed before printing.
        // Null image data prints an empty value.
        return new StringBuilder()
                .append("\n\n--------------------\n")
                .append("SignatureResponse\n")
                .append("--------------------\n")
                .append("accepted : "+ accepted + "\n")
                .append("imageData : "+ (imageData != null? Util.getCondensedString(new String(imageData)) : "") + "\n")
                .append("--------------------\n")
                .toString();
    }
}
