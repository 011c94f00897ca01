package com.adyen.adyenpos.util;

/**
 * Interface to communicate with the printer.
 */
public interface PrinterDriver {

    /**
     * Reset all the settings to the default (initial) state.
     */
    void resetToDefault();

    /**
     * Enable disable Bold
     */
    void setBold(Boolean enable);


    /**
     * The int parameters here and below carry no range in this interface. Each implementation
     * decides what values it accepts.
     */
    void setUnderline(int i);


    void setLineSpacing(int i);


    void setInverse(Boolean b);


    void setJustification(int justify);


    void setLeftMargin(int i);


    void storeChar(int ch);


    void storeString(String str);


    void storeCustomChar(int[] crop, int ch);


    void printString(String message);

    /**
     * Feeds the specified number of line.
     *
     * @param nbrLines - number of lines to feed.
     */
    void feed(int nbrLines);



    void printSampler();



    void printStorage();


    void printBarcode(String barcode, int barcodeType, int height, int width, int textPosition, int linefeed);


    void printPSDCode(String psdcode, int moduleWidth, int rowHeight, int columns, int rows, int errorLevel, int truncated);


    void printQR(String qr, int errorLevel, int size);

    /**
     * Cuts the paper.
     *
     * @param fullcut - cut the paper all the way (false for a partial cut)
     */
    void cut(boolean fullcut);

    /**
     * Just like {@link #feed(int)}, plus also cuts the paper.
     *
     * @param nbrLines - number of lines to feed.
     * @param fullcut  - cut the paper all the way (false for a partial cut)
     */
    void feedAndCut(int nbrLines, boolean fullcut);


    /**
     * Print a string, follow with a feed of specified number of lines.
     */
    void printAndFeed(String message, int lines);

    /**
     * Opens the attached cash drawer.
     */
    void openCashDrawer();


    /**
     * Submit raw command to the printer.
     *
     * @param command - raw command.
     */
    void submitCommand(String command);

    /**
     * Issue a short beep.
     */
    void beep();

    /**
     * Declared beside resetToDefault(). The two are separate calls, and implementations may give
     * them different effects.
     */
    void escInit();
}
