/*
 * Logs a user in either by token or by username and password. The password is encrypted once, at
 * construction, and writeImpl sends the fields for the chosen method plus the device id. readImpl
 * prints four reply values, then broadcasts ONAUTHLOGIN with the result and _sm.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.network.Encrypt;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class AuthRequestLogin extends ABHTTPServerPacketDirectAuth {

    private AuthMethod _authMethod;
    public AuthToken _authToken;
    private String _username;
    private String _password;
    private String _deviceid;
    private String _token;

    public static AuthRequestLogin Create(AuthMethod authMethod, AuthToken authToken, String username, String password, String deviceid, String token)
    {
        return new AuthRequestLogin(authMethod, authToken, username, password, deviceid, token);
    }

    private AuthRequestLogin(AuthMethod authMethod, AuthToken authToken, String username, String password, String deviceid, String token)
    {
        _authMethod = authMethod;
        _authToken = authToken;
        _username = username;
        _password = password;
        _deviceid = deviceid;
        _token = token;

        // Encryption runs here even for the token method. The result loses its last character, so
        // an encrypted string of length n is sent as its first n-1 characters, and an empty result
        // makes substring throw.
        String encrypted = Encrypt.EncryptPassword(_password);
        _password = encrypted.substring(0, encrypted.length() - 1);

    }

    @Override
    public void writeImpl()
    {
        write("authmethod", String.valueOf(_authMethod.getId()));
        write("authtoken", String.valueOf(_authToken.getId()));

        // A method other than TOKEN or CREDENTIALS writes neither credential field, yet the method
        // id and device id are still sent.
        switch (_authMethod)
        {
            case TOKEN:
                write("token", _token);
                break;
            case CREDENTIALS:
                write("username", _username);
                write("password", _password);
                break;
        }

        write("phpsessionid", _deviceid);
    }

    @Override
    public void readImpl()
    {
        System.out.println("readImpl");
        // Reply values are read by position (session, user id, role id, active flag) and are only
        // printed.
        String session = readO(0);
        String userId = readO(1);
        String roleId = readO(2);
        String isActive = readO(3);
        System.out.println("session: " + session);
        System.out.println("Theme.DaldeRia "+ userId);
        System.out.println("roleid: "+ roleId);
        System.out.println("isactive: "+ isActive);

        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONAUTHLOGIN, new Object[]{_result, _sm});
    }

    @Override
    public int getId()
    {
        return 0;
    }

}
