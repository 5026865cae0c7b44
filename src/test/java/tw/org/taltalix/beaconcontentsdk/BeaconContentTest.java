/*
 * Queries BeaconContent against a local BeaconContentServer that is started on a free port before
 * each test and stopped after it. It checks the parsed Push_message for a listed beacon, a beacon
 * with no push, an unreachable server and failed queries. The server keeps each push query so its
 * fields can be checked.
 */
package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.assertEquals;

import beaconserver.BeaconContentServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentTest {

    private BeaconContentServer server;

    @Before
    public void startServer() throws Exception {
        server = BeaconContentServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void queriesReturnTheServersPushMessageWithTheAccount() {
        BeaconContent content = new BeaconContent(server.address());
        content.setUserAccount("reader01");

        // The first query goes by QR code X-7 and the second by beacon id 7, so pushQueries index
        // 1 is the beacon-id query, which carries the account set on this instance.
        Push_message byQrCode = content.beaconContent("X-7", "demo-app-key");
        assertEquals("https://library.example/coupons/7", byQrCode.getResource());
        assertEquals("借書享咖啡九折", byQrCode.result_content.coupons.get(0).couponBriefDescription);

        Push_message byId = content.beaconContentByBeaconID("7", "demo-app-key");
        assertEquals("coupon", byId.method);
        assertEquals("reader01", server.pushQueries.get(1).get("device_account").getAsString());
        assertEquals("7", server.pushQueries.get(1).get("beacon_id").getAsString());
    }

    @Test
    public void beaconWithoutPushGivesDefaults() {
        // A beacon with no push still yields a message, filled with the same default text in
        // resource and in the first product's sellerName.
        Push_message message = new BeaconContent(server.address()).beaconContentByBeaconID("8", "demo-app-key");
        assertEquals("未指派推播", message.getResource());
        assertEquals("未指派推播", message.result_content.products.get(0).sellerName);
    }

    @Test
    public void unansweredServerGivesQueryError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // When nothing answers, the error text comes back as the resource instead of an exception.
        Push_message message = new BeaconContent("127.0.0.1:" + closedPort).beaconContent("X-7", "demo-app-key");
        assertEquals("查詢發生錯誤", message.getResource());
    }

    @Test
    public void refusedOrMalformedQueryGivesQueryError() {
        // the stand-in answers 404 for a path it doesn't serve
        BeaconContent refusing = new BeaconContent(server.address() + "/missing");
        assertEquals("查詢發生錯誤", refusing.beaconContent("X-7", "demo-app-key").getResource());
        assertEquals("查詢發生錯誤", refusing.beaconContentByBeaconID("7", "demo-app-key").getResource());

        // A QR-code query given the bare id 7 also ends in the error text.
        assertEquals("查詢發生錯誤", new BeaconContent(server.address()).beaconContent("7", "demo-app-key").getResource());
    }
}
