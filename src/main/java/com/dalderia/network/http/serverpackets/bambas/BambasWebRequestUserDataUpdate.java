/*
 * Sends one update of the user's data, named by a query-order constant, and turns the reply into a
 * broadcast. The factories fill up to six string arguments, either directly or from an
 * AddressInstance. writeImpl writes the order, then one or six querydata values depending on it.
 * On SUCCEED, readImpl broadcasts a matching event, and a successful UP_LANGUAGE also stores the
 * language id on the login instance. Every FAILED result becomes ERROR_UP_USER_DATA.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.LanguageType;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.AddressInstance;

public class BambasWebRequestUserDataUpdate extends ABHTTPServerPacketDirectBambas {


    public final static String UP_PASSWORD = "UP_PASSWORD";
    public final static String UP_LOCATION_DATA = "UP_LOCATION_DATA";
    public final static String UP_NOTIFICATIONS = "UP_NOTIFICATIONS";
    public final static String UP_NOTIFICATION_TOKEN = "UP_NOTIFICATION_TOKEN";
    public final static String UP_OPTIONS = "UP_OPTIONS";
    public final static String UP_LANGUAGE = "UP_LANGUAGE";
    /**
     * IN_LOC is written exactly like UP_LOCATION_DATA, but its success sends no broadcast.
     */
    public final static String IN_LOC = "IN_LOC";


    /**
     * For single-value orders; the five unused arguments become empty strings.
     */
    public static BambasWebRequestUserDataUpdate Create(String queryId, final String data0) {
        return new BambasWebRequestUserDataUpdate(queryId, data0, "", "", "", "", "");
    }

    public static BambasWebRequestUserDataUpdate Create(String queryId, final String data0, final String data1, final String data2, final String data3, final String data4, final String data5) {
        return new BambasWebRequestUserDataUpdate(queryId, data0, data1, data2, data3, data4, data5);
    }


    /**
     * For UP_LOCATION_DATA or IN_LOC: the address is unpacked into the six data fields.
     */
    public static BambasWebRequestUserDataUpdate Create(String queryId, final AddressInstance addressInstance) {
        return new BambasWebRequestUserDataUpdate(queryId, addressInstance);
    }

    public static BambasWebRequestUserDataUpdate Create(String queryId, final String data0, final String data1) {
        return new BambasWebRequestUserDataUpdate(queryId, data0, data1, "", "", "", "");
    }


    // PRIVATES

    private final String _queryId;


    private final String _data0;
    private final String _data1;
    private final String _data2;
    private final String _data3;
    private final String _data4;
    private final String _data5;
    /**
     * Set only by the address constructor and null for the string-based factories.
     */
    private AddressInstance _address;


    // CONSTRUCTORS

    private BambasWebRequestUserDataUpdate(String queryId, final String data0, final String data1, final String data2, final String data3, final String data4, final String data5) {
        super();

        _queryId = queryId;
        _data0 = data0;
        _data1 = data1;
        _data2 = data2;
        _data3 = data3;
        _data4 = data4;
        _data5 = data5;

    }


    private BambasWebRequestUserDataUpdate(String queryId, final AddressInstance addressInstance) {
        super();


        _queryId = queryId;
        _address = addressInstance;

        // Field order is street, latitude, longitude, postcode, city, region, matching querydata0
        // to querydata5. String.valueOf turns a null street into the text "null".
        _data0 = String.valueOf(_address.getStreetWithNumber());
        _data1 = String.valueOf(_address.getLat());
        _data2 = String.valueOf(_address.getLon());
        // An empty postcode is sent as the text "null": "" becomes "null", while "12345" stays
        // "12345".
        _data3 = _address.getPostCode().isEmpty() ? "null" : _address.getPostCode();
        _data4 = _address.getCity();
        _data5 = _address.getRegion();


    }


    // PUBLIC METHODS

    @Override
    public void writeImpl() {

        // The order is always written first; an order outside the constants writes nothing else.
        write("queryorder", _queryId);
        switch (_queryId) {
            case UP_NOTIFICATION_TOKEN:
            case UP_NOTIFICATIONS:

            case UP_OPTIONS:

            case UP_PASSWORD:

                // querydatasize gives the count of querydata values that follow; these four orders
                // send only _data0.
                write("querydatasize", "1");
                write("querydata0", _data0);


                break;

            case UP_LANGUAGE:
                write("querydatasize", "1");
                // _data0 must be a decimal index into LanguageType.values(): "1" sends the value
                // of the second constant. A non-number or out-of-range index throws here.
                write("querydata0", LanguageType.values()[Integer.parseInt(_data0)].getValue());

                break;

            case UP_LOCATION_DATA:

                // Six values, in the order filled by the address constructor.
                write("querydatasize", "6");

                write("querydata0", _data0);
                write("querydata1", _data1);
                write("querydata2", _data2);
                write("querydata3", _data3);
                write("querydata4", _data4);
                write("querydata5", _data5);
                break;
            case IN_LOC:
                write("querydatasize", "6");

                write("querydata0", _data0);
                write("querydata1", _data1);
                write("querydata2", _data2);
                write("querydata3", _data3);
                write("querydata4", _data4);
                write("querydata5", _data5);
                break;
        }
    }



    @Override
    public void readImpl() {

        System.out.println("readImpl");

        switch (_result) {
            // Only SUCCEED leads to a per-order broadcast; ERROR results are ignored.
            case SUCCEED:
                // OK

                switch (_queryId) {


                    case IN_LOC:
                        // IN_LOC and UP_NOTIFICATION_TOKEN succeed silently.
                        break;
                    case UP_LOCATION_DATA:
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_LOCATION_DATA, null);
                        break;


                    case UP_NOTIFICATIONS:
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_USER_NOTIFICATIONS, null);
                        break;

                    case UP_NOTIFICATION_TOKEN:
                        break;

                    case UP_OPTIONS:
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_OPTIONS, null);
                        break;

                    case UP_LANGUAGE:
                        // The index string from _data0 is broadcast and stored, not the
                        // LanguageType value sent to the server.
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_LANGUAGE, _data0);
                        AuthManager.getInstance().getLoginInstance().setLangId(_data0);
                        break;
                    case UP_PASSWORD:
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_PASSWORD, null);
                        break;
                }


                break;



            case FAILED:
                // One failure event covers every order, with no payload.
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ERROR_UP_USER_DATA, null);
                break;

        }
    }

    @Override
    public int getId() {
        return 30;
    }

}
