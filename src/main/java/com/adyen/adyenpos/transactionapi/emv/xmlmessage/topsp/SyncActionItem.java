package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncActionItem extends com.adyen.services.posregistersync.SyncActionItem{
	
	/**
	 * Builds one item per child element of the given node, in document order. The node must not be
	 * null. Action text that is not a SyncAction constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static List<com.adyen.services.posregistersync.SyncActionItem> parseXml(Node node){
		
		List<com.adyen.services.posregistersync.SyncActionItem> batchActionList = new ArrayList<com.adyen.services.posregistersync.SyncActionItem>();
		
		NodeList children = node.getChildNodes();
		
		if(children!=null && children.getLength()!=0){

			for(int i = 0;i<children.getLength();i++){
				Node child = children.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				com.adyen.services.posregistersync.SyncActionItem syncActionItem = new com.adyen.services.posregistersync.SyncActionItem();
				
				if(XmlUtil.getNode(child,"terminalId")!=null)
					syncActionItem.setTerminalId(XmlUtil.getElementValue(child,"terminalId"));
				
				if(XmlUtil.getNode(child,"batchId")!=null)
					syncActionItem.setBatchId(XmlUtil.getElementValue(child,"batchId"));
		
				if(XmlUtil.getNode(child,"action")!=null)
					syncActionItem.setAction(com.adyen.services.posregistersync.SyncActionItem.SyncAction.valueOf(XmlUtil.getElementValue(child,"action")) );
				
			  batchActionList.add(syncActionItem);
			
			}
		}

		
		return batchActionList;
	}
  


}
