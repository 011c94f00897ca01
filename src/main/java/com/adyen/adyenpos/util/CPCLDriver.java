/*
 * Turns the PrinterDriver calls into CPCL text and sends it through a Printer. Style, margin and
 * cut settings go out as one-line commands built by submitCommand. Plain text goes through
 * printString or printAndFeed after a one-byte-per-char conversion. storeString and storeChar
 * write raw fragments, and printStorage ends the line with CRLF. beep, printBarcode, printPSDCode,
 * setLineSpacing, storeCustomChar and openCashDrawer send nothing.
 */
package com.adyen.adyenpos.util;

public class CPCLDriver implements PrinterDriver
{
    /** Debug flag. */
    public boolean debug = false;

    private static final String CRLF = "\r\n";
    private static final String COMMAND_START = "! U1 ";
    /**
     * Every command ends with CRLF, the same terminator that feed and printString use for text
     * lines.
     */
    private static final String COMMAND_SUBMIT = CRLF;

    /**
     * The output sink that every method writes to, directly and in call order, so a style command
     * applies to the text written after it.
     */
    Printer printer;

    public CPCLDriver(final Printer printer)
    {
        this.printer = printer;
    }

    @Override
    public void beep()
    {
        // not supported
    }

    @Override
    public void cut(boolean clear)
    {
        // clear=true sends PARTIAL-CUT and false sends a full CUT; PrintUtil calls cut(true) once,
        // after all receipts.
        if (clear)
        {
            submitCommand("PARTIAL-CUT");
        }
        else
        {
            submitCommand("CUT");
        }
    }

    @Override
    public void escInit()
    {
        submitCommand("SETLP 7 0 24");
    }

    @Override
    public void feed(int lines)
    {
        // Writes one CRLF per line; a zero or negative count writes nothing.
        for (int i = 0; i < lines; i++)
        {
            printer.write(CRLF);
        }
    }

    @Override
    public void feedAndCut(int lines, boolean clear)
    {
        feed(lines);
        cut(clear);
    }

    @Override
    public void printAndFeed(String s, int lines)
    {
        // Unlike storeString, this text goes through convertExtendedAscii, so each char becomes
        // exactly one byte.
        printer.write(convertExtendedAscii(s));
        feed(lines);
    }

    @Override
    public void printBarcode(String content, int barcodetype, int barcode_height, int barcode_width, int barcode_text,
            int linefeed)
    {
        // not supported
    }

    @Override
    public void printPSDCode(String data, int char_width, int char_height, int char_col, int char_row,
            int err_correct_level, int templateflag)
    {
        // not supported
    }

    @Override
    public void printQR(String data, int err_correct_level, int size)
    {
        // Level 2 and any unlisted value keep the default M.
        String correctionName = "M"; // name error correction levels
        switch (err_correct_level)
        {
            case 1:
                correctionName = "L"; // 7% data can be restored
                break;
            case 3:
                correctionName = "Q"; // 25% data can be restored
                break;
            case 4:
                correctionName = "H"; // 30% data can be restored
                break;
            default:
                break;
        }
        // Output order is this header line, then "B QR 10 100 M 2 U " followed by size/5 and CRLF,
        // then the level letter, "A," and the data on one line, then ENDQR. Integer division drops
        // the remainder, so sizes 10 and 14 both give "2".
        printString("! 0 200 200 500 1");
        storeString("B QR 10 100 M 2 U ");
        storeString(Integer.toString(size / 5));
        printStorage();
        storeString(correctionName);
        storeString("A,");
        storeString(data);
        printStorage();
        printString("ENDQR");
        
    }

    @Override
    public void printSampler()
    {
        resetToDefault();
        escInit();
        // Raw single bytes sent through Printer.write(int), which bypasses both UTF-8 encoding and
        // convertExtendedAscii.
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
        printer.write(CRLF);
    }

    @Override
    public void printString(String line)
    {
        printer.write(convertExtendedAscii(line));
        printer.write(CRLF);
    }

    @Override
    public void resetToDefault()
    {
        // Sends four commands in this fixed order, ending with left alignment.
        setInverse(false);
        setBold(false);
        setUnderline(0);
        setJustification(0);
    }

    @Override
    public void setBold(Boolean onOff)
    {
        // A null Boolean throws NullPointerException when it is unboxed here.
        if (onOff)
        {
            submitCommand("SETBOLD 2");
        }
        else
        {
            submitCommand("SETBOLD 0");
        }
    }

    @Override
    public void setInverse(Boolean onOff)
    {
        if (onOff)
        {
            submitCommand("INVERSE ON");
        }
        else
        {
            submitCommand("INVERSE OFF");
        }
    }

    @Override
    public void setJustification(int align)
    {
        // Values other than 0, 1 or 2 send no command, so the previous alignment stays in effect.
        switch (align)
        {
            case 0:
                submitCommand("LEFT");
                break;
            case 1:
                submitCommand("CENTER");
                break;
            case 2:
                submitCommand("RIGHT");
                break;
            default:
                break;
        }
    }

    @Override
    public void setLeftMargin(int lm)
    {
        submitCommand("LMARGIN " + lm);
    }

    @Override
    public void setLineSpacing(int ls)
    {
        // not supported
    }

    @Override
    public void setUnderline(int ul)
    {
        // Values 1 and 2 both send UNDERLINE ON; any other value sends nothing.
        switch (ul)
        {
            case 0:
                submitCommand("UNDERLINE OFF");
                break;
            case 1:
            case 2:
                submitCommand("UNDERLINE ON");
                break;
            default:
                break;
        }
    }

    @Override
    public void storeChar(int ascii)
    {
        // Printer.write(int) sends only the low 8 bits of ascii.
        printer.write(ascii);
    }

    @Override
    public void storeCustomChar(int[] columns, int fmt)
    {
        // not supported
    }

    @Override
    public void storeString(String line)
    {
        // Written without conversion, so Printer encodes it as UTF-8 and a non-ASCII char can
        // become several bytes.
        printer.write(line);
    }

    @Override
    public void submitCommand(String command)
    {
        // Each command is framed as prefix, command text, CRLF; for example, setLeftMargin(40)
        // writes "! U1 LMARGIN 40\r\n".
        printer.write(COMMAND_START);
        printer.write(command);
        printer.write(COMMAND_SUBMIT);
    }

    @Override
    public void openCashDrawer()
    {
        // not supported
    }

    /**
     * Maps each char to one byte, so the output length always equals source.length(). Both
     * branches keep the char's low 8 bits: 0xE9 - 0x100 = -23, which is the byte 0xE9, and 0x41
     * stays 0x41. Chars above 0xFF lose their high byte. A null source throws
     * NullPointerException.
     */
    public byte[] convertExtendedAscii(String source)
    {
        int len = source.length();
        byte[] output = new byte[len];
        char tmp;

        for (int i = 0; i < len; i++)
        {
            tmp = source.charAt(i);
            if (tmp < 0x7f)
            {
                output[i] = (byte)tmp;
            }
            else
            {
                output[i] = (byte)(tmp - 0x100);
            }
        }
        return output;
    }

}
