/*
 * Turns the children of a BatchSyncs XML element into a list of posregister BatchSync objects, one
 * per element child, reading batchId and syncToProcessorData text from each child. The static
 * parseXml is the only entry point and keeps no state between calls.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BatchSync extends com.adyen.posregister.BatchSync {

    /**
     * Parse BatchSyncs nodes
     */
    public static List<com.adyen.posregister.BatchSync> parseXml(final Node batchSyncsNode) {
        // Stays null when no node is given, so callers must tell a null result (no node) apart
        // from an empty list (a node with no element children).
        List<com.adyen.posregister.BatchSync> lBatchSyncs = null;
        if (batchSyncsNode != null) {
            lBatchSyncs = new ArrayList<com.adyen.posregister.BatchSync>();
            NodeList lNodes = batchSyncsNode.getChildNodes();
            if (lNodes != null && lNodes.getLength() != 0) {
                // Every element child gets one BatchSync entry; whitespace text nodes between
                // elements are skipped.
                for (int i = 0; i < lNodes.getLength(); i++) {
                    Node n = lNodes.item(i);
                    if (n.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    com.adyen.posregister.BatchSync lBatchSync = new com.adyen.posregister.BatchSync();
                    if (XmlUtil.getNode(batchSyncsNode, "batchId") != null) {
                        lBatchSync.setBatchId(XmlUtil.getElementValue(n, "batchId"));
                    }
                    if (XmlUtil.getNode(batchSyncsNode, "syncToProcessorData") != null) {
                        // The text value is turned into bytes with the platform default charset
                        // through String.getBytes().
                        lBatchSync.setSyncToProcessorData(XmlUtil.getElementValue(n, "syncToProcessorData").getBytes());
                    }
                    lBatchSyncs.add(lBatchSync);
                }
            }
        }
        return lBatchSyncs;
    }

}
