/*
 * Looks up the user behind a hash, asking for the fields selected by a datamap bit mask. On the
 * two listed failure ids it broadcasts USER_TOKEN_NOT_FOUND; otherwise it broadcasts the user's id
 * string as USER_ID.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DataMapUser;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequestUserDataWithHash extends ABHTTPServerPacketDirectAuth {

    private String _hash;

    public static AuthRequestUserDataWithHash Create(String hash)
    {
        return new AuthRequestUserDataWithHash(hash);
    }

    private AuthRequestUserDataWithHash(String hash)
    {
        _hash = hash;
    }

    @Override
    public void writeImpl()
    {
        // Besides the hash, a datamap bit mask is sent. Flags are ORed onto 0, so with only ID
        // selected the mask equals ID's id, sent as decimal text.
        write("hash", _hash);
        // write datamaps
        write("datamap", String.valueOf(0|
                DataMapUser.ID.getId()
        ));
    }

    @Override
    public void readImpl()
    {
        switch (_result) {
            case FAILED: {
                // Both listed message ids broadcast USER_TOKEN_NOT_FOUND. Any other failure id
                // broadcasts nothing, and so does a failure with no id.
                if (_sm.getSystemMessageId() != null)
                switch (_sm.getSystemMessageId()) {
                    case SM_0x1218: {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_TOKEN_NOT_FOUND, new Object[]{_result, _sm});
                        break;
                    }
                    case SM_0x1220: {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_TOKEN_NOT_FOUND, new Object[]{_result, _sm});
                        break;
                    }
                }
                break;
            }
            // Every result other than FAILED is treated as success and parsed.
            default:

                try {
                    // The user record is JSON text at index 1, not 0. Invalid JSON or a missing id
                    // key throws JSONException, which is printed and leaves nothing broadcast.
                    String json =(String) _sm.getObject(1);
                    JSONObject obj = new JSONObject(json);
                    String userId = obj.getString("id");

                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_ID, userId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public int getId()
    {
        return 22;
    }

}
