/*
 * Drives a MessageHandler over two in-memory pipes, with the test reading what the app writes and
 * answering as the terminal would. A 1500-byte post runs on its own thread through UrlPostClient.
 * The test expects a setup frame and then two data frames, and acks each one; it then answers with
 * a single response frame and checks that the post returns exactly those bytes. A ping round trip
 * follows. Last, a frame with its final byte altered is shown to fail its CRC check when parsed
 * alone, and to stop the handler when fed into it.
 */
package com.adyen.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.adyen.adyenpos.TestApp;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.BluetoothSerialVersion;
import com.adyen.transport.message.MessageType;
import com.adyen.transport.message.PingRequest;
import com.adyen.transport.message.PingResponse;
import com.adyen.transport.message.UrlPostData;
import com.adyen.transport.message.UrlPostDataAck;
import com.adyen.transport.message.UrlPostSetup;
import com.adyen.transport.message.UrlPostSetupAck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The Bluetooth link: a post tunnelled by UrlPostClient through a MessageHandler and a ping, the test playing the terminal. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void postGoesOverFramesAndABadChecksumDropsTheLink() throws Exception {
        TestApp.fresh();
        BluetoothAdapter.getDefaultAdapter().enable();
        // Both pipes get 8192-byte buffers, larger than the 1024-byte default, so either side can
        // write a whole frame before the other starts reading.
        PipedInputStream appIn = new PipedInputStream(8192);
        PipedOutputStream toApp = new PipedOutputStream(appIn);
        PipedInputStream fromApp = new PipedInputStream(8192);
        MessageHandler handler = new MessageHandler("test");
        // The handler reads what the test writes to toApp and writes into fromApp, which the test
        // parses below.
        handler.start(null, appIn, new PipedOutputStream(fromApp), null);

        String url = "http://bluetooth-remote/posregister/services/PosRegister/v19";
        byte[] body = new byte[1500];
        Arrays.fill(body, (byte) 'x');
        // postToUrl blocks until the test sends acks from this thread, so it runs in a FutureTask
        // on a separate thread and its result is collected at the end.
        FutureTask<byte[]> post = new FutureTask<>(() -> new UrlPostClient().postToUrl(handler, url,
                Collections.singletonMap("content-type", "text/xml"), body, 20000));
        new Thread(post).start();

        UrlPostSetup setup = (UrlPostSetup) AbstractMessage.parse(fromApp);
        assertEquals(url, setup.getUrl());
        assertEquals(1500, setup.getContentLength());
        // The connection id from the setup frame is echoed in every ack and reply so the handler
        // can match them to this post.
        Byte id = setup.getConnectionId();
        // The app sends its first data frame only after this acceptance is written, which is why
        // it is parsed next.
        toApp.write(new UrlPostSetupAck(id, UrlPostSetupAck.Status.Online_Url_Accepted).construct());
        UrlPostData first = (UrlPostData) AbstractMessage.parse(fromApp);
        assertEquals(MessageType.urlPostRequestData, first.getMessageType());
        toApp.write(new UrlPostDataAck(MessageType.urlPostRequestDataAck, id, UrlPostDataAck.Status.Ok).construct());
        UrlPostData last = (UrlPostData) AbstractMessage.parse(fromApp);
        assertEquals(MessageType.urlPostRequestFinData, last.getMessageType());
        // Here the body travels in exactly two frames, and the sum checks that no byte was lost or
        // added; the split point itself is not checked.
        assertEquals(1500, first.getBytes().length + last.getBytes().length);
        toApp.write(new UrlPostDataAck(MessageType.urlPostRequestFinDataAck, id, UrlPostDataAck.Status.Ok).construct());

        byte[] reply = "<ns1:tenderReference>T-0001</ns1:tenderReference>".getBytes("UTF-8");
        // The reply fits in one frame, so it goes straight out as fin data; the app must ack it
        // before the post's future completes.
        toApp.write(new UrlPostData(MessageType.urlPostResponseFinData, id, reply).construct());
        assertEquals(MessageType.urlPostResponseFinDataAck, AbstractMessage.parse(fromApp).getMessageType());
        assertArrayEquals(reply, post.get(20, TimeUnit.SECONDS));

        // a ping goes out with the app's serial version and returns once the terminal answers
        FutureTask<Long> ping = new FutureTask<>(handler::ping);
        new Thread(ping).start();
        // The parse runs on its own thread with a timeout, so a ping request that never arrives
        // fails the test after 20 seconds instead of hanging.
        FutureTask<AbstractMessage> sent = new FutureTask<>(() -> AbstractMessage.parse(fromApp));
        new Thread(sent).start();
        PingRequest pingRequest = (PingRequest) sent.get(20, TimeUnit.SECONDS);
        assertEquals(BluetoothSerialVersion.One, pingRequest.getBluetoothSerialVersion());
        toApp.write(new PingResponse(pingRequest.getConnectionId()).construct());
        // ping returns only after the matching response; only a non-negative result is checked.
        assertTrue(ping.get(20, TimeUnit.SECONDS) >= 0);

        byte[] corrupt = new UrlPostData(MessageType.urlPostResponseFinData, id, reply).construct();
        // XOR with 0x5A changes the frame's last byte while leaving its length unchanged.
        corrupt[corrupt.length - 1] ^= 0x5A;
        // Parsing from a standalone stream shows the rejection without touching the handler.
        IOException rejected = assertThrows(IOException.class, () -> AbstractMessage.parse(new ByteArrayInputStream(corrupt)));
        assertTrue(rejected.getMessage(), rejected.getMessage().startsWith("CRC ERROR"));
        assertTrue(handler.isRunning());
        // The same corrupt bytes, written to the handler's input, must end its run; await waits
        // for isRunning to turn false.
        toApp.write(corrupt);
        TestApp.await(() -> !handler.isRunning());
    }
}
