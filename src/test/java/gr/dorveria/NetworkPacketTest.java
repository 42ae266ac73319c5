package gr.dorveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalderia.network.http.serverpackets.auth.AuthRequestLogin;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestVersion;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.SystemmessageId;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.model.general.Systemmessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply envelope and the request body, through the app's own packets. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPacketTest implements BroadcastListenerInterface {

    private final List<Object> heard = new ArrayList<>();

    @Before
    public void listen() {
        AppRun.resetProcess();
        BroadcastTable.getInstance().registerListener(this);
    }

    @After
    public void stop() {
        BroadcastTable.getInstance().unregisterListener(this);
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
        heard.add(type);
        return false;
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        heard.add(type);
        return false;
    }

    private static JSONObject reply(int result, int smid) throws Exception {
        return new JSONObject("{\"count\":\"0\",\"responseid\":\"" + result + "\",\"smid\":\"" + smid + "\"}");
    }

    @Test
    public void replyEnvelopeRoutesSuccessInterceptedFailureAndError() throws Exception {
        BambasWebRequestVersion.Create(15).read(reply(0, 0x1403));
        assertTrue(heard.contains(BroadcastTypeApplication.ONVERSIONRESULTOK));

        heard.clear();
        // FAILED with the invalid-hash id is answered by the base and never reaches readImpl
        BambasWebRequestVersion.Create(15).read(reply(1, 0x1253));
        assertEquals(List.of(BroadcastTypeNetwork.SESSION_INVALID_HASH), heard);

        heard.clear();
        BambasWebRequestVersion.Create(15).read(reply(2, 0x1243));
        assertEquals(List.of(BroadcastTypeNetwork.API_NOT_AVAILABLE), heard);

        heard.clear();
        BambasWebRequestVersion.Create(15).read(reply(2, 0x1404));
        assertEquals(List.of(BroadcastTypeNetwork.PACKET_ERROR), heard);
    }

    @Test
    public void serverMessageIdComesBackAsItsConstant() throws Exception {
        JSONObject json = new JSONObject("{\"count\":\"1\",\"responseid\":\"0\",\"smid\":\"73767\",\"objid0\":\"x\"}");
        Systemmessage sm = Systemmessage.CreateFromHttp(json);
        assertEquals(SystemmessageId.SM_0x12027, sm.getSystemMessageId());
        assertEquals("x", sm.getObject(0));
        assertEquals("The device was updated.", org.robolectric.RuntimeEnvironment.getApplication().getString(sm.getId()));
    }

    @Test
    public void directPacketWritesMultipartBodyToItsHost() {
        System.setProperty("dorveria.host.auth", "http://127.0.0.1:1/auth");
        AuthRequestLogin login = AuthRequestLogin.Create(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, "maria@example.org", "secret", "device-1", null);
        login.writeData();
        assertEquals("http://127.0.0.1:1/auth/0", login.getUrl());
        String boundary = login.getContentDisposition();
        String body = login.getParams();
        assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"protocolid\"\r\n\r\n0\r\n"));
        assertTrue(body.contains("name=\"username\"\r\n\r\nmaria@example.org\r\n"));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
        // the password leaves encoded, the same way each time, and never in plain text
        assertFalse(body.contains("secret"));
        AuthRequestLogin again = AuthRequestLogin.Create(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, "maria@example.org", "secret", "device-1", null);
        again.writeData();
        assertEquals(field(body, "password"), field(again.getParams(), "password"));
    }

    private static String field(String body, String name) {
        String start = "name=\"" + name + "\"\r\n\r\n";
        int i = body.indexOf(start) + start.length();
        return body.substring(i, body.indexOf("\r\n", i));
    }
}
