/*
 * Reads SOAP replies to a txStoreQuery into Transaction and TransactionDetails objects. Both
 * public readers parse the text to a DOM and call verifySuccess, which turns a soap:Fault into an
 * exception, before walking the pos:txStore elements. getListOfTransactions builds a summary
 * Transaction from each one. getTransactionDetails requires exactly one and adds detail fields on
 * top of the same summary. Elements are matched by qualified name, so the reply must use the pos
 * and soap prefixes literally.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.Transaction;
import com.adyen.library.TransactionDetails;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.common.Amount;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LastTransactionsResponse 
{
	private static final String AMOUNT_TAG = "pos:amount";
	private static final String CAPTURE_TAG = "pos:capturePending";
	private static final String CURRENCY_TAG = "pos:currency";
	private static final String MASKED_PAN_TAG = "pos:maskedPan";
	private static final String MERCHANT_REFERENCE_TAG = "pos:merchantReference";
	private static final String POS_ENTRY_MODE_TAG = "pos:posEntryMode";
	private static final String PSP_REFERENCE_TAG = "pos:pspReference";
	private static final String RECEIPT_SET_TAG = "pos:receiptSet";
	private static final String STATE_TAG = "pos:state";	
	private static final String TENDER_REFERENCE_TAG = "pos:tenderReference";
	private static final String TIMESTAMP_TAG = "pos:timestamp";
	private static final String TRANSACTION_TYPE_TAG = "pos:transactionType";
	private static final String VALUE_TAG = "pos:value";
	private static final String TRANSACTION_NODE_TAG = "pos:txStore";
	private static final String TAG_NAMESPACE = "pos";
		
	private static final String FAULT_STRING_TAG = "soap:faultstring";
	private static final String FAULT_TAG = "soap:Fault";
	
	public static List<Transaction> getListOfTransactions(String message) throws Exception
	{
		// Transactions are appended in the document order of the pos:txStore elements, and each
		// add to a CopyOnWriteArrayList copies its backing array.
		List<Transaction> transactionList = new CopyOnWriteArrayList<Transaction>();
		Document document = (Document) XmlUtil.parseXml(message);		
		verifySuccess(document);				
		// getElementsByTagName searches the whole tree, so pos:txStore elements at any depth are
		// picked up.
		NodeList transactions = document.getElementsByTagName(TRANSACTION_NODE_TAG);		
		
		for(int i = 0; i < transactions.getLength(); i++)
		{			
			Node transaction = transactions.item(i);
			transactionList.add(buildTransaction(transaction));
		}		
		return transactionList;
	}
	
	public static TransactionDetails getTransactionDetails(String message) throws Exception
	{		
		Document document = (Document) XmlUtil.parseXml(message);
		verifySuccess(document);
		// The count check below rejects two or more matches as well as none, both with the same
		// IllegalStateException message.
		NodeList transactions = document.getElementsByTagName(TRANSACTION_NODE_TAG);
		
		// Only one transaction should be parsed. If there isn't any, an Exception must be thrown
		if(transactions.getLength() != 1)
			throw new IllegalStateException("The transaction could not be found");			
		return buildTransactionDetails(transactions.item(0));		
	}
	
	/**
	 * Fills a builder from the direct children of one pos:txStore node and ignores any child whose
	 * name it does not know. Each matched child must have text: getFirstChild on an empty element
	 * is null and leads to a NullPointerException, and a state text that is not a
	 * Transaction.State name throws IllegalArgumentException.
	 */
	private static Transaction buildTransaction(Node transaction) throws Exception
	{		
		Transaction.TransactionBuilder transactionBuilder = new Transaction.TransactionBuilder();
		for(int j = 0; j < transaction.getChildNodes().getLength(); j++)
		{
			Node childNode = transaction.getChildNodes().item(j);
			if(TENDER_REFERENCE_TAG.equals(childNode.getNodeName()))
				transactionBuilder.tenderReference(childNode.getFirstChild().getNodeValue());
			else if(PSP_REFERENCE_TAG.equals(childNode.getNodeName()))
				transactionBuilder.pspReference(childNode.getFirstChild().getNodeValue());
			else if(MERCHANT_REFERENCE_TAG.equals(childNode.getNodeName()))
				transactionBuilder.merchantReference((childNode.getFirstChild().getNodeValue()));
			else if(STATE_TAG.equals(childNode.getNodeName()))
				transactionBuilder.state(Transaction.State.valueOf(childNode.getFirstChild().getNodeValue()));
			else if(TIMESTAMP_TAG.equals(childNode.getNodeName()))
				transactionBuilder.timestamp(childNode.getFirstChild().getNodeValue());
			else if(CAPTURE_TAG.equals(childNode.getNodeName()))
				transactionBuilder.capturePending(Boolean.valueOf(childNode.getFirstChild().getNodeValue()));
			else if(AMOUNT_TAG.equals(childNode.getNodeName()))
			{
				// Currency and value come from the amount's own children. The value is parsed as a
				// long, so "1250" becomes 1250L, and a missing child leaves that Amount field
				// unset.
				Amount amount = new Amount();
				for(int k = 0; k < childNode.getChildNodes().getLength(); k++)
				{
					Node amountChildNode = childNode.getChildNodes().item(k);
					if(CURRENCY_TAG.equals(amountChildNode.getNodeName()))
						amount.setCurrency(amountChildNode.getFirstChild().getNodeValue());
					else if(VALUE_TAG.equals(amountChildNode.getNodeName()))
						amount.setValue(Long.valueOf(amountChildNode.getFirstChild().getNodeValue()));
				}
				transactionBuilder.amount(amount);
			}
		}
		return transactionBuilder.build();
	}
	
	/**
	 * Walks the same node twice: first through buildTransaction for the summary fields, then again
	 * for the detail-only children, passing the whole receipt set to Receipt.parseXml.
	 */
	private static TransactionDetails buildTransactionDetails(Node transactionNode) throws Exception
	{
		TransactionDetails.TransactionDetailsBuilder transactionDetailsBuilder = new TransactionDetails.TransactionDetailsBuilder();
		transactionDetailsBuilder.transaction(buildTransaction(transactionNode));
		for(int i = 0; i < transactionNode.getChildNodes().getLength(); i++)
		{
			Node childNode = transactionNode.getChildNodes().item(i);
			if(TRANSACTION_TYPE_TAG.equals(childNode.getNodeName()))
				transactionDetailsBuilder.transactionType(childNode.getFirstChild().getNodeValue());
			else if(MASKED_PAN_TAG.equals(childNode.getNodeName()))
				transactionDetailsBuilder.maskedPan(childNode.getFirstChild().getNodeValue());
			else if(POS_ENTRY_MODE_TAG.equals(childNode.getNodeName()))
				transactionDetailsBuilder.posEntryMode(childNode.getFirstChild().getNodeValue());
			else if(RECEIPT_SET_TAG.equals(childNode.getNodeName()))				
				transactionDetailsBuilder.receiptSet(Receipt.parseXml(childNode));
		}
		return transactionDetailsBuilder.build();
	}
	
	/**
	 * Throws IllegalArgumentException carrying the text of the first soap:faultstring whenever any
	 * soap:Fault element exists. With no fault it returns silently, so the readers above reach
	 * txStore parsing only for non-fault replies.
	 */
	public static void verifySuccess(Document document) throws Exception
	{	
		NodeList fault = document.getElementsByTagName(FAULT_TAG);
		if(fault.getLength() > 0)
		{
			Node faultNode = document.getElementsByTagName(FAULT_STRING_TAG).item(0);
			String errorString = faultNode.getFirstChild().getNodeValue();			
			
			throw new IllegalArgumentException(errorString);
		}
	}
}
