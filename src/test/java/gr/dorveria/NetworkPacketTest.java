/*
 * Checks the app's packets on both sides of the wire: how a reply envelope becomes broadcasts, and
 * how a request is written as a multipart body. The test registers itself with BroadcastTable and
 * records each broadcast type it hears, in order. The reply tests feed a parsed JSON envelope
 * straight to a packet's read method and compare the recorded list. The writing tests call
 * writeData and pick single fields out of the body. The last three send real packets through
 * HTTPNetworkController, to the server an AppRun starts or to a socket that never answers, and
 * wait with AppRun.until.
 */
package gr.dorveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestConnectToNetwork;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestWifiStatus;
import com.dalderia.network.http.serverpackets.auth.AuthRequestForgot;
import com.dalderia.network.http.serverpackets.auth.AuthRequestLogin;
import com.dalderia.network.http.serverpackets.auth.AuthRequestRegister;
import com.dalderia.network.http.serverpackets.auth.AuthRequestUserDataWithHash;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestVersion;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.SystemmessageId;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.model.general.Systemmessage;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.management.UnixOperatingSystemMXBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply envelope and the request body, through the app's own packets. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPacketTest implements BroadcastListenerInterface {

    /**
     * Synchronized because replies to sent packets are broadcast from the app's IO threads while
     * the test thread reads the list in until's conditions. Comparing it with a whole List.of
     * shows which broadcasts came and that no others did.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen() {
        // The reset comes first because resetProcess removes every listener that is not
        // AuthManager, ProductManager or a com.dalderia class, and this test is none of those.
        AppRun.resetProcess();
        BroadcastTable.getInstance().registerListener(this);
    }

    @After
    public void stop() {
        // The table is one shared instance, so without this the finished test object would keep
        // hearing later tests' broadcasts.
        BroadcastTable.getInstance().unregisterListener(this);
        AppRun.closeAll();
    }

    /** A run against the stand-in server, with this test listening again after the reset. */
    private AppRun run(boolean inProcess) {
        // Building an AppRun resets the process again, which drops the listener registered in
        // listen.
        AppRun run = new AppRun(inProcess);
        BroadcastTable.getInstance().registerListener(this);
        return run;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
        // Both callbacks record only the type, so the assertions compare broadcast types and never
        // their data.
        heard.add(type);
        return false;
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        heard.add(type);
        return false;
    }

    /**
     * A reply with no objects; result and message id go in as decimal strings, so reply(0, 0x1403)
     * gives responseid "0" and smid "5123".
     */
    private static JSONObject reply(int result, int smid) throws Exception {
        return new JSONObject("{\"count\":\"0\",\"responseid\":\"" + result + "\",\"smid\":\"" + smid + "\"}");
    }

    @Test
    public void replyEnvelopeRoutesSuccessInterceptedFailureAndError() throws Exception {
        // Result 0 is success; only the arrival of the success broadcast is checked, so contains
        // is enough.
        BambasWebRequestVersion.Create(15).read(reply(0, 0x1403));
        assertTrue(heard.contains(BroadcastTypeApplication.ONVERSIONRESULTOK));

        heard.clear();
        // FAILED with the invalid-hash id is answered by the base and never reaches readImpl
        BambasWebRequestVersion.Create(15).read(reply(1, 0x1253));
        assertEquals(List.of(BroadcastTypeNetwork.SESSION_INVALID_HASH), heard);

        heard.clear();
        // With result 2 the broadcast depends on the message id: this id gives API_NOT_AVAILABLE,
        // the one below PACKET_ERROR.
        BambasWebRequestVersion.Create(15).read(reply(2, 0x1243));
        assertEquals(List.of(BroadcastTypeNetwork.API_NOT_AVAILABLE), heard);

        heard.clear();
        BambasWebRequestVersion.Create(15).read(reply(2, 0x1404));
        assertEquals(List.of(BroadcastTypeNetwork.PACKET_ERROR), heard);
    }

    @Test
    public void replyWithAnUnknownMessageIdStillReachesItsScreen() throws Exception {
        // 0x7777 is no id the app knows, so the message comes without one
        AuthRequestForgot.Create("maria@example.org").read(reply(0, 0x7777));
        assertEquals(List.of(BroadcastTypeApplication.ONRESTORERECEIVE), heard);

        heard.clear();
        AuthRequestUserDataWithHash.Create("hash").read(reply(1, 0x7777));
        // On failure with an unknown id this packet broadcasts nothing at all.
        assertEquals(List.of(), heard);
    }

    @Test
    public void serverMessageIdComesBackAsItsConstant() throws Exception {
        // count 1 means one attached object, read from objid0; 73767 in decimal is 0x12027, the id
        // the constant is named for.
        JSONObject json = new JSONObject("{\"count\":\"1\",\"responseid\":\"0\",\"smid\":\"73767\",\"objid0\":\"x\"}");
        Systemmessage sm = Systemmessage.CreateFromHttp(json);
        assertEquals(SystemmessageId.SM_0x12027, sm.getSystemMessageId());
        assertEquals("x", sm.getObject(0));
        assertEquals("The device was updated.", org.robolectric.RuntimeEnvironment.getApplication().getString(sm.getId()));
    }

    @Test
    public void directPacketWritesMultipartBodyToItsHost() {
        // Port 1 is never contacted: writeData only builds the request, and the URL comes from
        // this host property plus the packet's path.
        System.setProperty("dorveria.host.auth", "http://127.0.0.1:1/auth");
        AuthRequestLogin login = AuthRequestLogin.Create(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, "maria@example.org", "secret", "device-1", null);
        login.writeData();
        assertEquals("http://127.0.0.1:1/auth/0", login.getUrl());
        String boundary = login.getContentDisposition();
        String body = login.getParams();
        // Each part is the boundary line, its header, a blank line, the value and CRLF; the first
        // part carries protocolid 0, matching the "/0" ending the URL.
        assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"protocolid\"\r\n\r\n0\r\n"));
        assertTrue(body.contains("name=\"username\"\r\n\r\nmaria@example.org\r\n"));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
        // the password leaves encoded, the same way each time, and never in plain text
        assertFalse(body.contains("secret"));
        AuthRequestLogin again = AuthRequestLogin.Create(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, "maria@example.org", "secret", "device-1", null);
        again.writeData();
        // Two separately built packets with the same inputs must give the same encoded password.
        assertEquals(field(body, "password"), field(again.getParams(), "password"));
    }

    /**
     * The named part must be present: its value runs from just after its header to the next CRLF.
     */
    private static String field(String body, String name) {
        String start = "name=\"" + name + "\"\r\n\r\n";
        int i = body.indexOf(start) + start.length();
        return body.substring(i, body.indexOf("\r\n", i));
    }

    @Test
    public void registerSendsTheTokenItIsGiven() {
        // as the registration screen passes them: the e-mail as username, no token
        AuthRequestRegister register = AuthRequestRegister.Create(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, "maria@example.org", "secret", "device-1", "");
        register.writeData();
        assertEquals("maria@example.org", field(register.getParams(), "email"));
        // An empty token still gets its own part, with nothing between the blank line and the
        // CRLF, so field returns "".
        assertEquals("", field(register.getParams(), "token"));
    }

    @Test
    public void boardFormValuesArriveAsTyped() {
        AppRun run = run(true);
        // The password holds '&', '=' and a space, which would split or change a URL-encoded form;
        // the server must record it unchanged.
        HTTPNetworkController.getInstance().sendPacket(ARDURequestConnectToNetwork.Create("HomeNet", "x&y=1 2"));
        run.until("the board's answer", () -> heard.contains(BroadcastTypeNetwork.ARDUINO_CONNECT_TO_NETWORK));
        assertEquals("HomeNet", AppRun.server().board("ssid"));
        assertEquals("x&y=1 2", AppRun.server().board("password"));
    }

    @Test
    public void aBoardThatStallsEndsInATimeout() throws Exception {
        // The socket is bound but never answers, so the request waits for the app's own timeout,
        // which must fire within until's 20 seconds.
        try (ServerSocket stalled = new ServerSocket(0)) {
            AppRun run = run(false);
            // Pointed after the run is built, since AppRun(false) leaves the hosts as they are;
            // this aims the board host and port at the silent socket.
            AppRun.pointAt(stalled.getLocalPort());
            HTTPNetworkController.getInstance().sendPacket(ARDURequestWifiStatus.Create());
            run.until("the timeout", () -> heard.contains(BroadcastTypeNetwork.CONNECTION_EXCEPTION_TIMEOUT));
        }
    }

    @Test
    public void sentPacketsLeaveNoConnectionOpen() {
        AppRun run = run(true);
        // The cast works only where the JVM's bean is the Unix one; elsewhere it throws
        // ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 1; i <= 10; i++) {
            HTTPNetworkController.getInstance().sendPacket(BambasWebRequestVersion.Create(15));
            // A copy of i the lambda can capture; waiting for exactly i successes makes each
            // request get its reply before the next is sent.
            int sent = i;
            run.until("reply " + i, () -> Collections.frequency(heard, BroadcastTypeApplication.ONVERSIONRESULTOK) == sent);
        }
        // Settling lets the last connection close; ten connections left open would raise the count
        // by at least ten, past the limit of five.
        run.settle(500);
        assertTrue(os.getOpenFileDescriptorCount() - before < 5);
    }
}
