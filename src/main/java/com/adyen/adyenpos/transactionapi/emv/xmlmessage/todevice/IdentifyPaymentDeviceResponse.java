/*
 * Turns a payment terminal's identify reply, in either SOAP XML or JSON, into a response object
 * and exposes the extra details it carries. parseXml reads named elements into the inherited
 * setters. parseJSON reads a deviceinfo object into the same setters, plus the battery, update and
 * configuration fields declared here. Both routes fill the inherited additional-data map, which
 * the list and string getters later read by fixed keys such as SupportedCurrencies. debug renders
 * the filled fields as text, and parseXml logs that text after each parse.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IdentifyPaymentDeviceResponse extends com.adyen.posregister.IdentifyPaymentDeviceResponse
{
	private static final String tag = "adyen-lib-" + IdentifyPaymentDeviceResponse.class.getSimpleName();
	
	/**
	 * Battery, update flag and configuration version are only filled by parseJSON; after parseXml
	 * they keep their Java defaults of 0 and false.
	 */
	public int batteryPercentage;
	private boolean updateAvailable;
	private int configurationVersion;
	// Soap Fault error
	public String soaperror;

	public static IdentifyPaymentDeviceResponse parseXml(String msg)
	{
		IdentifyPaymentDeviceResponse resp = new IdentifyPaymentDeviceResponse();
		Document document = (Document) XmlUtil.parseXml(msg);

		// The identifyStatus text must match a Status constant name exactly, because Enum.valueOf
		// throws IllegalArgumentException otherwise, and only a non-Error status goes on to read
		// the terminal fields.
		if (!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "identifyStatus")))
		{
			resp.setStatus(Status.valueOf(XmlUtil.getElementValue(document, "identifyStatus")));
			if (Status.Error.name().equals(XmlUtil.getElementValue(document, "identifyStatus")))
			{
				resp.setErrorMessage(XmlUtil.getElementValue(document, "errorMessage"));
			}
			else
			{
				resp.setErrorMessage("");
				resp.setTerminalId(XmlUtil.getElementValue(document, "terminalId"));
				resp.setTerminalMacAddress(XmlUtil.getElementValue(document, "terminalMacAddress"));
				resp.setTerminalConfiguredName(XmlUtil.getElementValue(document, "terminalConfiguredName"));
				resp.setTerminalBrand(XmlUtil.getElementValue(document, "terminalBrand"));
				resp.setTerminalType(XmlUtil.getElementValue(document, "terminalType"));
				resp.setTerminalSerialNumber(XmlUtil.getElementValue(document, "terminalSerialNumber"));
				resp.setTerminalApiVersion(XmlUtil.getElementValue(document, "terminalApiVersion"));
				resp.setTerminalApiVersionUpgrade(XmlUtil.getElementValue(document, "terminalApiVersionUpgrade"));
				resp.setTerminalOsVersion(XmlUtil.getElementValue(document, "terminalOsVersion"));
				resp.setTerminalHardwareVersion(XmlUtil.getElementValue(document, "terminalHardwareVersion"));

				// A missing readyForTender counts as ready. Boolean.valueOf is true only for
				// "true" in any letter case, so a value such as "yes" yields false.
				String value = XmlUtil.getElementValue(document, "readyForTender");
				if (!Text.isEmptyOrNull(value))
				{
					resp.setTerminalReadyForTender(Boolean.valueOf(value));
				}
				else
				{
					resp.setTerminalReadyForTender(true);
				}

				// With no live element the server mode is UNKNOWN rather than
				// DEV_OR_TEST_TERMINAL.
				value = XmlUtil.getElementValue(document, "live");
				if (!Text.isEmptyOrNull(value))
				{
					boolean isLive = Boolean.valueOf(value);
					resp.setTerminalServerMode(isLive ? ServerMode.LIVE_TERMINAL : ServerMode.DEV_OR_TEST_TERMINAL);
				}
				else
				{
					resp.setTerminalServerMode(ServerMode.UNKNOWN);
				}

				// Integer.parseInt is not guarded here, so a non-numeric upgrade counter throws
				// NumberFormatException out of parseXml; an absent one leaves the setter uncalled.
				value = XmlUtil.getElementValue(document, "upgradeLastReceivedInstallOrder");
				if (!Text.isEmptyOrNull(value))
				{
					resp.setUpgradeLastReceivedInstallOrder(Integer.parseInt(value));
				}

				value = XmlUtil.getElementValue(document, "upgradeBytesReceived");
				if (!Text.isEmptyOrNull(value))
				{
					resp.setUpgradeBytesReceived(Integer.parseInt(value));
				}

				// The whole additionalData element is handed to XmlMap.parseXml, and the resulting
				// map is what getCurrencies and the other key getters read.
				if (XmlUtil.getNode(document, "additionalData") != null)
				{
					Node node = XmlUtil.getNode(document, "additionalData");
					resp.setAdditionalData(XmlMap.parseXml(node));
				}
			}
		}
		else if (!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "soap:Fault")))
		{
			// With no identifyStatus, a non-empty soap:Fault marks the reply as Error and keeps
			// its faultstring in soaperror; setErrorMessage is not called. If neither element has
			// text, the status is left as constructed.
			resp.soaperror = XmlUtil.getElementValue(document, "faultstring");
			resp.setStatus(Status.Error);
		}
		Log.i(tag, resp.debug());

		return resp;
	}

	/**
	 * A missing or wrongly typed required key throws JSONException. The exception is logged, and
	 * the response is returned holding only what was set before that key. The status is then set
	 * to Error, with the exception message as the error message.
	 */
	public static IdentifyPaymentDeviceResponse parseJSON(String msg)
	{
		IdentifyPaymentDeviceResponse resp = new IdentifyPaymentDeviceResponse();

		try
		{
			// Every field sits under a top-level deviceinfo object, so a reply without it fails at
			// once and ends with status Error.
			JSONObject jsonObj = (new JSONObject(msg)).getJSONObject("deviceinfo");

			resp.setStatus(Status.IdentityProvided);
			resp.setTerminalId(jsonObj.getString("terminalId"));
			resp.setTerminalMacAddress("");
			// The configured name reuses terminalId, and the MAC address and upgrade version are
			// set to empty strings because this parser reads no keys for them.
			resp.setTerminalConfiguredName(jsonObj.getString("terminalId"));
			resp.setTerminalBrand(jsonObj.getString("terminalBrand"));
			resp.setTerminalType(jsonObj.getString("terminalType"));
			resp.setTerminalSerialNumber(jsonObj.getString("serialNumber"));
			resp.setTerminalApiVersion(jsonObj.getString("adyenVersion"));
			resp.setTerminalApiVersionUpgrade("");
			resp.setTerminalOsVersion(jsonObj.getString("osVersion"));
			resp.setTerminalHardwareVersion(jsonObj.getString("hardwareVersion"));
			// These three keys are required: getInt and getBoolean throw when a key is missing or
			// cannot be coerced, which ends parsing through the catch below.
			resp.setBatteryPercentage(jsonObj.getInt("batteryPercentage"));
			resp.setUpdateAvailable(jsonObj.getBoolean("updateAvailable"));
			resp.setConfigurationVersion(jsonObj.getInt("configurationVersion"));

			resp.setAdditionalData(createAdditionalDataFromJsonInput(jsonObj));

			// readyForTender and live are optional, with the same defaults as parseXml: ready, and
			// UNKNOWN server mode.
			if (jsonObj.has("readyForTender"))
			{
				resp.setTerminalReadyForTender(jsonObj.getBoolean("readyForTender"));
			}
			else
			{
				resp.setTerminalReadyForTender(true);
			}

			if (jsonObj.has("live"))
			{
				resp.setTerminalServerMode(jsonObj.getBoolean("live") ? ServerMode.LIVE_TERMINAL
				        : ServerMode.DEV_OR_TEST_TERMINAL);
			}
			else
			{
				resp.setTerminalServerMode(ServerMode.UNKNOWN);
			}
		}
		catch (JSONException e)
		{
			Log.e(tag, e.getMessage(), e);
			resp.setStatus(Status.Error);
			resp.setErrorMessage(e.getMessage());
		}

		return resp;
	}

	/**
	 * Copies deviceinfo entries into the additional-data keys the getters read. isNull is true for
	 * an absent or JSON-null currencies, which is then skipped. A missing supportedPaymentMethods
	 * throws, is logged here, and the map is returned with at most SupportedCurrencies, so
	 * parseJSON never sees that failure.
	 */
	private static Map<String, String> createAdditionalDataFromJsonInput(JSONObject input)
	{
		Map<String, String> output = new HashMap<String, String>();
		try
		{
			if (!input.isNull("currencies"))
			{
				output.put("SupportedCurrencies", input.getString("currencies"));
			}
			output.put("SupportedPaymentMethods", input.getString("supportedPaymentMethods"));

			if (!input.isNull("deviceAllowedMerchantAccounts") || !"null".equals(input.getString("deviceAllowedMerchantAccounts")))
			{
				output.put("DeviceAllowedMerchantAccounts", input.getString("deviceAllowedMerchantAccounts"));
			}
		}
		catch (JSONException e)
		{
			Log.e(tag, e.getMessage(), e);
		}
		return output;
	}

	public int getBatteryPercentage()
	{
		return batteryPercentage;
	}

	public void setBatteryPercentage(int batteryPercentage)
	{
		this.batteryPercentage = batteryPercentage;
	}

	/**
	 * This returns the boolean read by parseJSON, whereas getUpdateAvailable below returns the raw
	 * UpdateAvailable string from additional data; the two are filled from different places.
	 */
	public boolean isUpdateAvailable()
	{
		return updateAvailable;
	}

	public void setUpdateAvailable(boolean updateAvailable)
	{
		this.updateAvailable = updateAvailable;
	}

	public int getConfigurationVersion()
	{
		return configurationVersion;
	}

	public void setConfigurationVersion(int configurationVersion)
	{
		this.configurationVersion = configurationVersion;
	}

	/**
	 * Splits the stored comma-separated value without trimming, so "EUR, USD" gives "EUR" and "
	 * USD". An absent map or key gives null, and an empty value gives a one-element list holding
	 * "". Arrays.asList returns a fixed-size list, so callers cannot add to it.
	 */
	public List<String> getCurrencies()
	{
		return getAdditionalData() != null && getAdditionalData().containsKey("SupportedCurrencies") ? Arrays
		        .asList(getAdditionalData().get("SupportedCurrencies").split(",")) : null;
	}

	public List<String> getPaymentMethods()
	{
		return getAdditionalData() != null && getAdditionalData().containsKey("SupportedPaymentMethods") ? Arrays
		        .asList(getAdditionalData().get("SupportedPaymentMethods").split(",")) : null;
	}

	public List<String> getDeviceAllowedMerchantAccounts()
	{
		return getAdditionalData() != null && getAdditionalData().containsKey("DeviceAllowedMerchantAccounts") ? Arrays
		        .asList(getAdditionalData().get("DeviceAllowedMerchantAccounts").split(",")) : null;
	}

	/**
	 * Returns 0 when the map or key is missing or the value does not parse; for example "3" gives
	 * 3 and "n/a" gives 0, so callers cannot tell zero from absent.
	 */
	public int getUnconfirmedBatches()
	{
		int value = 0;
		if (getAdditionalData() != null && getAdditionalData().containsKey("UnconfirmedBatches"))
		{
			try
			{
				value = Integer.parseInt(getAdditionalData().get("UnconfirmedBatches"));
			}
			catch (Exception exception)
			{
				value = 0;
			}
		}
		return value;
	}

	public String getUpdateAvailable()
	{
		return getAdditionalData() != null && getAdditionalData().containsKey("UpdateAvailable") ? getAdditionalData()
		        .get("UpdateAvailable") : null;
	}

	public String getPrinterWidthInPixels()
	{
		return getAdditionalData() != null && getAdditionalData().containsKey("PrinterWidthInPixels") ? getAdditionalData()
		        .get("PrinterWidthInPixels") : null;
	}

	@Override
	public String debug()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nIdentifyPaymentDeviceResponse\n");
		sb.append("-----------------------------\n");
		sb.append("Status                         : ").append(getStatus()).append("\n");
		sb.append("IdentifyStatus                 : ").append(getIdentifyStatus()).append("\n");
		// The error branch is taken when either this status or the inherited identify status is
		// Error, and only then is the error message shown in place of the terminal fields.
		if ((getStatus() != null && getStatus() == Status.Error)
		        || (getIdentifyStatus() != null && getIdentifyStatus() == IdentifyStatus.Error))
		{
			sb.append("Error Message                  : " + getErrorMessage() + "\n");
		}
		else
		{
			sb.append("terminalConfiguredName         : ").append(getTerminalConfiguredName()).append("\n");
			sb.append("terminalMacAddress             : ").append(getTerminalMacAddress()).append("\n");
			sb.append("terminalId                     : ").append(getTerminalId()).append("\n");
			sb.append("terminalBrand                  : ").append(getTerminalBrand()).append("\n");
			sb.append("terminalType                   : ").append(getTerminalType()).append("\n");
			sb.append("terminalSerialNumber           : ").append(getTerminalSerialNumber()).append("\n");
			sb.append("terminalApiVersion             : ").append(getTerminalApiVersion()).append("\n");
			sb.append("terminalApiVersionUpgrade      : ").append(getTerminalApiVersionUpgrade()).append("\n");
			sb.append("terminalOsVersion              : ").append(getTerminalOsVersion()).append("\n");
			sb.append("terminalHardwareVersion        : ").append(getTerminalHardwareVersion()).append("\n");
			sb.append("terminalServerMode             : ").append(getTerminalServerMode()).append("\n");
			sb.append("terminalIsReadyForTender       : ").append(isTerminalReadyForTender()).append("\n");
			sb.append("upgradeBytesReceived        : ").append(getUpgradeBytesReceived()).append("\n");
			sb.append("upgradeLastReceivedInstallOrder        : ").append(getUpgradeLastReceivedInstallOrder())
			        .append("\n");
		}

		// Additional data is listed in both branches, in the map's iteration order, with each
		// value passed through Util.getCondensedString.
		if (getAdditionalData() != null)
		{
			for (Map.Entry<String, String> entry : getAdditionalData().entrySet())
			{
				sb.append("additional data                : ").append(entry.getKey()).append("=")
				        .append(Util.getCondensedString(entry.getValue())).append("\n");
			}
		}

		return sb.toString();
	}
}
