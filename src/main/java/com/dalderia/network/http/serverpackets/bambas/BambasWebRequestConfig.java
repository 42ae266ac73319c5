/*
 * Uses id 0x1D and writes no fields of its own, so only the shared fields from the base class go
 * out; the reply is turned into broadcasts. A FAILED result with SM_0x12006 broadcasts
 * USER_NOT_REGISTERED_HERE with no payload, and any other result with SM_0x12055 broadcasts
 * CONFIG_DATA carrying the message objects. Every other combination is dropped without a
 * broadcast.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class BambasWebRequestConfig extends ABHTTPServerPacketDirectBambas {

    public static BambasWebRequestConfig Create() {
        return new BambasWebRequestConfig();
    }

    @Override
    public int getId() {
        return 0x1D;
    }


    private BambasWebRequestConfig() {
    }

    @Override
    public void writeImpl() {
    }

    @Override
    protected void readImpl() {
    	
		switch (_result) {
			case FAILED:				
				switch(_sm.getSystemMessageId()){
					case SM_0x12006:			
						BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_NOT_REGISTERED_HERE,null);
						break;					
					default:
						break;
				}
				break;
			default:				
				switch(_sm.getSystemMessageId()){
					case SM_0x12055:
						BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONFIG_DATA,_sm.getObjects());
						break;
					default:
						break;
				}				
				break;
		}
    }
}
