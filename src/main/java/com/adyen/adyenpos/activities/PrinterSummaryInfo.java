/*
 * Lets the user choose no printer, a Bluetooth printer or a WiFi printer, and set the driver, line
 * width and receipt options, all kept in the "printer" shared preferences. The chosen device is
 * stored as one string, deviceId|friendlyName|connectionType. It is written only after a
 * background connection test succeeds: a Printer connect for Bluetooth, or a socket to port 9100
 * for WiFi. initViewElements and testPrinterSettings split that string again. Bluetooth rows come
 * from a scan through the library interface, and found devices are kept in btPrinterMap, keyed by
 * address, until a row is clicked. The selection handlers keep the two selection flags and the
 * panel visibilities in step, and the test print builds a receipt from the stored device and
 * prints it on a worker thread.
 */
package com.adyen.adyenpos.activities;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.adyen.adyenpos.util.PrintUtil;
import com.adyen.adyenpos.util.Printer;
import com.adyen.adyenpos.util.Theme;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PrinterSummaryInfo extends SherlockActivity
{

    private static final String tag = "adyen-ui-" + PrinterSummaryInfo.class.getSimpleName();
    /**
     * Stays null if the library is not registered when onCreate runs. The Bluetooth scan and stop
     * calls both go through it.
     */
    private AdyenLibraryInterface lib = null;
    private ImageView mNoneSelectedIco;
    private ImageView mBtSelectedIco;
    private ImageView mWifiSelectedIco;
    private EditText mPrinterIP;
    private DeviceInfo connectedPrinter;
    private LinearLayout mBtConnectionPanel;
    private LinearLayout mWifiConnectionPanel;
    private LinearLayout mConnectedPrinterPanel;
    /**
     * Holds the devices found in the current Bluetooth scan, keyed by address. It is cleared
     * whenever a printer type is chosen or a WiFi connection starts, so a device from an earlier
     * scan does not fail the containsKey check and get left out of the new list.
     */
    private Map<String, BluetoothDevice> btPrinterMap;
    /**
     * Records which connection type is selected. Every handler that sets one flag to true sets the
     * other to false, and both false means no printer.
     */
    private boolean isBtSelected = false;
    private boolean isWifiSelected = false;
    private ProgressBar mBtScanProgress;
    private TextView mConnectedBtPrinterName;
    private RadioButton mEscPosRadio;
    private RadioButton mCpclRadio;
    private RadioButton m42CharRadio;
    private RadioButton m27CharRadio;
    private CheckBox mMerchantReceiptCb;
    private CheckBox mCardHolderReceiptCb;
    private CheckBox mCaptureSignatureCb;
 

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_summary_info);
        try
        {
            // If the library is not registered yet, the exception is only logged and lib stays
            // null.
            lib = LibraryReal.getLib();
        }
        catch (final NotYetRegisteredException localNotYetRegisteredException)
        {
            Log.e(tag, "", localNotYetRegisteredException);
        }

        Theme.makeCustomActionBar(getSupportActionBar());
        btPrinterMap = new HashMap<String, BluetoothDevice>();
        // Clears any error message left in the "printer" preferences each time the activity is
        // created, before the view state is loaded.
        getApplicationContext().getSharedPreferences("printer", 0).edit().putString("errorMessage", "").commit();

        // Must run after setContentView, because it looks up views in that layout.
        initViewElements(savedInstanceState);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so initViewElements can restore the flags after the activity is recreated. A
        // stored printerdevice still overrides them there.
        outState.putBoolean("isBtSelected", isBtSelected);
        outState.putBoolean("isWifiSelected", isWifiSelected);
        outState.putParcelable("connectedPrinter", connectedPrinter);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // View statuses will be set in onCreate
    }

    /**
     * Initializing and setting of element statuses
     * 
     * @param savedInstanceState
     */
    private void initViewElements(final Bundle savedInstanceState)
    {

        mNoneSelectedIco = (ImageView) findViewById(R.id.activity_printer_summary_info_none_done_ico);

        mBtSelectedIco = (ImageView) findViewById(R.id.activity_printer_summary_info_bt_done_ico);

        mWifiSelectedIco = (ImageView) findViewById(R.id.activity_printer_summary_info_wifi_done_ico);

        mBtConnectionPanel = (LinearLayout) findViewById(R.id.bt_connection_panel);

        mWifiConnectionPanel = (LinearLayout) findViewById(R.id.wifi_connection_panel);

        mConnectedPrinterPanel = (LinearLayout) findViewById(R.id.connected_printer_panel);

        mBtScanProgress = (ProgressBar) findViewById(R.id.bt_printer_scan_indicator);

        mConnectedBtPrinterName = (TextView) findViewById(R.id.conn_device_friendly_name);
        
        mEscPosRadio = (RadioButton)findViewById(R.id.radio_escpos_printer_driver);
        
        mCpclRadio = (RadioButton)findViewById(R.id.radio_cpcl_printer_driver);
        
        m42CharRadio = (RadioButton)findViewById(R.id.radio_42_width);
        
        m27CharRadio = (RadioButton)findViewById(R.id.radio_27_width);
        
        mMerchantReceiptCb = (CheckBox)findViewById(R.id.radio_merchant_receipt);
        
        mCardHolderReceiptCb = (CheckBox)findViewById(R.id.radio_card_holder_receipt);
        
        mCaptureSignatureCb = (CheckBox)findViewById(R.id.radio_capture_signature_receipt);

        // The saved flags are only the starting point. The stored preference read below wins
        // whenever a device is stored.
        if (savedInstanceState != null) {
            isBtSelected = savedInstanceState.getBoolean("isBtSelected");

            isWifiSelected = savedInstanceState.getBoolean("isWifiSelected");

            connectedPrinter = savedInstanceState.getParcelable("connectedPrinter");
        }
        
        String printerDevice = getApplicationContext().getSharedPreferences("printer", 0).getString("printerdevice", null);

        // With no stored device both flags are cleared, so the visibility block at the end hides
        // every panel and shows only the none icon. The radios and checkboxes keep their layout
        // state.
        if (Text.isEmptyOrNull(printerDevice)) {
            isBtSelected = false;
            isWifiSelected = false;
            mBtConnectionPanel.setVisibility(View.GONE);
            mConnectedPrinterPanel.setVisibility(View.GONE);
        } else {
            // Stored format: deviceId|friendlyName|connectionType
            String[] printerDeviceProps = printerDevice.split("\\|");
            // Index 1 is the friendly name. The stored string needs all three fields for the reads
            // at indexes 1 and 2.
            mConnectedBtPrinterName.setText(printerDeviceProps[1]);
            mConnectedPrinterPanel.setVisibility(View.VISIBLE);
            // Type 2 selects the Bluetooth state and hides the scan indicator, and type 1 selects
            // the WiFi state. Any other value leaves the flags as they were restored above.
            if (Integer.valueOf(printerDeviceProps[2]) == 2) {
                mBtScanProgress.setVisibility(View.GONE);
                isBtSelected = true;
                isWifiSelected = false;
            } else if (Integer.valueOf(printerDeviceProps[2]) == 1) {
                isWifiSelected = true;
                isBtSelected = false;
            }
            // The ESCPOSDriver default means a device stored with no driver choice checks
            // mEscPosRadio. A value matching neither string leaves both radios as the layout set
            // them.
            String printerDriver = getApplicationContext().getSharedPreferences("printer", 0).getString("printerdriver", "ESCPOSDriver");
            if (!Text.isEmptyOrNull(printerDriver) && "ESCPOSDriver".equals(printerDriver)) {
                mEscPosRadio.setChecked(true);
            } else if ("CPCLDriver".equals(printerDriver)) {
                mCpclRadio.setChecked(true);
            }
            
            // Only 27 checks the 27-character radio. Anything else checks the 42-character radio,
            // including the default 0 when the key is absent, so a stored 42 and a missing entry
            // give the same result.
            int charsPerLine = getApplicationContext().getSharedPreferences("printer", 0).getInt("printercharsperline", 0);
            if (charsPerLine == 27) {
                m27CharRadio.setChecked(true);
            } else {
                m42CharRadio.setChecked(true);
            }
            
            // When nothing is stored, the card holder receipt defaults to on, and the merchant
            // receipt and signature capture default to off. The boxes are only ever checked here,
            // never unchecked, so a false value keeps the layout's state.
            boolean printCardHolderReceipt = getApplicationContext().getSharedPreferences("printer", 0).getBoolean("printCardHolderReceipt", true);
            boolean printMerchantReceipt = getApplicationContext().getSharedPreferences("printer", 0).getBoolean("printMerchantReceipt", false);
            boolean captureSignatureReceipt = getApplicationContext().getSharedPreferences("printer", 0).getBoolean("captureSignature", false);
            
            if (printCardHolderReceipt) {
                mCardHolderReceiptCb.setChecked(true);
            }
            if (printMerchantReceipt) {
                mMerchantReceiptCb.setChecked(true);
            }
            if (captureSignatureReceipt) {
                mCaptureSignatureCb.setChecked(true);
            }

        }

        // The final visibility depends only on the two flags, so it covers both branches above.
        mBtSelectedIco.setVisibility(isBtSelected ? View.VISIBLE : View.GONE);

        mWifiSelectedIco.setVisibility(isWifiSelected ? View.VISIBLE : View.GONE);

        mNoneSelectedIco.setVisibility(!isBtSelected && !isWifiSelected ? View.VISIBLE : View.GONE);

        mBtConnectionPanel.setVisibility(isBtSelected ? View.VISIBLE : View.GONE);

        mWifiConnectionPanel.setVisibility(isWifiSelected ? View.VISIBLE : View.GONE);

    }

    /**
     * Hides the soft keyboard for the window of the given view. connectWifiPrinter also calls it
     * before connecting.
     */
    public void onActivityBckgClick(View v)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(PrinterSummaryInfo.this.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Switches to no printer. It hides both connection panels and the connected printer panel,
     * clears the scan map, then wipes the stored device and turns off all three receipt options.
     */
    public void onNonePrinterSelected(View v)
    {
        mNoneSelectedIco.setVisibility(View.VISIBLE);

        if (mBtSelectedIco.getVisibility() == View.VISIBLE) {
            mBtSelectedIco.setVisibility(View.GONE);
        }

        if (mBtConnectionPanel.getVisibility() == View.VISIBLE) {
            mBtConnectionPanel.setVisibility(View.GONE);
        }

        mWifiSelectedIco.setVisibility(View.GONE);

        mWifiConnectionPanel.setVisibility(View.GONE);

        mConnectedPrinterPanel.setVisibility(View.GONE);

        isBtSelected = false;

        isWifiSelected = false;

        btPrinterMap.clear();

        // Writing null removes the printerdevice entry, so initViewElements, testPrinterSettings
        // and onReceiptTypeRadioClicked then see no printer. Each option is committed as a
        // separate write.
        getApplicationContext().getSharedPreferences("printer", 0).edit().putString("printerdevice", null).commit();
        getApplicationContext().getSharedPreferences("printer", 0).edit().putBoolean("printCardHolderReceipt", false).commit();
        getApplicationContext().getSharedPreferences("printer", 0).edit().putBoolean("printMerchantReceipt", false).commit();
        getApplicationContext().getSharedPreferences("printer", 0).edit().putBoolean("captureSignature", false).commit();

    }

    /**
     * Switches to Bluetooth and starts a fresh scan. The stored device is left alone until a found
     * row is clicked and its connection test passes.
     */
    public void onBtPrinterSelected(View v)
    {
        if (mBtSelectedIco.getVisibility() == View.GONE) {
            mBtSelectedIco.setVisibility(View.VISIBLE);
        }

        if (mBtConnectionPanel.getVisibility() == View.GONE) {
            mBtConnectionPanel.setVisibility(View.VISIBLE);
        }

        mWifiSelectedIco.setVisibility(View.GONE);

        mWifiConnectionPanel.setVisibility(View.GONE);
        
        mConnectedPrinterPanel.setVisibility(View.GONE);

        mNoneSelectedIco.setVisibility(View.GONE);

        isBtSelected = true;

        isWifiSelected = false;

        btPrinterMap.clear();

        // Remove previously found printer rows, keeping the first child
        if (mBtConnectionPanel.getChildCount() > 0)
        {
            // Removing from the last index down keeps the remaining indexes valid. With four
            // children, indexes 3, 2 and 1 are removed and the row at 0 stays.
            for (int i = mBtConnectionPanel.getChildCount() - 1; i >= 1; i--)
                mBtConnectionPanel.removeViewAt(i);
        }

        // The scan is called on lib directly, so the library must have been registered when
        // onCreate ran.
        scanForBTDevices();
    }

    /**
     * Scanning for Bluetooth printers.
     */
    public void scanForBTDevices()
    {
        // will call the BtScanListener and the methods declared inside
        lib.scanAvailableBtDevices(new BtScanListener()
        {
                              // The containsKey check below turns a device reported more than once
                              // into a single row.
                              @Override
                              public void onDeviceFound(final BluetoothDevice device)
                              {
                                Log.i(tag, "FOUND name= " + device.getName() + "class= " + device.getBluetoothClass().getDeviceClass());

                                final int deviceClass = device.getBluetoothClass().getDeviceClass();

                                // Only devices with a non-empty name and one of these two device
                                // classes are listed, each once. Rows are keyed by address, so
                                // printers that share a name keep separate map entries.
                                if ((!Text.isEmptyOrNull(device.getName()))
                                    && (1664 == deviceClass || 1028 == deviceClass)
                                    && !btPrinterMap.containsKey(device.getAddress()))
                                {
                                  Log.i(tag, "name= " + device.getName() + "device.getBluetoothClass().getDeviceClass() = " + deviceClass);
                                  // Keyed by address, which onBtPrinterClick reads back from the
                                  // tag on the row's name view.
                                  btPrinterMap.put(device.getAddress(), device);

                                  // The false flag gives the row the panel's layout parameters but
                                  // leaves attaching to the addView call below.
                                  LinearLayout printerRow = (LinearLayout)getLayoutInflater().inflate(R.layout.printerrow, mBtConnectionPanel, false);

                                  TextView deviceFriendlyNameTv = (TextView) printerRow.findViewById(R.id.device_friendly_name);
                                  deviceFriendlyNameTv.setText(device.getName());
                                  deviceFriendlyNameTv.setTag(device.getAddress());

                                  mBtConnectionPanel.addView(printerRow);
                                }
                              }

                              @Override
                              public void onDiscoveryComplete(final int statusCode, final String statusMessage)
                              {
                                // Hides the indicator when discovery ends. onBtPrinterClick also
                                // hides it when it stops the scan early.
                                mBtScanProgress.setVisibility(View.GONE);
                              }

                              @Override
                              public void onDiscoveryStart(final int statusCode, final String statusMessage)
                              {
                                mBtScanProgress.setVisibility(View.VISIBLE);
                              }
        });
    }

    /**
     * Handles a click on a found printer row. It stops the scan, builds a DeviceInfo from the
     * tapped device, starts the connection test and moves the selection mark to this row.
     */
    public void onBtPrinterClick(View v)
    {
        lib.stopScanBtDevices();
        mBtScanProgress.setVisibility(View.GONE);

        // Looked up inside the clicked view, so v must be a row inflated in onDeviceFound.
        TextView deviceFriendlyNameTv = (TextView) v.findViewById(R.id.device_friendly_name);

        // The lookup uses the address tagged on the row's name view. onDeviceFound sets that tag
        // to the same address it uses as the map key.
        BluetoothDevice device = btPrinterMap.get((String) deviceFriendlyNameTv.getTag());

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(device.getAddress());
        deviceInfo.setFriendlyName(device.getName());
        deviceInfo.setConnectionType(DeviceInfo.TYPE_BT);

        // The connection is made in the background, and the device is stored only if it connects.
        connectPrinter(deviceInfo);

        // Only one row carries the mark. Clicking the marked row again skips the unhighlight and
        // shows the mark again.
        if (mCurrentSelectedView != null && mCurrentSelectedView != v)
        {
            unhighlightCurrentRow(mCurrentSelectedView);
        }

        mCurrentSelectedView = v;

        highlightCurrentRow(mCurrentSelectedView);
    }

    /**
     * The row that currently shows the selection mark. It is null until the first row click.
     */
    private View mCurrentSelectedView;

    /**
     * A scratch reference that both highlight methods reassign. It holds no lasting state.
     */
    private ImageView mSelectedBtPrinter;

    private void unhighlightCurrentRow(View v)
    {
        mSelectedBtPrinter = (ImageView) v.findViewById(R.id.selected_bt_printer);

        mSelectedBtPrinter.setVisibility(View.GONE);
    }

    private void highlightCurrentRow(View v)
    {
        mSelectedBtPrinter = (ImageView) v.findViewById(R.id.selected_bt_printer);

        mSelectedBtPrinter.setVisibility(View.VISIBLE);

    }

    /**
     * Tests the connection off the UI thread and stores the device only when connect returns true.
     * The printer is disconnected straight after, so the stored string is what testPrinterSettings
     * later reads.
     */
    private void connectPrinter(final DeviceInfo deviceInfo)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(final Void... params)
            {
                Printer mainPrinter = new Printer(deviceInfo);

                if (mainPrinter.connect()) {
                    deviceInfo.setConnected(true);
                    // Written as deviceId|friendlyName|connectionType, the format that
                    // initViewElements and testPrinterSettings split on the bar.
                    getApplicationContext().getSharedPreferences("printer", 0).edit().putString("printerdevice", deviceInfo.getDeviceId() + "|" + deviceInfo.getFriendlyName()+ "|" + deviceInfo.getConnectionType()).commit();
                    mainPrinter.disconnect();
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean connected)
            {
                // onPostExecute runs on the UI thread, so the toast can be shown directly. Success
                // shows nothing.
                if (!connected) {
                    Toast.makeText(getApplicationContext(), "Failed to connect to the printer", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Only switches the view state to WiFi. Unlike onNonePrinterSelected, it leaves the stored
     * device and the scan map alone until connectWifiPrinter runs.
     */
    public void onWifiPrinterSelected(View v)
    {
        mWifiSelectedIco.setVisibility(View.VISIBLE);

        mWifiConnectionPanel.setVisibility(View.VISIBLE);

        mBtSelectedIco.setVisibility(View.GONE);

        mBtConnectionPanel.setVisibility(View.GONE);
        
        mConnectedPrinterPanel.setVisibility(View.GONE);

        mNoneSelectedIco.setVisibility(View.GONE);

        isWifiSelected = true;

        isBtSelected = false;
    }

    /**
     * Takes the typed host from the IP field and uses it as both the device id and the friendly
     * name, then tests it in a background task.
     */
    public void connectWifiPrinter(View v)
    {
        onActivityBckgClick(v);

        // Clears leftover Bluetooth scan results before switching to a WiFi device.
        btPrinterMap.clear();

        // Kept in a field. SocketConnectionTask takes the host from the device info built here.
        mPrinterIP = (EditText) findViewById(R.id.activity_printer_summary_info_ip_input);

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(mPrinterIP.getText().toString());
        deviceInfo.setFriendlyName(mPrinterIP.getText().toString());
        deviceInfo.setConnectionType(DeviceInfo.TYPE_WIFI);

        new SocketConnectionTask().execute(deviceInfo);
    }

    /**
     * Posts the toast to the UI thread, so SocketConnectionTask can call it from doInBackground.
     */
    private void displayStatusMessage(final String mMessage)
    {
        this.runOnUiThread(new Runnable()
        {
                              public void run()
                              {
                                Toast.makeText(PrinterSummaryInfo.this, mMessage, Toast.LENGTH_SHORT).show();
                              }
        });
    }

    /**
     * Tests a WiFi printer by opening a socket and writing a short message. Only if both succeed
     * does it store the device and show it in the connected panel. A failure shows the failed
     * toast, is logged, and stores nothing.
     */
    private class SocketConnectionTask extends AsyncTask<DeviceInfo, Void, Void>
    {

        @Override
        protected Void doInBackground(final DeviceInfo... params)
        {
            Socket connection = null;
            DataOutputStream out = null;
            DataInputStream in = null;

            try
            {
                // Connect to the printer
                displayStatusMessage(getString(R.string.wifi_printer_conn_progress_status_connecting));

                // Only params[0] is used. Its id, the typed host name or IP text, becomes the
                // host, with port 9100. A name that cannot be resolved throws
                // UnknownHostException, and a refused or failed connection throws an IOException.
                connection = new Socket(params[0].getDeviceId(), 9100);

                out = new DataOutputStream(connection.getOutputStream());

                in = new DataInputStream(connection.getInputStream());

                // writeUTF sends a two-byte length followed by the text, so "Test" goes out as 6
                // bytes. Reaching the next line means the socket opened and the write did not
                // throw.
                out.writeUTF("Test");

                // Uses the same bar-separated format as connectPrinter.
                getApplicationContext().getSharedPreferences("printer", 0).edit().putString("printerdevice", params[0].getDeviceId() + "|" + params[0].getFriendlyName()+ "|" + params[0].getConnectionType()).commit();

                displayStatusMessage(getString(R.string.wifi_printer_conn_progress_status_connected) + " " + params[0].getDeviceId());
                
                // View updates must run on the UI thread. The Bluetooth name field is reused to
                // show the WiFi device's name.
                PrinterSummaryInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectedBtPrinterName.setText(params[0].getFriendlyName());
                        mConnectedPrinterPanel.setVisibility(View.VISIBLE);            
                    }
                });

            }

            catch (UnknownHostException uhe)
            {
                // UnknownHostException is a subclass of IOException, so its catch has to come
                // first, or the compiler rejects it as unreachable.
                displayStatusMessage(getString(R.string.wifi_printer_conn_progress_status_failed));
                Log.e(tag, uhe.getMessage(), uhe);
            }

            catch (IOException ioe)
            {
                displayStatusMessage(getString(R.string.wifi_printer_conn_progress_status_failed));
                Log.e(tag, ioe.getMessage(), ioe);
            }

            finally
            {
                // Each close has its own null check and catch. A stream that was never opened, or
                // one close that fails, does not skip the others.
                if (connection != null)
                    try
                    {
                        connection.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e(tag, ioe.getMessage(), ioe);
                        ioe.printStackTrace();
                    }

                if (out != null)
                    try
                    {
                        out.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e(tag, ioe.getMessage(), ioe);
                    }

                if (in != null)
                    try
                    {
                        in.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e(tag, ioe.getMessage(), ioe);
                    }
            }

            return null;
        }

    }
    
    /**
     * Prints a test receipt for the stored device. With no stored device it only shows a toast.
     */
    public void  testPrinterSettings(View v) {
        
        List<Receipt> receipts = new ArrayList<Receipt>();
        
        String testPrinterDevice = getApplicationContext().getSharedPreferences("printer", 0).getString("printerdevice", null);
        
        if (!Text.isEmptyOrNull(testPrinterDevice)) {
            // A stored "id|name|2" gives id, name and type 2, and the type is converted to short
            // for setConnectionType.
            String[] testPrinterDeviceProps = testPrinterDevice.split("\\|");
            DeviceInfo testDeviceInfo = new DeviceInfo();
            testDeviceInfo.setDeviceId(testPrinterDeviceProps[0]);
            testDeviceInfo.setFriendlyName(testPrinterDeviceProps[1]);
            testDeviceInfo.setConnectionType(Integer.valueOf(testPrinterDeviceProps[2]).shortValue());

            receipts.add(createTestReceipt(testDeviceInfo));
            
            // Printing runs on a worker thread through TestPrintAsyncTask.
            new TestPrintAsyncTask().execute(receipts);
        } else {
            Toast.makeText(this, "There is no connected printer", Toast.LENGTH_SHORT).show();
        }

       
    }
    
    /**
     * Only receipts[0] is printed. The device itself is not passed in, only the application
     * context.
     */
    private class TestPrintAsyncTask extends AsyncTask<List<Receipt>, Void, Void>
    {
        @Override
        protected Void doInBackground(List<Receipt>... receipts)
        {
            new PrintUtil().printReceipts(receipts[0], getApplicationContext());
            return null;
        }
    }

    /**
     * Builds a receipt with one emphasised header line, three normal content lines for name, id
     * and type at positions 0 to 2, and one emphasised footer line. Every line is marked as must
     * print.
     */
    private Receipt createTestReceipt(DeviceInfo deviceInfo) {
        Receipt receipt = new Receipt();
        List<ReceiptLine> content = new ArrayList<ReceiptLine>();
        List<ReceiptLine> header = new ArrayList<ReceiptLine>();
        List<ReceiptLine> footer = new ArrayList<ReceiptLine>();

        ReceiptLine r1 = new ReceiptLine();
        r1.setName("Device name");
        r1.setValue(deviceInfo.getFriendlyName());
        r1.setMustPrint(true);
        r1.setFormat(ReceiptLine.Format.Normal);
        r1.setPosition(0);

        ReceiptLine r2 = new ReceiptLine();
        r2.setName("Device id");
        r2.setValue(deviceInfo.getDeviceId());
        r2.setMustPrint(true);
        r2.setFormat(ReceiptLine.Format.Normal);
        r2.setPosition(1);

        ReceiptLine r3 = new ReceiptLine();
        r3.setName("Device type");
        // Any type other than TYPE_BT is printed as WiFi.
        r3.setValue(deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT ? "Bluetooth" : "WiFi");
        r3.setMustPrint(true);
        r3.setFormat(ReceiptLine.Format.Normal);
        r3.setPosition(2);

        ReceiptLine headerLine = new ReceiptLine();
        headerLine.setName("Test");
        headerLine.setValue("Printer test");
        headerLine.setMustPrint(true);
        headerLine.setFormat(ReceiptLine.Format.Emphasis);
        headerLine.setPosition(0);

        ReceiptLine successLine = new ReceiptLine();
        successLine.setName("Test");
        successLine.setValue("Success");
        successLine.setMustPrint(true);
        successLine.setFormat(ReceiptLine.Format.Emphasis);
        successLine.setPosition(0);

        header.add(headerLine);

        content.add(r1);
        content.add(r2);
        content.add(r3);

        footer.add(successLine);

        receipt.setHeader(header);
        receipt.setContent(content);
        receipt.setFooter(footer);
        return receipt;
    }
    
    /**
     * Stores the driver name only for the radio that became checked. The strings match the ones
     * initViewElements compares against.
     */
    public void onPrinterDriverRadioClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.radio_escpos_printer_driver:
                if (checked) {
                    getApplicationContext().getSharedPreferences("printer", 0).edit()
                    .putString("printerdriver", "ESCPOSDriver").commit();
                }
                break;
            case R.id.radio_cpcl_printer_driver:
                if (checked) {
                    getApplicationContext().getSharedPreferences("printer", 0).edit()
                    .putString("printerdriver", "CPCLDriver").commit();

                }
                break;
        }
    }

    /**
     * Stores 42 or 27 as the line width. initViewElements treats any value other than 27 as 42.
     */
    public void onPrinterWidthRadioClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.radio_42_width:
                if (checked) {
                    getApplicationContext().getSharedPreferences("printer", 0).edit()
                    .putInt("printercharsperline", 42).commit();
                }
                break;
            case R.id.radio_27_width:
                if (checked) {
                    getApplicationContext().getSharedPreferences("printer", 0).edit()
                    .putInt("printercharsperline", 27).commit();

                }
                break;
        }
    }
    
    /**
     * Receipt options need a stored device. Without one, all three boxes are unchecked again and
     * nothing is written.
     */
    public void onReceiptTypeRadioClicked(View view) {
        
        String printerDevice = getApplicationContext().getSharedPreferences("printer", 0).getString("printerdevice", null);
        
        if (Text.isEmptyOrNull(printerDevice)) {
            mCardHolderReceiptCb.setChecked(false);
            mMerchantReceiptCb.setChecked(false);
            mCaptureSignatureCb.setChecked(false);
            
            Toast.makeText(this, "Please connect a printer", Toast.LENGTH_SHORT).show();
        } else {
            // Each box writes its current state to its own key, the same keys that
            // initViewElements reads and onNonePrinterSelected clears.
            boolean checked = ((CheckBox) view).isChecked();
            
            switch(view.getId()) {
                case R.id.radio_merchant_receipt:
                    if (checked) {
                        getApplicationContext().getSharedPreferences("printer", 0).edit()
                        .putBoolean("printMerchantReceipt", true).commit();
                    } else {
                        getApplicationContext().getSharedPreferences("printer", 0).edit()
                        .putBoolean("printMerchantReceipt", false).commit();
                    }
                    break;
                case R.id.radio_card_holder_receipt:
                    if (checked) {
                        getApplicationContext().getSharedPreferences("printer", 0).edit()
                        .putBoolean("printCardHolderReceipt", true).commit();
                    } else {
                        getApplicationContext().getSharedPreferences("printer", 0).edit()
                        .putBoolean("printCardHolderReceipt", false).commit();
                    }
                    break;
                case R.id.radio_capture_signature_receipt:
                    if (checked) {
                        getApplicationContext().getSharedPreferences("printer", 0).edit()
                        .putBoolean("captureSignature", true).commit();
                    } else {
                        getApplicationContext().getSharedPreferences("printer", 0).edit()
                        .putBoolean("captureSignature", false).commit();
                    }
                    break;
            }
        }
    }

}
