/*
 * Updates a user field named by a query id and authorised by a hash. Only UP_PASSWORD is handled:
 * it sends one data value and, on success, broadcasts UP_PASSWORD.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class AuthRequestUserDataUpdateWithHash extends ABHTTPServerPacketDirectAuth {

    public static final String UP_PASSWORD = "UP_PASSWORD";

    private final String _queryId;
    private final String _hash;
    private final String _userId;
    private final String _data0;

    public static AuthRequestUserDataUpdateWithHash Create(String queryid, String hash, String userid, String data0)
    {
        return new AuthRequestUserDataUpdateWithHash(queryid, hash, userid, data0);
    }

    private AuthRequestUserDataUpdateWithHash(String queryid, String hash, String userid, String data0)
    {
        _queryId = queryid;
        _hash = hash;
        _userId = userid;
        _data0 = data0;
    }

    @Override
    public void writeImpl()
    {
        write("hash", _hash);
        write("userid", _userId);
        write("queryuser", _queryId);
        // Other query ids send only the hash, user id and query id, with no data fields. A null
        // query id makes this string switch throw NullPointerException.
        switch (_queryId){
            case UP_PASSWORD:
                write("querydatasize", "1");
                write("querydata0", _data0);
                break;
        }
    }

    @Override
    public void readImpl()
    {
        // Failed results, and successes for any other query id, broadcast nothing.
        switch (_result)
        {
            case SUCCEED:
                switch (_queryId)
                {
                    case UP_PASSWORD:
                        // Listeners get null as the payload, so only the event itself carries
                        // meaning.
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_PASSWORD, null);
                        break;
                }
                break;
        }
    }

    @Override
    public int getId()
    {
        return 21;
    }

}
