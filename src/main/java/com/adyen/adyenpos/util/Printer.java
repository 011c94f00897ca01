/*
 * Holds the byte streams to one receipt printer and opens them over Bluetooth RFCOMM or a TCP
 * socket. connect() first tears down any old link. For Bluetooth it then tries up to five times to
 * open an RFCOMM socket on channel 1. For Wi-Fi it starts NetworkTask, which assigns the shared
 * volatile streams from a background thread while connect() waits two seconds. The write overloads
 * all go to the current output stream and log IOExceptions instead of throwing. Several failure
 * paths store an "errorMessage" in the "printer" preferences, which needs a Context.
 */
package com.adyen.adyenpos.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.library.DeviceInfo;
import com.adyen.library.real.BtConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.UUID;

public class Printer
{
    private static final String tag = "adyen-ui-" + Printer.class.getSimpleName();

    /**
     * With this set to true, connect() uses the reflective createRfcommSocket call and skips the
     * service-record branch.
     */
    private static final boolean USE_REFLECTION = true;
    /**
     * Bluetooth attempts made before connect() gives up; only an IOException is followed by a
     * 1-second pause.
     */
    private static final int CONNECTION_RETRY_COUNT = 5;

    private final DeviceInfo device;

    /**
     * Volatile because NetworkTask assigns them on a background thread while connect() and the
     * write methods read them on the caller's thread.
     */
    private volatile InputStream is;
    private volatile OutputStream os;

    /**
     * Used only for Bluetooth links; disconnect closes it only when the device type is Bluetooth.
     */
    private BluetoothSocket socket = null;
    /**
     * Set by NetworkTask once its read loop ends.
     */
    private String printerIp;

    /**
     * Used only to write the failure preference; the one-argument constructor leaves it null until
     * connect(Context) sets it.
     */
    private Context context;

    /**
     * No streams are open yet, so connect() must succeed before any write.
     */
    public Printer(DeviceInfo device)
    {
        this.device = device;
    }

    /**
     * Takes streams that are already open, so writes work without calling connect().
     */
    public Printer(DeviceInfo device, InputStream is, OutputStream os, Context context)
    {
        this.device = device;
        this.context = context;
        this.is = is;
        this.os = os;
    }

    public DeviceInfo getDevice()
    {
        return device;
    }

    // ///////////////////////// Connection handling

    public boolean connect(Context context)
    {
        // Stores the context first, so the failure paths in connect() can write the error
        // preference.
        this.context = context;
        return connect();
    }

    public boolean connect()
    {
        // Any previous link is closed first, so a repeated connect replaces the old streams.
        disconnect();
        is = null;
        os = null;

        // connection type 2: bluetooth
        if (device.getConnectionType() == DeviceInfo.TYPE_BT)
        {
            BluetoothDevice btDevice = BtConnection.getRemoteDevice(device.getDeviceId());

            Log.i(tag, String.format("Got remote device address:%s name:%s", btDevice.getAddress(), btDevice.getName()));
            // Used only when reflection is turned off.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            for (int i = 0; i < CONNECTION_RETRY_COUNT; i++)
            {
                try
                {
                    if (USE_REFLECTION)
                    {
                        Log.d(tag, "Creating socket binding using reflection...");
                        try
                        {
                            // Looks up createRfcommSocket(int) at run time and opens channel 1.
                            // Each reflection failure is logged and saved as "errorMessage", and
                            // socket keeps its previous value.
                            Method m = btDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                            socket = (BluetoothSocket)m.invoke(btDevice, Integer.valueOf(1));
                            Log.d(tag, "Socket binding with reflection was successful!");
                        }
                        catch (NoSuchMethodException e)
                        {
                            Log.w(tag, "", e);
                            SharedPreferences shared = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
                            Editor editor = shared.edit();
                            editor.putString("errorMessage", "Failed to connect to printer \n" + e);
                            editor.commit();
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.w(tag, "", e);
                            SharedPreferences shared = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
                            Editor editor = shared.edit();
                            editor.putString("errorMessage", "Failed to connect to printer \n" + e);
                            editor.commit();
                        }
                        catch (IllegalAccessException e)
                        {
                            Log.w(tag, "", e);
                            SharedPreferences shared = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
                            Editor editor = shared.edit();
                            editor.putString("errorMessage", "Failed to connect to printer \n" + e);
                            editor.commit();
                        }
                        catch (InvocationTargetException e)
                        {
                            Log.w(tag, "", e);
                            SharedPreferences shared = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
                            Editor editor = shared.edit();
                            editor.putString("errorMessage", "Failed to connect to printer \n" + e);
                            editor.commit();
                        }
                    }
                    else
                    {
                        socket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                    }
                    // A null socket ends this attempt with no pause, and the loop moves straight
                    // to the next one.
                    if (socket != null) {
                        socket.connect();
                        Log.d(tag, "Created rfcomm socket ");
                        os = socket.getOutputStream();
                        is = socket.getInputStream();

                        if (os == null || is == null)
                        {
                            // If either stream is missing, the loop moves on to the next attempt
                            // without closing this socket.
                            continue;
                        }

                        return true;
                    }
                }
                catch (IOException e)
                {
                    // A failed connect closes the socket, waits one second and then lets the loop
                    // retry.
                    if (socket != null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e2)
                        {
                            Log.w(tag, "", e2);
                        }
                    }
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1)
                    {
                        Log.e(tag, "", e1);
                    }
                    Log.e(tag, "", e);
                }
            }
        }
        // connection type 1: ip socket
        else if (device.getConnectionType() == DeviceInfo.TYPE_WIFI)
        {
            // The task runs asynchronously; this method does not wait for it beyond the two-second
            // sleep below.
            NetworkTask networkTask = new NetworkTask();
            networkTask.execute(device);

            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                Log.e(tag, "", e);
            }
        }

        // For Wi-Fi, this is true only if NetworkTask assigned both streams within the two
        // seconds. It is false for unknown connection types.
        return os != null && is != null;
    }

    /**
     * Flushes and closes both streams, closes the Bluetooth socket for Bluetooth devices, always
     * waits 500 ms and always returns true.
     */
    public boolean disconnect()
    {

        if (os != null)
        {
            try
            {
                os.flush();
                os.close();
            }
            catch (IOException e)
            {
                Log.w(tag, "", e);
            }
        }
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Log.w(tag, "", e);
            }
        }
        if (device.getConnectionType() == DeviceInfo.TYPE_BT)
        {
            try
            {
                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException e)
            {
                Log.w(tag, "", e);
            }
        }

        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            Log.w(tag, "", e);
        }

        return true;
    }

    // ///////////////////////// IO convenience

    public void write(byte value)
    {
        // os must already be set, or this throws NullPointerException; an IOException is only
        // logged.
        try
        {
            os.write(value);
        }
        catch (IOException e)
        {
            Log.w(tag, "", e);
        }
    }

    public void write(byte[] bytes)
    {
        try
        {
            os.write(bytes);
        }
        catch (IOException e)
        {
            Log.w(tag, "", e);
        }
    }

    /**
     * OutputStream.write(int) sends only the low 8 bits of value.
     */
    public void write(int value)
    {
        try
        {
            os.write(value);
        }
        catch (IOException e)
        {
            Log.w(tag, "", e);
        }
    }

    public void write(String value)
    {
        try
        {
            // Encodes as UTF-8, so non-ASCII text becomes several bytes, unlike the one-byte
            // mapping in CPCLDriver.convertExtendedAscii.
            write(value.getBytes("UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            Log.w(tag, "", e);
        }
    }

    public String getPrinterIp()
    {
        return printerIp;
    }

    public void setPrinterIp(String printerIp)
    {
        this.printerIp = printerIp;
    }

    /**
     * Background socket connector for Wi-Fi printers; it writes the outer Printer's streams and
     * printerIp directly.
     */
    public class NetworkTask extends AsyncTask<DeviceInfo, byte[], Boolean> {
        Socket nsocket;

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Boolean doInBackground(DeviceInfo... params) {
            // Stays false on success and becomes true only when an exception is caught; connect()
            // does not read this value and checks the streams instead.
            boolean result = false;

            try {
                Log.i(tag, "doInBackground: Creating socket");
                // The device id is "host" or "host:port"; "host:9101" connects to port 9101, and a
                // bare host uses 9100.
                String[] addressParts = params[0].getDeviceId().split(":");

                int port = 9100;
                if (addressParts.length > 1) {
                    port = Integer.parseInt(addressParts[1]);
                }

                SocketAddress sockaddr = new InetSocketAddress(addressParts[0], port);
                nsocket = new Socket();
                // Gives up after 5000 ms, which lands in the catch blocks.
                nsocket.connect(sockaddr, 5000);

                // The streams are published to the outer fields first, then kept open while this
                // loop blocks reading. When the peer ends the stream (read returns -1), the
                // finally block closes them.
                if (nsocket.isConnected()) {
                    is = nsocket.getInputStream();
                    os = nsocket.getOutputStream();
                    Log.i(tag, "doInBackground: Socket created, streams assigned");
                    Log.i(tag, "doInBackground: Waiting for inital data...");
                    byte[] buffer = new byte[4096];
                    int read = is.read(buffer, 0, 4096); //This is blocking
                    while (read != -1) {
                        byte[] tempdata = new byte[read];
                        System.arraycopy(buffer, 0, tempdata, 0, read);
                        publishProgress(tempdata);
                        Log.i(tag, "doInBackground: Got some data");
                        read = is.read(buffer, 0, 4096); //This is blocking
                    }
                }

                // Uses the host name of the connected socket's address.
                printerIp = nsocket.getInetAddress().getHostName();
            } catch (IOException e) {
                Log.e(tag, "", e);
                result = true;
                SharedPreferences shared = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
                Editor editor = shared.edit();
                editor.putString("errorMessage", "Failed to connect to printer \n" + e);
                editor.commit();
            } catch (Exception e) {
                Log.e(tag, "", e);
                result = true;
                SharedPreferences shared = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
                Editor editor = shared.edit();
                editor.putString("errorMessage", "Failed to connect to printer \n" + e);
                editor.commit();
            } finally {
                // Runs on both success and failure, closing the streams and the socket.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (nsocket != null) {
                        nsocket.close();
                    }
                } catch (IOException e) {
                    Log.e(tag, "", e);
                } catch (Exception e) {
                    Log.e(tag, "", e);
                }
                Log.i(tag, "doInBackground: Finished");
            }

            return result;
        }
    }
}
