/*
 * Sends a device id and sensor value as devid and sensor under id 0x14. Only a FAILED result is
 * reported, as ON_SYSTEM_ERROR with the system message; ERROR and success fire no broadcast, so
 * callers hear nothing when the write succeeds.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class BambasWebRequestDeviceDataCreate extends ABHTTPServerPacketDirectBambas {

    private final String _devid;
    private final String _sensor;

    public static BambasWebRequestDeviceDataCreate Create(String devid, String sensor) {
        return new BambasWebRequestDeviceDataCreate(devid, sensor);
    }

    @Override
    public int getId() {
        return 0x14;
    }


    private BambasWebRequestDeviceDataCreate(String devid, String sensor) {
        _devid = devid;
        _sensor = sensor;
    }

    @Override
    public void writeImpl() {
        write("devid", _devid);
        write("sensor", _sensor);
    }

    @Override
    public void readImpl() {
        System.out.println("readImpl: " + this.getClass().getSimpleName());
        switch (_result) {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
                break;
            // ERROR is swallowed here, unlike in the device data query, which reports it.
            case ERROR:
                break;
            default:
                break;
        }
    }
}
