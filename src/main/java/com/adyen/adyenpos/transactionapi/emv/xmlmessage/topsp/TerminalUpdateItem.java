package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds an id and a creation time that only debug reads. parseXml builds plain base-class items, so
 * these two fields are never filled on parsed entries.
 */
public class TerminalUpdateItem extends com.adyen.services.posregistersync.TerminalUpdateItem {

    private java.util.Date created; //dateTime
    private String id; // ID of TerminalUpdateItem


    /**
     * Get created
     *
     * @return created
     */
    public Date getCreated() {
        return this.created;
    }

    /**
     * Set created
     *
     * @param _created
     *            created
     */
    public void setCreated(Date _created) {
        this.created = _created;
    }

    /**
     * Get ID of TerminalUpdateItem
     *
     * @return
     *         String with ID value
     */
    public String getId() {
        return this.id;
    }

    /**
     * Set ID of TerminalUpdateItem
     *
     * @param _id
     */
    public void setId(String _id) {
        this.id = _id;
    }

    /**
     * Parse XML for TerminalUpdateItem object
     *
     * @param node
     * @return
     */
    public static List<com.adyen.services.posregistersync.TerminalUpdateItem> parseXml(Node node) {

        // Returns an empty list, never null, when node is null or has no children. Every child
        // element node becomes one entry.
        List<com.adyen.services.posregistersync.TerminalUpdateItem> updateList = new ArrayList<>();

        if (node != null) {
            NodeList nodeItems = node.getChildNodes();
            if (nodeItems != null && nodeItems.getLength() != 0) {
                for (int i = 0; i < nodeItems.getLength(); i++) {
                    Node nodeItem =  nodeItems.item(i);
                    if (nodeItem.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    com.adyen.services.posregistersync.TerminalUpdateItem terminalUpdateItem =
                            new com.adyen.services.posregistersync.TerminalUpdateItem();

                    if (XmlUtil.getNode(nodeItem,"terminalId") != null )
                        terminalUpdateItem.setTerminalId(XmlUtil.getElementValue(nodeItem, "terminalId"));

                    // getBytes encodes the text with the platform default charset.
                    if (XmlUtil.getNode(nodeItem,"syncToTerminalData") != null )
                        terminalUpdateItem.setSyncToTerminalData(XmlUtil.getElementValue(nodeItem, "syncToTerminalData").getBytes());

                    updateList.add(terminalUpdateItem);
                }
            }
        }
        return updateList;
    }

    /**
     * Returns string for logging
     *
     * @return
     *         Returns string for logging
     */
    public String debug() {

        StringBuilder sb = new StringBuilder();
        sb.append("id        : " + this.getId() + "\n");
        sb.append("terminalId        : " + this.getTerminalId() + "\n");
        // Needs syncToTerminalData to be set. new String decodes it with the platform default
        // charset before condensing.
        sb.append("syncToTerminalData: " + Util.getCondensedString(new String(this.getSyncToTerminalData())) + "\n");
        sb.append("created           : " + this.created + "\n");

        return "\n\nTerminalUpdateItem\n" +
                "--------------------------\n" +
                sb.toString() +
                "--------------------------\n";
    }

}
