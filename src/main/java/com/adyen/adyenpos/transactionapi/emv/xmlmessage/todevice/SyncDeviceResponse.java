/*
 * Builds a synchronise response either from SOAP XML or from JSON. The XML path reads the request
 * reference, error message, status and batch sync list, and logs the debug text before returning.
 * The JSON path reads only an "OK" status.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.SynchroniseResponse;
import com.adyen.util.Text;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SyncDeviceResponse extends SynchroniseResponse {
	private final static String tag = "adyen-lib-" + SyncDeviceResponse.class.getSimpleName();

	/**
	 * Parses SyncDeviceResponse from the XML, does not validate
	 * @param xml
	 */
	public static SyncDeviceResponse parseXml(String xml) {

		SyncDeviceResponse syncDeviceResponse = new SyncDeviceResponse();

        Document xmlDocument = (Document) XmlUtil.parseXml(xml);
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "requestReference")))
        	syncDeviceResponse.setRequestReference(XmlUtil.getElementValue(xmlDocument, "requestReference"));
        else
        	syncDeviceResponse.setRequestReference("");
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "errorMessage")))
        	syncDeviceResponse.setErrorMessage(XmlUtil.getElementValue(xmlDocument, "errorMessage"));
        else
        	syncDeviceResponse.setErrorMessage("");
        // SynchroniseStatus.valueOf is not guarded here, so a status text that is not an exact
        // constant name throws out of parseXml.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "status")))
        	syncDeviceResponse.setStatus(SynchroniseStatus.valueOf(XmlUtil.getElementValue(xmlDocument, "status")));
        else
        	syncDeviceResponse.setStatus(null);
        
        Node batchSyncListNode = XmlUtil.getNode(xmlDocument, "batchSyncList");
        // The node is passed to BatchSync.parseXml without the null check used for the other
        // lookups here.
        syncDeviceResponse.setBatchSyncList(BatchSync.parseXml(batchSyncListNode));
        
        // This runs after status and message are read, so an "Already installed" message overrides
        // whatever status the server sent: the response becomes Successful with an empty message.
        if ("Already installed".equals(syncDeviceResponse.getErrorMessage())) {
            Log.d(tag, "SyncDeviceResponse has been manipulated. Already installed is not an error.");
            syncDeviceResponse.setErrorMessage("");
            syncDeviceResponse.setStatus(SynchroniseStatus.Successful);
        }
        
		Log.i(tag, syncDeviceResponse.debug());
		
	    return syncDeviceResponse;
	}

    /**
     * Any status other than "OK" leaves the status unset. Bad JSON or a missing status key throws
     * JSONException, which is printed, and an otherwise empty response is returned.
     */
    public static SyncDeviceResponse parseJson(String json) {
        SyncDeviceResponse syncDeviceResponse = new SyncDeviceResponse();
        try {
            final JSONObject jsonObject = new JSONObject(json);
            if ("OK".equals(jsonObject.getString("status"))) {
                syncDeviceResponse.setStatus(SynchroniseStatus.Successful);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncDeviceResponse;
    }

	@Override
	public String debug() {
	    return super.debug();
	}

}
