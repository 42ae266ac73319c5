/*
 * Sends one input query for a device, with the order, device id, field mask and the from and size
 * strings as form values, and reports only a FAILED reply, as ON_SYSTEM_ERROR.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;


public class BambasWebRequestInputs extends ABHTTPServerPacketDirectBambas {


	// PUBLIC STATICS

	public final static String SEL_ALL_BY_DEVID_LIMIT = "SEL_ALL_BY_DEVID_LIMIT";


	/**
	 * from and size are kept as strings and written unchanged as querydata0 and querydata1;
	 * datamap is written as an int.
	 */
	public static BambasWebRequestInputs Create(final String order, final String deviceId, final int datamap, final String from, final String size) {
		return new BambasWebRequestInputs(order, deviceId, datamap, from, size);
	}


	// ----> DATA

	private final String _order;
	private final String _deviceId;
	private final int _datamap;
	private final String _from;
	private final String _size;


	// CONSTRUCTORS

	private BambasWebRequestInputs(final String order, final String deviceId, final int datamap, final String from, final String size) {
		super();
		_order = order;
		_deviceId = deviceId;
		_datamap = datamap;
		_from = from;
		_size = size;
	}


	// PUBLIC METHODS

	@Override
	public void writeImpl() {
		write("queryinputs", _order);
		write("devid", _deviceId);
		write("datamap", _datamap);
		write("querydata0", _from);
		write("querydata1", _size);
	}


	@Override
	public void readImpl() {

		System.out.println("readImpl: "+getClass().getSimpleName());

		// Only FAILED is reported; ERROR and success both take the default branch and broadcast
		// nothing.
		switch (_result) {
			case FAILED:
				BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
				break;
			default:
				final String resultMessage = (String) _sm.getObject(1);

				break;
		}
	}

	@Override
	public int getId() {
		return 50;
	}
}
