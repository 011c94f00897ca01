/*
 * Builds a SOAP txStoreQuery request for the stored transactions of a merchant account and
 * terminal, optionally limited by a count or narrowed to one tender reference. The constructor
 * chosen decides which optional element, if any, getXmlMessage writes. getXmlMessage then streams
 * the envelope through an XmlSerializer and returns the text.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.text.TextUtils;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class LastTransactionsRequest 
{
	private String merchantAccount;
	private String terminalId;
	/**
	 * Zero unless the count constructor was used, and only a positive count is written.
	 */
	private int maxTransactions;	
	/**
	 * Null unless the tender-reference constructor was used.
	 */
	private String tenderReference;
	
	private static final String ENVELOPE_TAG = "Envelope";
	private static final String BODY_TAG = "Body";
	private static final String TX_STORE_QUERY_TAG = "txStoreQuery";
	private static final String REQUEST_TAG = "request";	
	private static final String MERCHANT_ACCOUNT_TAG = "merchantAccount";
	private static final String TERMINAL_ID_TAG = "terminalId";	
	private static final String MAX_TRANSACTION_TAG = "maxTransaction";
	private static final String TENDER_REFERENCE_TAG = "tenderReference";
	
	private static final String tag = "adyen-lib-" + LastTransactionsRequest.class.getSimpleName();
		
	public LastTransactionsRequest(String merchantAccount, String terminalId) {
		this.merchantAccount = merchantAccount;
		this.terminalId = terminalId;
	}
	
	public LastTransactionsRequest(String merchantAccount, String terminalId, int maxTransactions) {
		this(merchantAccount, terminalId);
		this.maxTransactions = maxTransactions;
	}
	
	public LastTransactionsRequest(String merchantAccount, String terminalId, String tenderReference) {
		this(merchantAccount, terminalId);
		this.tenderReference = tenderReference;
	}
	
	/**
	 * Returns the serialized envelope, or an empty string if serialization throws after the error
	 * is logged; in both cases the result is passed to XmlUtil.logPrettyXml.
	 */
	public String getXmlMessage()
    {
		String result = "";
		String soap = "http://schemas.xmlsoap.org/soap/envelope/";
		String posNameSpace = "http://posregister.services.adyen.com";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {			
			serializer.setOutput(writer);
			// The second argument writes standalone="yes" in the XML declaration.
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag(soap, ENVELOPE_TAG);
			// The prefix declarations are written as plain attributes; the pos prefix names the
			// same URI as posNameSpace.
			serializer.attribute("", "xmlns:xsd","http://www.w3.org/2001/XMLSchema");
			serializer.attribute("", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			serializer.attribute("", "xmlns:pos","http://posregister.services.adyen.com");
			{
				serializer.startTag(soap, BODY_TAG);				
				{
					serializer.startTag(posNameSpace, TX_STORE_QUERY_TAG);
					{
						serializer.startTag(posNameSpace, REQUEST_TAG);
						{
							serializer.startTag(posNameSpace, MERCHANT_ACCOUNT_TAG);
							serializer.text(merchantAccount);
							serializer.endTag(posNameSpace, MERCHANT_ACCOUNT_TAG);
							
							serializer.startTag(posNameSpace, TERMINAL_ID_TAG);
							serializer.text(terminalId);
							serializer.endTag(posNameSpace, TERMINAL_ID_TAG);						
							
							// The count takes precedence over the tender reference, so at most one
							// of maxTransaction and tenderReference is written. With the
							// two-argument constructor neither is written: a count of 0 and a null
							// reference send only the account and terminal id.
							if(maxTransactions > 0)
							{								
								serializer.startTag(posNameSpace, MAX_TRANSACTION_TAG);
								serializer.text(String.valueOf(maxTransactions));
								serializer.endTag(posNameSpace, MAX_TRANSACTION_TAG);
							}
							else if(!TextUtils.isEmpty(tenderReference))
							{
								serializer.startTag(posNameSpace, TENDER_REFERENCE_TAG);
								serializer.text(String.valueOf(tenderReference));
								serializer.endTag(posNameSpace, TENDER_REFERENCE_TAG);
							}
						}
						serializer.endTag(posNameSpace, REQUEST_TAG);
					}
					serializer.endTag(posNameSpace, TX_STORE_QUERY_TAG);
				}
				serializer.endTag(soap, BODY_TAG);
			}
			serializer.endTag(soap, ENVELOPE_TAG);			
			serializer.endDocument();
			
			result = writer.toString();
		}	
		catch (Exception e) 
		{
			LogDiagnose.e(tag, "Error occured when building LastTransactions request", e, true);
		}
		
		XmlUtil.logPrettyXml(result);
		return result;			
    }	
}
