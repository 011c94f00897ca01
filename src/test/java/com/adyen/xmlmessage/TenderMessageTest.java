/*
 * Checks the posregister XML in both directions. A createTender request is filled field by field,
 * written out, and parsed back as a DOM, so the checks look at the text a terminal would receive
 * rather than at the request's getters. Two SOAP replies written as a terminal sends them, a
 * statusTender and a synchronise, are parsed by their classes' static parseXml. The checks cover
 * typed fields, additionalData strings, receipt lines and batch lists. Each test first resets app
 * state with TestApp.fresh.
 */
package com.adyen.xmlmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.util.Collections;

/** The createTender request the app writes and the statusTender and synchronise replies it reads from a terminal. */
@RunWith(RobolectricTestRunner.class)
public class TenderMessageTest {

    /** Filled as RunCreateTender fills it, written as it is sent; the terminal finds amount and reference. */
    @Test
    public void createTenderCarriesAmountAndReference() throws Exception {
        TestApp.fresh();
        CreateTenderRequest request = new CreateTenderRequest();
        request.setMerchantAccount(TestApp.MERCHANT);
        request.setTerminalId("V400m-324688179");
        // The spaces and slashes in this reference are expected back unchanged at the reference
        // check below.
        request.setReference("ABCDE 1/2/25");
        request.setTransactionType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES);
        // The amount is written as the plain integer text "1250" (checked below) together with the
        // currency code.
        request.setAmount(new Amount(1250, "EUR"));
        // The option is expected in the XML under its enum name, ReceiptHandler.
        request.setTenderOptions(Collections.singletonList(TenderOptions.ReceiptHandler));
        // additionalData is set as the caller sets it but is not asserted here.
        request.setAdditionalData(Collections.singletonMap("appinfo.lib", "1.19.4"));

        // Parsing the written message back means an element left out of the output fails the
        // lookups below.
        Document doc = (Document) XmlUtil.parseXml(request.getXmlMessage());
        assertEquals("1250", XmlUtil.getElementValue(doc, "value"));
        assertEquals("EUR", XmlUtil.getElementValue(doc, "currency"));
        assertEquals("ABCDE 1/2/25", XmlUtil.getElementValue(doc, "reference"));
        assertEquals("ReceiptHandler", XmlUtil.getElementValue(doc, "TenderOptions"));
        // The operation element must exist, since the terminal dispatches on it.
        assertNotNull(XmlUtil.getNode(doc, "createTender"));
    }

    /** A final status as a terminal sends it: tender reference, state, amount and receipt are read. */
    @Test
    public void statusTenderReplyGivesStateReferenceAndAmount() throws Exception {
        TestApp.fresh();
        // The reply uses an ns1 prefix bound to the posregister namespace, as a terminal sends it;
        // the parser must find the fields through that prefix.
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><ns1:statusTenderResponse xmlns:ns1=\"http://posregister.services.adyen.com\"><ns1:response>"
                + "<ns1:tenderReference>T-0001</ns1:tenderReference><ns1:state>APPROVED</ns1:state>"
                + "<ns1:resultCode>APPROVED</ns1:resultCode><ns1:authCode>123456</ns1:authCode><ns1:additionalData>"
                + "<entry><key>posAuthAmountValue</key><value>1250</value></entry>"
                + "<entry><key>posAuthAmountCurrency</key><value>EUR</value></entry></ns1:additionalData>"
                + "<ns1:merchantReceipt><ns1:header><ns1:ReceiptLine><ns1:name>Total</ns1:name><ns1:value>EUR 12.50</ns1:value>"
                + "</ns1:ReceiptLine></ns1:header></ns1:merchantReceipt></ns1:response></ns1:statusTenderResponse></soap:Body></soap:Envelope>";

        StatusTenderResponse status = StatusTenderResponse.parseXml(reply);
        assertEquals("T-0001", status.getTenderReference());
        // The state and result code come back as enum constants, not strings, so an unknown value
        // would fail here.
        assertEquals(TenderStates.APPROVED, status.getState());
        assertEquals(PosResultCode.APPROVED, status.getResultCode());
        // Amount details arrive as additionalData key and value pairs and are read back as plain
        // strings.
        assertEquals("1250", status.getAdditionalData().get("posAuthAmountValue"));
        assertEquals("EUR", status.getAdditionalData().get("posAuthAmountCurrency"));
        // The receipt's header list holds one line, whose value text is read as is.
        assertEquals("EUR 12.50", status.getMerchantReceipt().getHeader().get(0).getValue());
    }

    /** A synchronise reply laid out with line breaks gives its one batch and no empty ones. */
    @Test
    public void formattedSynchroniseReplyGivesOnlyItsBatches() throws Exception {
        TestApp.fresh();
        // The newlines and indentation put whitespace-only text nodes between the elements; the
        // parser must not turn them into extra batch entries.
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "<soap:Body><ns1:synchroniseResponse xmlns:ns1=\"http://posregister.services.adyen.com\"><ns1:response>\n"
                + "  <ns1:status>Successful</ns1:status>\n  <ns1:batchSyncList>\n    <ns1:BatchSync>\n"
                + "      <ns1:batchId>41</ns1:batchId>\n      <ns1:syncToProcessorData>batch 41</ns1:syncToProcessorData>\n"
                + "    </ns1:BatchSync>\n  </ns1:batchSyncList>\n</ns1:response></ns1:synchroniseResponse></soap:Body></soap:Envelope>";

        SyncDeviceResponse sync = SyncDeviceResponse.parseXml(reply);
        // Exactly one batch is expected despite the whitespace nodes around BatchSync.
        assertEquals(1, sync.getBatchSyncList().size());
        assertEquals("41", sync.getBatchSyncList().get(0).getBatchId());
        // syncToProcessorData comes back as bytes; the ASCII text decodes the same under any
        // default charset.
        assertEquals("batch 41", new String(sync.getBatchSyncList().get(0).getSyncToProcessorData()));
    }
}
