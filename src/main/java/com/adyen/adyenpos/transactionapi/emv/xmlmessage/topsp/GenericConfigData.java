/*
 * Turns a node of repeated config records into a list of base-type records, and renders one record
 * as a debug text block. parseXml reads each child element's fields by name and sets only those
 * that are present and non-empty. Numeric fields go through Integer.parseInt, and syncToTerminal
 * is kept as raw bytes. The subclass adds a created date that only debug reads.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericConfigData extends com.adyen.services.posregistersync.GenericConfigData {


  /**
   * Held only on this subclass. parseXml creates base-type records, so the records it returns
   * never carry a created date.
   */
  private Date created;

  public GenericConfigData() {
    super();
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  /**
   * Builds one record per child element of the given node, in document order. A null node, or one
   * with no children, yields an empty list, never null.
   */
  public static List<com.adyen.services.posregistersync.GenericConfigData> parseXml(Node node) {

    List<com.adyen.services.posregistersync.GenericConfigData> batchActionList = new ArrayList<com.adyen.services.posregistersync.GenericConfigData>();
    if (node != null) {

      NodeList children = node.getChildNodes();
      if (children != null && children.getLength() != 0) {

        for (int i = 0; i < children.getLength(); i++) {
          Node child = children.item(i);
          // Skips text, comment and other non-element children, so only element children become
          // records.
          if (child.getNodeType() != Node.ELEMENT_NODE)
            continue;

          com.adyen.services.posregistersync.GenericConfigData genericConfigData = new com.adyen.services.posregistersync.GenericConfigData();

          String value = XmlUtil.getElementValue(child, "brandModel");
          // A missing or empty value leaves the setter uncalled, so the field keeps whatever
          // default the base type gives it.
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setBrandModel(value);
          value = XmlUtil.getElementValue(child, "version");
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setVersion(value);
          value = XmlUtil.getElementValue(child, "installOrder");
          // Non-numeric text makes Integer.parseInt throw NumberFormatException, which ends the
          // whole parse with no list returned. For example, "12" sets 12 but "12a" throws.
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setInstallOrder(Integer.parseInt(value));
          value = XmlUtil.getElementValue(child, "length");
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setLength(Integer.parseInt(value));
          value = XmlUtil.getElementValue(child, "totalupdateSegments");
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setTotalupdateSegments(Integer.parseInt(value));
          value = XmlUtil.getElementValue(child, "updateSegment");
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setUpdateSegment(Integer.parseInt(value));
          value = XmlUtil.getElementValue(child, "updateTotalLength");
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setUpdateTotalLength(Integer.parseInt(value));
          value = XmlUtil.getElementValue(child, "syncToTerminal");
          // The text is stored as its bytes in the platform default charset, not decoded. debug
          // turns these bytes back into a String.
          if (!Text.isEmptyOrNull(value))
            genericConfigData.setSyncToTerminal(value.getBytes());


          batchActionList.add(genericConfigData);

        }
      }
    }
    return batchActionList;
  }

  public String debug() {
    StringBuffer sb = new StringBuffer();
    StringBuffer brandModel = new StringBuffer();
    StringBuffer syncToTerminalData = new StringBuffer();

    sb.append("\n\n");
    sb.append("GenericConfigData\n");
    sb.append("--------------------------\n");
    brandModel.append("brandModel        : ").append(this.getBrandModel()).append("\n");
    sb.append(brandModel);
    // A null payload prints as the text null. Otherwise the bytes go back through new String and
    // Util.getCondensedString before printing.
    syncToTerminalData.append("syncToTerminalData: ").append(this.getSyncToTerminal() == null ? null : Util.getCondensedString(new String(this.getSyncToTerminal()))).append("\n");
    sb.append(syncToTerminalData);
    sb.append("created           : ").append(this.created).append("\n");
    sb.append("--------------------------\n");
    return sb.toString();
  }

}
