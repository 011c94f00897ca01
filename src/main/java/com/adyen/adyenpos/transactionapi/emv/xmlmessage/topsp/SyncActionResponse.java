/*
 * Turns an XML reply text into a sync action response holding pspReference, error code and
 * message, and three optional lists, then logs a summary of it. parseXml reads each scalar element
 * from the parsed document and hands the batchActionList, updateList and genericConfigList
 * subtrees to the SyncActionItem, TerminalUpdateItem and GenericConfigData parsers. A soap:Fault
 * then replaces the error message with faultstring. debug renders the filled object from its
 * getters, and parseXml calls it before returning.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SyncActionResponse extends com.adyen.services.posregistersync.SyncActionResponse {

    /**
     * Log tag used when parseXml logs the debug summary.
     */
    private static final String tag = "adyen-lib-" + SyncActionResponse.class.getSimpleName();

    public static SyncActionResponse parseXml(String xmlString) {
        SyncActionResponse syncActionResponse = new SyncActionResponse();

        Document doc = (Document) XmlUtil.parseXml(xmlString);

        // Each scalar is looked up twice, once to test it and once to read it. An empty or missing
        // value is stored as "", so the three string fields are never null after parsing.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "pspReference")))
            syncActionResponse.setPspReference(XmlUtil.getElementValue(doc, "pspReference"));
        else
            syncActionResponse.setPspReference("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorCode")))
            syncActionResponse.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        else
            syncActionResponse.setErrorCode("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorMessage")))
            syncActionResponse.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        else
            syncActionResponse.setErrorMessage("");

        // When a list element is absent its setter is not called, so the list keeps its inherited
        // initial value; debug null-checks each list for that case.
        if (XmlUtil.getNode(doc, "batchActionList") != null) {
            Node node = XmlUtil.getNode(doc, "batchActionList");
            syncActionResponse.setBatchActionList(SyncActionItem.parseXml(node));
        }

        if (XmlUtil.getNode(doc, "updateList") != null) {
            Node node = XmlUtil.getNode(doc, "updateList");
            // TerminalUpdateItem.parseXml returns one entry per element child of the node, or an
            // empty list if there are none.
            syncActionResponse.setUpdateList(TerminalUpdateItem.parseXml(node));
        }

        if (XmlUtil.getNode(doc, "genericConfigList") != null) {
            Node node2 = XmlUtil.getNode(doc, "genericConfigList");
            syncActionResponse.setGenericConfigList(GenericConfigData.parseXml(node2));
        }

        // This check comes after errorMessage was set, so a fault's faultstring overrides any
        // errorMessage element while errorCode stays as read.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "soap:Fault"))) {
            syncActionResponse.setErrorMessage(XmlUtil.getElementValue(doc, "faultstring"));
        }

        Log.i(tag, syncActionResponse.debug());

        return syncActionResponse;
    }

    /**
     * Returns a logging string
     *
     * @return
     *         Returns a logging string
     */
    public String debug() {

        StringBuilder sb = new StringBuilder();
        sb.append("\n\n--------------------\n");
        sb.append("syncActionResponse"  + "\n");
        sb.append("--------------------\n");

        sb.append("pspReference : " + this.getPspReference() + "\n");

        // Error lines appear only when errorCode is non-empty, so an errorMessage without a code
        // is not printed.
        if (!Text.isEmptyOrNull(this.getErrorCode())) {
            sb.append("errorCode    : " + this.getErrorCode() + "\n");
            sb.append("errorMessage : " + this.getErrorMessage() + "\n");
        }

        if (this.getBatchActionList() != null) {
            for (com.adyen.services.posregistersync.SyncActionItem syncActionItem : this.getBatchActionList()) {
                // Each action prints one line as terminalId/batchId/action name, and a null action
                // leaves the last part empty; for example, terminal T1 and batch 7 give "T1/7/".
                sb.append("action       : " + syncActionItem.getTerminalId() + "/" + syncActionItem.getBatchId() + "/" +
                          ((syncActionItem.getAction() != null) ? syncActionItem.getAction().name() : "") +
                          "\n");
            }
        }

        if (this.getUpdateList() != null) {
            for (com.adyen.services.posregistersync.TerminalUpdateItem terminalUpdateItem : this.getUpdateList()) {
                // An update item without syncToTerminalData prints only its terminal id followed
                // by "/".
                sb.append("update       : " + terminalUpdateItem.getTerminalId() + "/" +
                          ((terminalUpdateItem.getSyncToTerminalData() != null) ? (terminalUpdateItem.getSyncToTerminalData().length + " bytes\n") : "\n"));
            }
        }
        if (this.getGenericConfigList() != null) {
            for (com.adyen.services.posregistersync.GenericConfigData genericConfigData : this.getGenericConfigList()) {
                // Like the update lines, a config prints brandModel and then the byte count of
                // syncToTerminal, for example "M1/120 bytes". When that array is null it prints
                // just the trailing "/".
                sb.append("config       : " + genericConfigData.getBrandModel() + "/" +
                          ((genericConfigData.getSyncToTerminal() != null) ? (genericConfigData.getSyncToTerminal().length + " bytes\n") : "\n" ));

            }
        }

        sb.append("--------------------\n");

        return sb.toString();
    }
}
