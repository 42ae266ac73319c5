/*
 * Base for requests to the user-info service. The host comes from Config.getUserinfoHost(), and
 * writeMe adds the session and API fields shared by the personal data, create, update and invoice
 * requests.
 */
package com.dalderia.network.http.serverpackets.peri;

import com.dalderia.Config;

import com.dalderia.network.http.HTTPServerPacketDirect;

import gr.dorveria.bambasclient.datatables.AuthManager;

public abstract class ABHTTPServerPacketDirectPeri extends HTTPServerPacketDirect {

    @Override
    public String getAction() {
        return "";
    }

    @Override
    public String getHost() {
        return Config.getUserinfoHost();
    }

    @Override
    public String getPort() {
        return "";
    }

    @Override
    public void writeMe() {
        // The session key is included only while a user is logged in, because the token comes from
        // the login instance.
        if (AuthManager.getInstance().getLoginInstance().isLoggedIn()) {
            write("sessionkey", AuthManager.getInstance().getLoginInstance().getToken());
        }
        write("apiid", "USERINFO_API_ID_PLACEHOLDER");
        write("apikey", "USERINFO_API_KEY_PLACEHOLDER");
        write("eop", "");
    }
}
