/*
 * Prints receipts on the printer stored in the "printer" shared preferences. printReceipts reads
 * the device entry, the driver name and the line width. It connects over Bluetooth through
 * Printer.connect, or for IP printers opens a port-9100 socket itself. It then picks an ESC/POS or
 * CPCL driver and sends each receipt's header, content and footer line by line. After one cut and
 * a cash-drawer call, it waits two seconds and closes the socket, the streams and the printer.
 * Each line keeps its name on the left and its value on the right within charsPerLine.
 */
package com.adyen.adyenpos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adyen.library.DeviceInfo;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.util.Text;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PrintUtil {

	private static final String tag = "adyen-ui-" + PrintUtil.class.getSimpleName();

	/**
	 * Pads the line so the value ends at charsPerLine. For width 42 with "Total" and "10.00",
	 * whiteSpaces is 32, so one space plus 31 more gives 42 chars. The abbreviation replaces the
	 * name only when name + value + 1 exceeds the width and an abbreviation exists. If the line is
	 * still too long, exactly one space is kept and the line runs past the width. A null line
	 * returns null.
	 */
	private static String formatReceiptLine(ReceiptLine receiptLine, int charsPerLine) {

		if (receiptLine == null) {

			return null;
		} else {

			StringBuilder lineBuilder = new StringBuilder();
			int whiteSpaces;

			// w 42 chars, name lenght + value lenght +1 for space
			if ((receiptLine.getName().length() + receiptLine.getValue().length() + 1 > charsPerLine)
					&& !Text.isEmptyOrNull(receiptLine.getAbbreviation())) {

				// truncate
				lineBuilder.append(receiptLine.getAbbreviation());
			} else {

				// use full name
				lineBuilder.append(receiptLine.getName());
			}


			whiteSpaces = charsPerLine - (lineBuilder.length() + receiptLine.getValue().length());

			lineBuilder.append(' ');

			for (int i = 1; i < whiteSpaces; i++) {
				lineBuilder.append(' ');
			}
			return lineBuilder.append(receiptLine.getValue()).toString();
		}
	}

	private void printReceiptLine(PrinterDriver printDriver, ReceiptLine receiptLine, int charsPerLine) {
		// Emphasis lines switch bold on only around their own text. SignatureArea prints no text,
		// just 10 blank lines. Any other format prints nothing.
		switch (receiptLine.getFormat()) {

		case Normal:
			printDriver.printString(formatReceiptLine(receiptLine, charsPerLine));
			break;
		case Emphasis:
			printDriver.setBold(true);
			printDriver.printString(formatReceiptLine(receiptLine, charsPerLine));
			printDriver.setBold(false);
			break;
		case SignatureArea:
			printDriver.feed(10);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps one receipt in a list, so it gets the same connection, cut and close sequence as a
	 * batch.
	 */
	public boolean printReceipt(Receipt receipt, Context context) {
		List<Receipt> list = new ArrayList<Receipt>(1);
		list.add(receipt);
		return printReceipts(list, context);
	}

	/**
	 * These constant names are compared with the stored "printerdriver" preference string.
	 */
	public static enum PrinterDrivers {
		CPCLDriver, ESCPOSDriver;
	};

	/**
	 * Returns false for a null list, no configured device, a malformed device entry, a failed
	 * Bluetooth or IP socket connect, or an unknown driver.
	 */
	public boolean printReceipts(List<Receipt> receipts, Context context) {

		Socket socket = null;
		DataOutputStream dataOutputStream = null;
		DataInputStream dataInputStream = null;

		if (receipts == null) {
			return false;
		} else {

			// printer preferences
			SharedPreferences prefs = context.getSharedPreferences("printer", Context.MODE_PRIVATE);

			// get device info from shared prefs
			String deviceid = prefs.getString("printerdevice", "none");
			String devicedriver = prefs.getString("printerdriver", null);
			// A missing driver preference selects ESC/POS below; a missing width defaults to 42.
			int charsPerLine = prefs.getInt("printercharsperline", 42);

			if (deviceid.equals("none")) {

				return false;
			} else {

				// The device entry must split on '|' into exactly three fields: id, friendly name
				// and a numeric connection type.
				List<String> devInfoList = Text.stringToList(deviceid, '|');

				if (devInfoList == null || devInfoList.size() != 3) {

					Log.w(tag, "DeviceInfo for printer device does not parse :" + deviceid);
					return false;
				} else {

					DeviceInfo device = new DeviceInfo();
					device.setDeviceId(devInfoList.get(0));
					device.setFriendlyName(devInfoList.get(1));
					device.setConnectionType(Short.parseShort(devInfoList.get(2)));

					// create a printer object
					Printer printer = new Printer(device);

					// connection type 2: bluetooth, 1: ip socket
					if (2 == device.getConnectionType()) {

						// create bluetooth connection
						if (!printer.connect()) {

							Log.w(tag, "could not connect to printer");
							return false;
						}
						printer.getDevice().setConnected(true);

					} else if (1 == device.getConnectionType()) {

						// For IP printers, the socket uses only the host part before ':' and
						// always port 9100. writeUTF sends "Test" with a 2-byte length prefix
						// before any receipt data. The new Printer wraps these streams without
						// calling connect().
						printer.getDevice().setConnected(true);

						String[] address = device.getDeviceId().split(":");

						try {

							int port = 9100;
							socket = new Socket(address[0], port);

							dataOutputStream = new DataOutputStream(socket.getOutputStream());
							dataInputStream = new DataInputStream(socket.getInputStream());
							dataOutputStream.writeUTF("Test");

							printer = new Printer(device, dataInputStream, dataOutputStream, context);

						} catch (UnknownHostException e) {
							Log.e(tag, e.getMessage(), e);
							return false;
						} catch (IOException e) {
							Log.e(tag, e.getMessage(), e);
							closeSocket(socket);
							return false;
						}
					}

					PrinterDriver printerDriver = null;

					// Both drivers are reset and initialised; CPCL also gets a left margin of 40.
					if (devicedriver == null || PrinterDrivers.ESCPOSDriver.name().equals(devicedriver)) {

						printerDriver = new ESCPOSDriver(printer);
						printerDriver.resetToDefault();
						printerDriver.escInit();
					} else if (PrinterDrivers.CPCLDriver.name().equals(devicedriver)) {

						printerDriver = new CPCLDriver(printer);
						printerDriver.resetToDefault();
						printerDriver.escInit();
						printerDriver.setLeftMargin(40);
					} else {

						// An unknown driver name closes whatever connection was opened before
						// returning false.
						Log.w(tag, "no such driver " + devicedriver);
						closeSocket(socket);
						printer.disconnect();
						return false;
					}

					// Each non-null receipt prints its header, content and footer, then 6 blank
					// lines. The single cut follows after all receipts.
					for (Receipt receipt : receipts) {
						if (receipt != null) {
							printReceptLines(charsPerLine, printerDriver, receipt.getHeader());
							printReceptLines(charsPerLine, printerDriver, receipt.getContent());
							printReceptLines(charsPerLine, printerDriver, receipt.getFooter());
							printerDriver.printAndFeed("", 6); // extra feed lines after all
						}
					}

					printerDriver.cut(true);
					printerDriver.openCashDrawer();

					try {
						// disconnect after a delay
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.e(tag, "", e);
					}

					// The socket and each stream are closed in separate try blocks, so one failure
					// does not skip the rest.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							Log.e(tag, e.getMessage(), e);
							e.printStackTrace();
						}
					}
					if (dataOutputStream != null) {
						try {
							dataOutputStream.close();
						} catch (IOException e) {
							Log.e(tag, e.getMessage(), e);
						}
					}
					if (dataInputStream != null) {
						try {
							dataInputStream.close();
						} catch (IOException e) {
							Log.e(tag, e.getMessage(), e);
						}
					}

					printer.disconnect();
					// Printer.write logs and drops IOExceptions, so true means the bytes were
					// issued, not that they all reached the printer.
					return true;
				}
			}
		}
	}

	/** Closes a Wi-Fi printer socket that a failed print leaves open; null is ignored. */
	private static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	}

	/**
	 * A null list is skipped. A null entry inside it throws NullPointerException in
	 * printReceiptLine.
	 */
	private void printReceptLines(int charsPerLine, PrinterDriver printerDriver, List<ReceiptLine> receiptLines) {

		if (receiptLines != null) {

			for (ReceiptLine receiptLine : receiptLines) {
				printReceiptLine(printerDriver, receiptLine, charsPerLine);
			}
		}
	}

}
