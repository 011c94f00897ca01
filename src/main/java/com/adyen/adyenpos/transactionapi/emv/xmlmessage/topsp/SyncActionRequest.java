/*
 * Serializes the inherited sync-action fields into a SOAP envelope with a syncAction request body
 * and returns it as a string. posRegisterId is always written, terminalId and merchantAccount only
 * when non-empty, and includeGenericConfig only when not null. The content and existingConfigItems
 * lists are written only when they hold at least one entry, with each entry becoming its own
 * wrapper element inside a list element. The XML and a debug summary are logged before return, and
 * any serialization failure yields an empty string.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SyncActionRequest extends com.adyen.services.posregistersync.SyncActionRequest{
		
	/**
	 * Log tag used by both the failure log and the debug log.
	 */
	private static final String tag = "adyen-lib-" + SyncActionRequest.class.getSimpleName();
	
	
	
	public String getXmlMessage(){	  		
	
		// Only replaced after endDocument, so a failure at any step returns this empty value
		// instead of a partial document.
		String xml="";
		
		String soapNs		= "http://schemas.xmlsoap.org/soap/envelope/";
		String postregistersyncNs = "http://posregistersync.services.adyen.com";
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			
			serializer.setOutput(writer);
			// Writes a UTF-8 declaration with standalone=true.
			serializer.startDocument("UTF-8", true);
			
			
			
      serializer.startTag(soapNs, "Envelope");
      serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      
				serializer.startTag(soapNs, "Body");					

        // ********** start service node ***************
          
          serializer.startTag(postregistersyncNs, "syncAction");					
          
            // ********* start request node
            
            serializer.startTag(postregistersyncNs, "request");
              
              //posRegisterId
              serializer.startTag(postregistersyncNs, "posRegisterId");					  
              // posRegisterId has no emptiness check, unlike the fields after it.
              serializer.text(super.getPosRegisterId());
              serializer.endTag(postregistersyncNs, "posRegisterId");

              //terminalId
              if(!Text.isEmptyOrNull(super.getTerminalId())){
                serializer.startTag(postregistersyncNs, "terminalId");					  
                serializer.text(super.getTerminalId());
                serializer.endTag(postregistersyncNs, "terminalId");
              }
              
              //merchantAccount
              if(!Text.isEmptyOrNull(super.getMerchantAccount())){
                serializer.startTag(postregistersyncNs, "merchantAccount");					  
                serializer.text(super.getMerchantAccount());
                serializer.endTag(postregistersyncNs, "merchantAccount");
              }
              
              //includeGenericConfig
              if(super.getIncludeGenericConfig()!=null){
                serializer.startTag(postregistersyncNs, "includeGenericConfig");					  
                // The string is passed through as element text with no conversion, so it is sent
                // exactly as stored.
                serializer.text(super.getIncludeGenericConfig());
                serializer.endTag(postregistersyncNs, "includeGenericConfig");
              }  
              
              // getContent is read once into a local, so the null check and the loop use the same
              // list.
              List<com.adyen.services.posregistersync.SyncItem> syncItemList = super.getContent();
              // A null list and an empty list are treated alike: the content element is left out
              // entirely rather than sent empty.
              if(syncItemList!=null && syncItemList.size()>0){

                serializer.startTag(postregistersyncNs, "content");
                
                    for(com.adyen.services.posregistersync.SyncItem value:syncItemList){
  
                      // Every SyncItem always carries terminalId, batchId and partial, in that
                      // order.
                      serializer.startTag(postregistersyncNs, "SyncItem");
                        //terminalId
                        serializer.startTag(postregistersyncNs, "terminalId");                   
                        serializer.text(value.getTerminalId());
                        serializer.endTag(postregistersyncNs, "terminalId");
                        
                        //batchId
                        serializer.startTag(postregistersyncNs, "batchId");                   
                        serializer.text(value.getBatchId());
                        serializer.endTag(postregistersyncNs, "batchId");
                        
                        //partial
                        serializer.startTag(postregistersyncNs, "partial");                   
                        // partial is written as the literal text true or false; for example, a
                        // partial item is sent as true.
                        serializer.text((value.getPartial()?"true":"false"));
                        serializer.endTag(postregistersyncNs, "partial");
                        
                      serializer.endTag(postregistersyncNs, "SyncItem");  
                  }
              
                serializer.endTag(postregistersyncNs, "content");
              }
              
              List<ExistingGenericConfigItem> existingConfigItem = super.getExistingConfigItems();
              // Same rule as for content: the existingConfigItems wrapper appears only when at
              // least one item exists.
              if(existingConfigItem!=null && existingConfigItem.size()>0){

                serializer.startTag(postregistersyncNs, "existingConfigItems");
                
                    for(ExistingGenericConfigItem value:existingConfigItem){
  
                      serializer.startTag(postregistersyncNs, "ExistingGenericConfigItem");
                       
                        //brandModel
                        String brandModel = value.getBrandModel();
                        serializer.startTag(postregistersyncNs, "brandModel");                   
                        // brandModel is always emitted, as an empty element when null, while
                        // version is dropped when null or empty. For example, an item with a brand
                        // set and an empty version produces only a brandModel element.
                        serializer.text(brandModel!=null?brandModel:"");
                        serializer.endTag(postregistersyncNs, "brandModel");
                        
                        //version
                        if(!Text.isEmptyOrNull(value.getVersion())){
                          serializer.startTag(postregistersyncNs, "version");                   
                          serializer.text(value.getVersion());
                          serializer.endTag(postregistersyncNs, "version");
                        }
                      
                      serializer.endTag(postregistersyncNs, "ExistingGenericConfigItem");  
                  }
              
                serializer.endTag(postregistersyncNs, "existingConfigItems");
              }  
              
            serializer.endTag(postregistersyncNs, "request");
            
            // ********* end request node
              
          serializer.endTag(postregistersyncNs, "syncAction");					
          

        // ********** end service node ***************		
          
			serializer.endTag(soapNs, "Body");
      serializer.endTag(soapNs, "Envelope");
			serializer.endDocument();
			
			xml = writer.toString();
				
		} catch (Exception e) {
			// The failure is logged and not rethrown, so xml stays empty.
			LogDiagnose.e(SyncActionRequest.tag, "", e, false);
		}
		
    // Both logs run even after a failure, so an empty document is also passed to the pretty
    // logger.
    XmlUtil.logPrettyXml(xml);
    
    Log.i(SyncActionRequest.tag, debug());
		return xml;
	}
	
	/**
	 * Builds a multi-line summary of the same fields. Unlike getXmlMessage, it prints null and
	 * empty values as they are instead of leaving them out, so an unset version prints as null.
	 */
	public String debug(){
		
		  StringBuffer sb = new StringBuffer("\n\nSyncActionRequest\n")
        .append("-----------------\n")
        .append( "posRegisterId       : ").append(super.getPosRegisterId()).append("\n")
        .append( "terminalId       : ").append(super.getTerminalId()).append("\n")
        .append( "merchantAccount       : ").append(super.getMerchantAccount()).append("\n")
        .append( "includeGenericConfig: ").append(super.getIncludeGenericConfig()).append("\n");
		  
		  // Lists are printed only when non-empty, as one block per entry, mirroring the XML
		  // output.
		  if( super.getContent()!=null && super.getContent().size()>0){
        for(com.adyen.services.posregistersync.SyncItem value :super.getContent()){
          sb.append("syncItem\n")
              .append("terminalId        : ").append(value.getTerminalId()).append("\n")
              .append("batchId           : ").append(value.getBatchId()).append("\n")
              .append("partial           : ").append((value.getPartial()?"true":"false")).append("\n");
        }
		  }
      if( super.getExistingConfigItems()!=null && super.getExistingConfigItems().size()>0){
        for(ExistingGenericConfigItem value:super.getExistingConfigItems()){
          sb.append("existingGenericConfigItem\n")
            .append("brandModel        : ").append(value.getBrandModel()).append("\n")
            .append("version           : ").append(value.getVersion()).append("\n");
        }
      }
    
      sb.append("-----------------\n");    
      return sb.toString();


		
	}
}
