/*
 * Checks the reflective SOAP exchange in RunSoapRequest in two ways. One test calls the private
 * exchange method against a local HTTP server and inspects what arrives. The other scans the main
 * sources for exchangeWith* calls and checks each quoted operation name against the service
 * interface mapped to that entry's suffix. The exchange helper looks the method up by its exact
 * nine-parameter signature, so changing that signature breaks the helper and the first test. The
 * names helper lists the public method names of an interface, inherited ones included, and both
 * the scan and the PosService check compare against it.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adyen.adyenpos.TestApp;
import com.adyen.library.DeviceInfo;
import com.adyen.posregister.PosRegisterService;
import com.adyen.services.payment.PaymentService;
import com.adyen.services.payment.PosService;
import com.adyen.services.posregistersync.PosRegisterSyncService;
import com.adyen.services.posregistration.PosRegistrationService;
import com.adyen.xmlmessage.CreateTenderRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The SOAP exchange every Run* class goes through: the operation name picks the service method, then it is posted. */
@RunWith(RobolectricTestRunner.class)
public class RunSoapRequestTest {

    /** createTender, looked up on PosRegisterService, reaches an HTTP server here; an unknown name sends nothing. */
    @Test
    public void operationReachesTheServer() throws Exception {
        TestApp.fresh();
        // A CopyOnWriteArrayList is used because the server's handler thread adds entries while
        // the test thread reads them.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // URL is built; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each entry is the SOAPAction header, a space, then the body. The assertion below
            // relies on this layout and expects the header to carry the full endpoint URL.
            received.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply is a bare fragment rather than a full envelope, and the assertion below
            // expects exchange to return exactly this text.
            byte[] reply = "<ns1:tenderReference>T-0001</ns1:tenderReference>".getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte length tells the client where the body ends.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // The path has the PosRegister v19 shape, and the port is whichever one the server was
            // given.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/posregister/services/PosRegister/v19";
            CreateTenderRequest request = new CreateTenderRequest();
            request.setMerchantAccount(TestApp.MERCHANT);
            request.setTerminalId("V400m-324688179");
            request.setReference("ABCDE");

            assertEquals("<ns1:tenderReference>T-0001</ns1:tenderReference>",
                    exchange(url, PosRegisterService.class, "createTender", request.getXmlMessage()));
            assertTrue(received.get(0), received.get(0).startsWith(url + " "));
            // (?s) lets . match line breaks, so the body may span lines. n\d accepts any
            // single-digit namespace prefix, such as n0 or n4.
            assertTrue(received.get(0), received.get(0).matches("(?s).*<n\\d:createTender .*<n\\d:reference>ABCDE<.*"));

            // createTenders has no matching method, so exchange returns null. The size check then
            // shows that nothing was posted for it.
            assertNull(exchange(url, PosRegisterService.class, "createTenders", request.getXmlMessage()));
            assertEquals(1, received.size());
        } finally {
            // Stopping with a delay of 0 does not wait for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Every operation name a Run* class passes exists on the service interface its entry looks it up in. */
    @Test
    public void servicesCarryTheNamesTheAppSends() throws Exception {
        // Keys are the text after exchangeWith in a call. For example, exchangeWithPspSync is
        // checked against PosRegisterSyncService.
        Map<String, Class<?>> services = Map.of("Device", PosRegisterService.class, "PspSync", PosRegisterSyncService.class,
                "PspRegister", PosRegistrationService.class, "PspPayment", PaymentService.class);
        // For the text RunSoapRequest.exchangeWithDevice("createTender", group 1 is Device and
        // group 2 is createTender. Only calls whose operation is a string literal match, which is
        // why the PosService constants are checked separately below.
        Pattern call = Pattern.compile("RunSoapRequest\\.exchangeWith(\\w+)\\(\\s*\"(\\w+)\"");
        int checked = 0;
        // The relative path means the test must run with the module directory as its working
        // directory. The try-with-resources block closes the directory walk.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher m = call.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    assertTrue(file + ": " + m.group(2), names(services.get(m.group(1))).contains(m.group(2)));
                    checked++;
                }
            }
        }
        // The lower bound makes the test fail if the pattern stops matching the calls, instead of
        // passing with nothing checked.
        assertTrue("calls found: " + checked, checked >= 15);
        // These operation names come from constants, so the literal-only scan cannot see them;
        // they are checked against PosService directly.
        assertTrue(names(PosService.class).containsAll(Arrays.asList(RunCancelOrRefundPosPayment.CANCEL_OR_REFUND,
                RunCancelOrRefundPosPayment.SCHEDULE_REFUND)));
    }

    private static List<String> names(Class<?> service) {
        return Arrays.stream(service.getMethods()).map(Method::getName).collect(Collectors.toList());
    }

    /** The exchange all five public entries (exchangeWithDevice, exchangeWithPsp*) end in, given a URL. */
    private static Object exchange(String url, Class<?> service, String operation, String body) throws Exception {
        // The parameter types must match the declaration exactly, or getDeclaredMethod throws
        // NoSuchMethodException.
        Method exchange = RunSoapRequest.class.getDeclaredMethod("exchange", String.class, String.class, String.class,
                Class.class, String.class, String.class, Context.class, DeviceInfo.class, boolean.class);
        // setAccessible lets the call go through whatever the method's access level is.
        exchange.setAccessible(true);
        // The null receiver fits a static method. Only the URL, service, operation, body and
        // application context are given real values here.
        return exchange.invoke(null, url, null, null, service, operation, body, RuntimeEnvironment.getApplication(), null, false);
    }
}
