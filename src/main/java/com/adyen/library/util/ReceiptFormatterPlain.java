/*
 * Lays a posregister Receipt out as plain-text lines of a fixed width, 28 characters unless
 * another width is given. Header lines are formatted one at a time and kept as they are. Content
 * and footer lines are formatted, gathered, rewrapped together by Text.rewrapLines to the same
 * width, and then appended after the header.
 */
package com.adyen.library.util;

import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

public class ReceiptFormatterPlain {

    public static final int DEFAULT_CHARS_PER_RECEIPT_LINE = 28;

    public static List<String> formatReceipt(final Receipt receipt) {
        return formatReceipt(receipt, DEFAULT_CHARS_PER_RECEIPT_LINE);
    }

    public static List<String> formatReceipt(final Receipt receipt, final int charsPerLine) {
        List<String> receiptStringList = new ArrayList<String>();

        // A null receipt yields an empty list, and a null header, content or footer section is
        // skipped.
        if(receipt != null) {
            List<String> headerStringList = new ArrayList<String>();
            List<String> bodyFooterStringList = new ArrayList<String>();

            if(receipt.getHeader() != null) {
                for(ReceiptLine receiptLine : receipt.getHeader()) {
                    if(receiptLine.getFormat() == ReceiptLine.Format.ImageBMP) {
                        // A bitmap line becomes an img tag string that carries the line's value,
                        // in place of a padded text line.
                        headerStringList.add(String.format("<img<space/>src=\"%s\"/>", receiptLine.getValue()));
                    } else {
                        headerStringList.add(formatReceiptLine(receiptLine, charsPerLine));
                    }
                }
            }

            if(receipt.getContent() != null) {
                for(ReceiptLine receiptLine : receipt.getContent()) {
                    if(receiptLine.getFormat() == ReceiptLine.Format.ImageBMP) {
                        bodyFooterStringList.add("<img<space/>src=\"" + receiptLine.getValue() + "\" />");
                    } else {
                        bodyFooterStringList.add(formatReceiptLine(receiptLine, charsPerLine));
                    }
                }
            }

            if(receipt.getFooter() != null) {
                // Footer lines are not checked for ImageBMP, so every footer line goes through
                // formatReceiptLine.
                for(ReceiptLine receiptLine : receipt.getFooter()) {
                    bodyFooterStringList.add(formatReceiptLine(receiptLine, charsPerLine));
                }
            }

            receiptStringList.addAll(headerStringList);
            final List<String> splitBodyFooterStringList = Text.rewrapLines(bodyFooterStringList, charsPerLine);
            receiptStringList.addAll(splitBodyFooterStringList);
        }
        return receiptStringList;
    }

    private static String formatReceiptLine(final ReceiptLine receiptLine, final int charsPerLine) {
        String receiptLineString = null;

        if(receiptLine != null) {
            final StringBuilder stringBuilder = new StringBuilder();

            // do not print a left side, if it or the right side (value) are undefined
            if(receiptLine.getValue() != null && receiptLine.getName() != null) {
                // This is the name, the value and one separating space. When the sum exceeds the
                // width and an abbreviation exists, the abbreviation replaces the name; for
                // example, a 20-character name and a 10-character value give 31, which is more
                // than 28.
                final int charsLeftSide = receiptLine.getName().length() + receiptLine.getValue().length() + 1;
                if(charsLeftSide > charsPerLine && !Text.isEmptyOrNull(receiptLine.getAbbreviation())) {
                    stringBuilder.append(receiptLine.getAbbreviation());
                } else {
                    stringBuilder.append(receiptLine.getName());
                }
            }

            // a line without a value yields null
            if(receiptLine.getValue() != null) {
                // The padding makes the value end at column charsPerLine. For example, width 28,
                // name "Total" and value "10.00" give spacings of 18: one space before the loop
                // and 17 inside it make 28 characters. At least one space is always added, so a
                // line whose name and value already fill the width runs past it.
                final int spacings = charsPerLine - (stringBuilder.length() + receiptLine.getValue().length());
                stringBuilder.append(' ');
                for(int i = 1; i < spacings; i++) {
                    stringBuilder.append(' ');
                }
                stringBuilder.append(receiptLine.getValue());
                receiptLineString = stringBuilder.toString();
            }
        }

        return receiptLineString;
    }
}
