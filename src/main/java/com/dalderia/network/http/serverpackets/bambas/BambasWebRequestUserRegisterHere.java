/*
 * Registers a person with name, email, phone and address, and maps the reply to a broadcast or a
 * role check. writeImpl sends every field as a form value, with the address unpacked into six of
 * them. readImpl handles success, an already-registered ERROR and FAILED results. A FAILED
 * SM_0x1251 goes to AuthManager.onRoleInvalid instead of a broadcast.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.AddressInstance;

public class BambasWebRequestUserRegisterHere extends ABHTTPServerPacketDirectBambas {




    /**
     * The address is read only in writeImpl, so it must be non-null by then.
     */
    public static BambasWebRequestUserRegisterHere Create(final String _lname, final String _fname, final String _email, final String _phone, final AddressInstance address) {
        return new BambasWebRequestUserRegisterHere(_lname, _fname, _email, _phone, address);
    }


    private String _lname;
    public String _fname;

    private String _email;
    private String _phone;

    private AddressInstance _address;


    private BambasWebRequestUserRegisterHere(final String _lname, final String _fname, final String _email, final String _phone, final AddressInstance address) {
        super();

        this._lname = _lname;
        this._fname = _fname;
        this._email = _email;
        this._phone = _phone;


        this._address = address;

    }

    @Override
    public void writeImpl() {

        write("lname", _lname);
        write("fname", _fname);
        // Only plain spaces are removed, so a value typed with a trailing space is sent without
        // it, while tabs or other whitespace stay.
        write("email", _email.replaceAll(" ", ""));

        write("phone", _phone);

        write("address", _address.getStreetWithNumber());
        write("lat", String.valueOf(_address.getLat()));
        write("lon", String.valueOf(_address.getLon()));
        // As in the user-data update, an empty postcode is sent as the text "null".
        write("postcode", _address.getPostCode().isEmpty() ? "null" : _address.getPostCode());
        write("city", _address.getCity());
        write("region", _address.getRegion());


    }


    @Override
    public void readImpl() {
        System.out.println("readImpl");
        switch (_result) {
            case SUCCEED:

                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_REGISTERED_HERE, null);

                break;
            case ERROR:

                // ERROR results with any other message id produce no broadcast.
                switch (_sm.getSystemMessageId()) {
                    case SM_0x12060:// user already registered
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_ALREADY_REGISTERED_HERE, null);
                        break;
                }

                break;
            case FAILED:

                switch (_sm.getSystemMessageId()) {
                    case SM_0x1251:

                        // This failure id hands control to AuthManager instead of broadcasting.
                        AuthManager.getInstance().onRoleInvalid();

                        break;
                    // Every other failure id becomes the generic registration error event.
                    default:
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ERROR_USER_REGISTERE_HERE, null);
                        break;
                }

                break;

        }
    }


    @Override
    public int getId() {
        return 10;
    }


}
