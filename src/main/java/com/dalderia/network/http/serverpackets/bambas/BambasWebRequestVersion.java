/*
 * Sends the client's version number and broadcasts the server's verdict with the system message
 * attached. readImpl ignores the result status and looks only at the message id. The three known
 * ids become not-supported, needs-update or ok events, and any other id produces no broadcast.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class BambasWebRequestVersion extends ABHTTPServerPacketDirectBambas {

    public static BambasWebRequestVersion Create(int version) {
        return new BambasWebRequestVersion(version);
    }

    private final int _version;


    private BambasWebRequestVersion(int version) {
        super();
        _version = version;
    }

    @Override
    public void writeImpl() {
        // The version is written as an int, unchanged from the factory argument.
        write("version", _version);
    }

    @Override
    protected void readImpl() {
        switch (_sm.getSystemMessageId()) {
            case SM_0x1404:// version not supported
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONVERSIONRESULTNOTSUPPORT, _sm);

                break;
            case SM_0x1405:// version needs update
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONVERSIONRESULTNEEDUPDATE, _sm);

                break;
            case SM_0x1403:// version ok
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONVERSIONRESULTOK, _sm);

                break;
        }
    }

    @Override
    public int getId() {
        return 17;
    }
}
