/*
 * Builds a request carrying fourteen personal invoice fields and handles its reply. Callers get an
 * instance only through Create. writeImpl sends each field under its own key. readImpl reads the
 * reply. A FAILED result broadcasts ADDRESS_DATA with an empty list. Any other result parses the
 * returned JSON into an InvoiceInstance, stores it on the current login instance and broadcasts
 * it. All fields are final and set once, so an instance holds one fixed set of values for its
 * whole life.
 */
package com.dalderia.network.http.serverpackets.peri;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.peri.InvoiceInstance;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriWebRequestPersonalInvoiceDataCreate extends ABHTTPServerPacketDirectPeri {
    private final String _email;
    private final String _lname;
    private final String _fname;
    private final String _company;
    private final String _vat;
    private final String _doi;
    private final String _activity;
    private final String _phone;
    private final String _address;
    private final String _addressnumber;
    private final String _postcode;
    private final String _city;
    private final String _region;
    private final String _country;

    /**
     * Public way to build the request, since the constructor is private. Every parameter is a
     * String, so the compiler will not catch two arguments passed in the wrong order. The call
     * below forwards them in exactly the parameter order.
     */
    public static PeriWebRequestPersonalInvoiceDataCreate Create(String email,
                                                                 String lname,
                                                                 String fname,
                                                                 String company,
                                                                 String vat,
                                                                 String doi,
                                                                 String activity,
                                                                 String phone,
                                                                 String address,
                                                                 String addressnumber,
                                                                 String postcode,
                                                                 String city,
                                                                 String region,
                                                                 String country) {
        return new PeriWebRequestPersonalInvoiceDataCreate(email,
                lname, fname,
                company, vat,
                doi, activity,
                phone, address,
                addressnumber, postcode,
                city, region, country);
    }

    /**
     * Plain field assignment with no validation, so null or empty strings are kept as given and
     * reach writeImpl unchanged.
     */
    private PeriWebRequestPersonalInvoiceDataCreate(String email,
                                                    String lname,
                                                    String fname,
                                                    String company,
                                                    String vat,
                                                    String doi,
                                                    String activity,
                                                    String phone,
                                                    String address,
                                                    String addressnumber,
                                                    String postcode,
                                                    String city,
                                                    String region,
                                                    String country) {
        _email = email;
        _lname = lname;
        _fname = fname;
        _company = company;
        _vat = vat;
        _doi = doi;
        _activity = activity;
        _phone = phone;
        _address = address;
        _addressnumber = addressnumber;
        _postcode = postcode;
        _city = city;
        _region = region;
        _country = country;
    }

    @Override
    public void writeImpl() {
        // Each field is sent under a lowercase key equal to its name without the underscore, for
        // example _addressnumber under "addressnumber". Keep key and field paired when adding or
        // renaming one.
        write("email", _email);

        write("lname", _lname);

        write("fname", _fname);

        write("company", _company);

        write("vat", _vat);

        write("doi", _doi);

        write("activity", _activity);

        write("phone", _phone);

        write("address", _address);

        write("addressnumber", _addressnumber);

        write("postcode", _postcode);

        write("city", _city);

        write("region", _region);

        write("country", _country);
    }

    @Override
    public void readImpl() {

        // Every result other than FAILED takes the default branch, so any result value not listed
        // here is handled as success.
        switch (_result) {
            case FAILED: {
                // On failure, listeners get the ADDRESS_DATA event with an empty list instead of
                // an invoice.
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            }
            default: {
                try {
                    // Element 0 is expected to hold the reply as JSON text. The JSONObject
                    // constructor below throws JSONException if that text is not a valid object.
                    String json = (String) _sm.getObject(0);
                    InvoiceInstance invoiceInstance = InvoiceInstance.Create(new JSONObject(json));
                    // The invoice is stored on the login instance before the broadcast, so the
                    // stored list already holds it when INVOICE_DATA_CREATED is sent.
                    AuthManager.getInstance().getLoginInstance().addInvoice(invoiceInstance);
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.INVOICE_DATA_CREATED, invoiceInstance);

                } catch (JSONException e) {
                    // A parse failure is only printed. Nothing is added and no event is broadcast,
                    // so listeners receive nothing for that reply.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public int getId() {
        // Fixed for this class and independent of the field values.
        return 5;
    }
}
