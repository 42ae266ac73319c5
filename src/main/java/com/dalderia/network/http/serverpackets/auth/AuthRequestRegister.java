/*
 * Registers a new account. The constructor encrypts the password, and writeImpl sends the email,
 * token, password and device id with fixed language, role and token type values. readImpl prints
 * four reply values and broadcasts ONREGISTERRESULT with the result and _sm.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.network.Encrypt;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class AuthRequestRegister extends ABHTTPServerPacketDirectAuth {

    private AuthMethod _authMethod;
    public AuthToken _authToken;
    private String _username;
    private String _password;
    private String _deviceid;
    private String _token;

    public static AuthRequestRegister Create(AuthMethod authMethod, AuthToken authToken, String username, String password, String deviceid, String token)
    {
        return new AuthRequestRegister(authMethod, authToken, username, password, deviceid, token);
    }

    private AuthRequestRegister(AuthMethod authMethod, AuthToken authToken, String username, String password, String deviceid, String token)
    {
        _authMethod = authMethod;
        _authToken = authToken;
        _username = username;
        _password = password;
        _deviceid = deviceid;
        _token = token;

        // encrypt password
        String encrypted = Encrypt.EncryptPassword(_password);
        // As in login, the encrypted string loses its last character, so a length-n result is sent
        // as n-1 characters; an empty one makes substring throw.
        _password = encrypted.substring(0, encrypted.length() - 1);

    }

    @Override
    public void writeImpl()
    {
        // Unlike login, the method id goes under the key method rather than authmethod.
        write("method", String.valueOf(_authMethod.getId()));
        write("authtoken", String.valueOf(_authToken.getId()));

        // The username is sent as the email, and token and password are both written whatever the
        // method.
        write("email", _username);
        write("token", _token);

        write("password", _password);
        write("language", "0");
        write("roleid", "0");
        write("tokentype", "2");

        // The device id fills both phpsessionid and devicename.
        write("phpsessionid", _deviceid);

        write("devicename", _deviceid);

    }

    @Override
    public void readImpl()
    {
        System.out.println("readImpl");
        String session = readO(0);
        String userId = readO(1);
        String roleId = readO(2);
        String isActive = readO(3);
        System.out.println("session: " + session);
        System.out.println("userid: "+ userId);
        System.out.println("roleid: "+ roleId);
        System.out.println("isactive: "+ isActive);

        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONREGISTERRESULT, new Object[]{_result, _sm});
    }

    @Override
    public int getId()
    {
        return 1;
    }

}
