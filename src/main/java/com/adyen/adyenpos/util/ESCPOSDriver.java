package com.adyen.adyenpos.util;

import java.io.ByteArrayOutputStream;

/**
 * PrinterDriver that speaks ESC/POS. Each call writes its command bytes to the printer at once;
 * text is sent one byte per char in code page WPC1252, which escInit selects.
 */
public class ESCPOSDriver implements PrinterDriver
{
    private static final int ESC = 0x1b;
    private static final int GS = 0x1d;
    private static final int LF = 0x0a;

    /** ESC t 16: character code table WPC1252 (Latin-1 plus the euro sign at 0x80). */
    private static final int CODE_PAGE_WPC1252 = 16;

    Printer printer;

    public ESCPOSDriver(final Printer printer)
    {
        this.printer = printer;
    }

    private void command(int... bytes)
    {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            out[i] = (byte) bytes[i];
        }
        printer.write(out);
    }

    @Override
    public void resetToDefault()
    {
        setInverse(false);
        setBold(false);
        setUnderline(0);
        setJustification(0);
        // ESC 2: default line spacing
        command(ESC, '2');
    }

    @Override
    public void escInit()
    {
        // ESC @ clears the print buffer and the modes, then the code page is chosen.
        command(ESC, '@');
        command(ESC, 't', CODE_PAGE_WPC1252);
    }

    @Override
    public void setBold(Boolean enable)
    {
        command(ESC, 'E', enable ? 1 : 0);
    }

    /**
     * 0 off, 1 one dot thick, 2 two dots thick; other values send nothing.
     */
    @Override
    public void setUnderline(int i)
    {
        if (i >= 0 && i <= 2)
        {
            command(ESC, '-', i);
        }
    }

    /**
     * Line spacing in motion units (dots), 0..255.
     */
    @Override
    public void setLineSpacing(int i)
    {
        command(ESC, '3', Math.max(0, Math.min(255, i)));
    }

    @Override
    public void setInverse(Boolean b)
    {
        command(GS, 'B', b ? 1 : 0);
    }

    /**
     * 0 left, 1 centre, 2 right; other values send nothing.
     */
    @Override
    public void setJustification(int justify)
    {
        if (justify >= 0 && justify <= 2)
        {
            command(ESC, 'a', justify);
        }
    }

    /**
     * Left margin in dots (GS L nL nH).
     */
    @Override
    public void setLeftMargin(int i)
    {
        command(GS, 'L', i & 0xff, (i >> 8) & 0xff);
    }

    @Override
    public void storeChar(int ch)
    {
        printer.write(ch);
    }

    @Override
    public void storeString(String str)
    {
        printer.write(convertExtendedAscii(str));
    }

    /**
     * Defines the user character ch (0x20..0x7e) with one 24-dot column per int of crop (the top
     * dot in bit 23) and switches the user character set on.
     */
    @Override
    public void storeCustomChar(int[] crop, int ch)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC);
        out.write('&');
        out.write(3);
        out.write(ch);
        out.write(ch);
        out.write(crop.length);
        for (int column : crop)
        {
            out.write((column >> 16) & 0xff);
            out.write((column >> 8) & 0xff);
            out.write(column & 0xff);
        }
        printer.write(out.toByteArray());
        command(ESC, '%', 1);
    }

    @Override
    public void printString(String message)
    {
        storeString(message);
        printStorage();
    }

    @Override
    public void feed(int nbrLines)
    {
        // ESC d n prints the buffer and feeds n lines; zero or negative counts write nothing.
        if (nbrLines > 0)
        {
            command(ESC, 'd', Math.min(255, nbrLines));
        }
    }

    @Override
    public void printSampler()
    {
        resetToDefault();
        escInit();
        storeChar(0xb2);
        storeChar(0xb1);
        storeChar(0xb0);
        storeString("Hello World");
        printStorage();
        printString("printString();");
        setBold(true);
        printString("setBold(true)");
        setBold(false);
        setUnderline(1);
        printString("setUnderline(1)");
        setUnderline(2);
        printString("setUnderline(2)");
        setUnderline(0);
        setInverse(true);
        printString("setInverse(true)");
        setInverse(false);
        setJustification(0);
        printString("setJustification(0)\r\n//left - default");
        setJustification(1);
        printString("setJustification(1)\r\n//center");
        setJustification(2);
        printString("setJustification(2)\r\n//right");
        resetToDefault();
    }

    @Override
    public void printStorage()
    {
        printer.write(LF);
    }

    /**
     * GS k with a NUL-ended barcode: barcodeType m 0..6 (UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF,
     * CODABAR), height in dots, module width 2..6, text position 0 none, 1 above, 2 below, 3 both,
     * then linefeed lines.
     */
    @Override
    public void printBarcode(String barcode, int barcodeType, int height, int width, int textPosition, int linefeed)
    {
        command(GS, 'h', Math.max(1, Math.min(255, height)));
        command(GS, 'w', Math.max(2, Math.min(6, width)));
        command(GS, 'H', textPosition & 3);
        command(GS, 'k', barcodeType);
        printer.write(convertExtendedAscii(barcode));
        command(0);
        feed(linefeed);
    }

    /**
     * PDF417 through GS ( k (cn 48): module width, row height, columns, rows, error correction
     * level 0..8, standard (0) or truncated (1) symbol, then the data is stored and printed.
     */
    @Override
    public void printPSDCode(String psdcode, int moduleWidth, int rowHeight, int columns, int rows, int errorLevel, int truncated)
    {
        symbolFunction(48, 65, columns & 0xff);
        symbolFunction(48, 66, rows & 0xff);
        symbolFunction(48, 67, Math.max(2, Math.min(8, moduleWidth)));
        symbolFunction(48, 68, Math.max(2, Math.min(8, rowHeight)));
        symbolFunction(48, 69, 48, 48 + Math.max(0, Math.min(8, errorLevel)));
        symbolFunction(48, 70, truncated == 1 ? 1 : 0);
        storeSymbolData(48, psdcode);
        symbolFunction(48, 81, 48);
    }

    /**
     * QR code model 2 through GS ( k (cn 49). Error correction 1 L, 3 Q, 4 H, anything else M (as
     * CPCLDriver); size is the module size in dots, 1..16.
     */
    @Override
    public void printQR(String qr, int errorLevel, int size)
    {
        int level = 49; // M
        switch (errorLevel)
        {
            case 1:
                level = 48; // L
                break;
            case 3:
                level = 50; // Q
                break;
            case 4:
                level = 51; // H
                break;
            default:
                break;
        }
        symbolFunction(49, 65, 50, 0);
        symbolFunction(49, 67, Math.max(1, Math.min(16, size)));
        symbolFunction(49, 69, level);
        storeSymbolData(49, qr);
        symbolFunction(49, 81, 48);
    }

    /** GS ( k pL pH cn fn params... */
    private void symbolFunction(int cn, int fn, int... params)
    {
        int len = params.length + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(GS);
        out.write('(');
        out.write('k');
        out.write(len & 0xff);
        out.write((len >> 8) & 0xff);
        out.write(cn);
        out.write(fn);
        for (int p : params)
        {
            out.write(p);
        }
        printer.write(out.toByteArray());
    }

    /** GS ( k pL pH cn 80 48 data: stores the symbol data. */
    private void storeSymbolData(int cn, String data)
    {
        byte[] bytes = convertExtendedAscii(data);
        int len = bytes.length + 3;
        command(GS, '(', 'k', len & 0xff, (len >> 8) & 0xff, cn, 80, 48);
        printer.write(bytes);
    }

    @Override
    public void cut(boolean fullcut)
    {
        command(GS, 'V', fullcut ? 0 : 1);
    }

    @Override
    public void feedAndCut(int nbrLines, boolean fullcut)
    {
        feed(nbrLines);
        cut(fullcut);
    }

    @Override
    public void printAndFeed(String message, int lines)
    {
        storeString(message);
        // ESC d also prints what was stored; with 0 lines it only prints.
        command(ESC, 'd', Math.max(0, Math.min(255, lines)));
    }

    /**
     * ESC p: a pulse on drawer pin 2, 50 ms on and 500 ms off.
     */
    @Override
    public void openCashDrawer()
    {
        command(ESC, 'p', 0, 25, 250);
    }

    @Override
    public void submitCommand(String command)
    {
        printer.write(convertExtendedAscii(command));
    }

    /**
     * ESC B n t: one beep of 100 ms.
     */
    @Override
    public void beep()
    {
        command(ESC, 'B', 1, 2);
    }

    /**
     * One byte per char: WPC1252 matches Latin-1 below 0x100, and the euro sign is 0x80. Other
     * chars become '?'.
     */
    public byte[] convertExtendedAscii(String source)
    {
        int len = source.length();
        byte[] output = new byte[len];
        for (int i = 0; i < len; i++)
        {
            char c = source.charAt(i);
            if (c == '\u20ac')
            {
                output[i] = (byte) 0x80;
            }
            else if (c < 0x100)
            {
                output[i] = (byte) c;
            }
            else
            {
                output[i] = '?';
            }
        }
        return output;
    }
}
