/*
 * Asks for a command on one device under id 0x20: the target id, command id and one data value are
 * written as targetid, cmdid and data0 beside the shared auth fields. The reply only decides which
 * broadcast fires, not its content.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class BambasWebRequestDeviceCommandCreate extends ABHTTPServerPacketDirectBambas {

    private final String _devid;
    private final String _cmdid;
    private final String _data0;


    public static BambasWebRequestDeviceCommandCreate Create(String devid, String cmdid, String data0) {
        return new BambasWebRequestDeviceCommandCreate(devid, cmdid, data0);
    }

    @Override
    public int getId() {
        return 0x20;
    }


    private BambasWebRequestDeviceCommandCreate(String devid, String cmdid, String data0) {
        _devid = devid;
        _cmdid = cmdid;
        _data0 = data0;

    }

    @Override
    public void writeImpl() {
        write("targetid", _devid);
        write("cmdid", _cmdid);
        write("data0", _data0);
    }

    @Override
    public void readImpl() {
        System.out.println("readImpl: " + this.getClass().getSimpleName());

        switch (_result) {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
                break;
            // Every result other than FAILED, ERROR included, lands here and broadcasts
            // COMMAND_DATA with no payload, whatever message id came back.
            default:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.COMMAND_DATA, null);
                break;
        }
    }
}
