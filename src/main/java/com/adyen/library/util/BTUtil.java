/*
 * Bluetooth helpers that list bonded devices' MAC addresses, match them against the kernel ARP
 * table to find those devices' IP addresses, request and read a device's service UUIDs, and remove
 * a bond. getClientIPs builds on getBtMacAddresses, and both return null instead of throwing when
 * anything fails. The UUID and unpair helpers reach platform methods through reflection where the
 * API level or the public API does not offer them.
 */
package com.adyen.library.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.adyen.library.real.BtConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BTUtil {

	private static final String tag = "adyen-lib-" + BTUtil.class.getSimpleName();

	/**
	 * Parse /proc/net/arp to get the pos's IP.
	 * @return the addresses whose MAC belongs to a bonded bluetooth device, or null on error
	 */
	public static List<InetAddress> getClientIPs(){
		BufferedReader br = null;
		List<InetAddress> result = null;
		try {
			result = new ArrayList<InetAddress>(10);
			String line;
			// A null list means the bonded-device lookup failed, so the whole result is null
			// rather than an empty list.
			List<String> macAddresses = getBtMacAddresses();
			if (macAddresses == null) {
				return null;
			}
			br = new BufferedReader( new FileReader("/proc/net/arp"));
			while ((line = br.readLine()) != null) {
				// The first line of /proc/net/arp is a header starting with "IP address". Every
				// other line splits on runs of spaces into IP, hardware type, flags, MAC, mask and
				// device, so split[3] is the MAC.
				if (!line.startsWith("IP")) { // skip first line
					String[] split = line.split(" +");
					// Only rows whose address text starts with "192" are considered; all other
					// rows are skipped.
					if (split[0].startsWith("192")) {// IP
						InetAddress ip_addr;
						try{
							ip_addr = InetAddress.getByName(split[0]);
							Log.i(tag,split[0]+" "+split[3]);
							for(String macAddress:macAddresses){
								// The comparison ignores case. A MAC that appears twice in
								// macAddresses adds the same IP twice.
								if(macAddress.toLowerCase(Locale.getDefault()).equals(split[3].trim().toLowerCase(Locale.getDefault()))){
									result.add(ip_addr);
								}
							}                	                      
						} catch (Exception e) {
							// A row that fails to parse is logged and skipped, so one bad entry
							// does not discard the rows already matched.
							Log.w(tag, "", e);
						}
					}
				}
			}
		} catch (Exception ignored) {
			LogDiagnose.e(tag, "", ignored,true);
			// Any other failure, including opening or reading the ARP file, drops the partial
			// result.
			result = null;
		} finally {
			try {
				if(br!=null){
					br.close();
				}
			} catch (IOException ignore) {

			}
		}
		return result;
	}

	public static List<String> getBtMacAddresses() {
		List<String> result = null;
		try {
			result = new ArrayList<String>(5);
			for (BluetoothDevice btDev : BtConnection.getBondedDevices()) {
				// Keeps only devices whose state is BOND_BONDED at the moment of this call.
				if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
					String mac_addr = btDev.getAddress();
					result.add(mac_addr);
				}
			}
		} catch (Exception e) {
			result = null;
			LogDiagnose.e(tag, "", e, true);
		}

		return result;
	}

	@TargetApi(15)
	public static void fetchUuidsWithSdp(BluetoothDevice remoteDevice) {
		if(remoteDevice!=null){
			try {
				// From API 15 the method is called directly; below that it is found by name and
				// invoked. Failures on either path are logged and swallowed. The UUIDs arrive
				// later by broadcast, not through this call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					remoteDevice.fetchUuidsWithSdp();
				} else {
					Class[] paramTypes = new Class[0];
					Method uuidMethod = remoteDevice.getClass().getMethod("fetchUuidsWithSdp", paramTypes);
					Object[] params = new Object[0];
					uuidMethod.invoke(remoteDevice, params);
				}
			} catch (Exception e) {
				LogDiagnose.e(tag, "", e,true);  
			}
		}
	}

	public static void unpairDevice(BluetoothDevice device) {
		if(device!=null){
			try {
				// Null parameter arrays select and call the no-argument removeBond. Failures are
				// written only to logcat.
				Method m = device.getClass().getMethod("removeBond", (Class[])null);
				m.invoke(device, (Object[])null);
			} catch (Exception e) {
				Log.e(tag, "", e);
			}
		}
	}

	/**
	 * Return the UUIDs of the given bluetooth device.
	 *
	 * @param remoteDevice the device to get UUIDs of.
	 * @return a list of UUIDs for that given device.
	 * @throws java.lang.reflect.InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 */
	@TargetApi(15)
	public static List<String> getUuids(BluetoothDevice remoteDevice)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		List<String> terminalUuids = new ArrayList<String>();
		ParcelUuid[] uuids = null;
		// Only the reflective path can throw the declared exceptions to the caller.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			uuids = remoteDevice.getUuids();
		} else {
			Class[] paramTypes = new Class[0];
			Object[] paramValues = new Object[0];
			Method getUuidsMethod = remoteDevice.getClass().getMethod("getUuids", paramTypes);
			uuids = (ParcelUuid[]) getUuidsMethod.invoke(remoteDevice, paramValues);
		}
		// Returns an empty list when the device reports no UUIDs. Null entries are skipped, and
		// each UUID is uppercased with the default locale.
		if (uuids != null && uuids.length > 0) {
			for (int i = 0; i < uuids.length; i++) {
				if (uuids[i] != null && uuids[i].getUuid() != null) {
					terminalUuids.add(uuids[i].getUuid().toString().toUpperCase(Locale.getDefault()));
				}
			}
		}

		return terminalUuids;
	}

}
