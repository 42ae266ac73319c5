/*
 * Sends new contact details, a new address, or both to the user-info service, and stores what the
 * server returns as the login's current records. Each Create overload fixes the PeriPDRequestType
 * by its parameter list: nine contact fields give CONTACT_DATA, five address fields give
 * LOCATION_DATA, and all fourteen give CONTACT_LOCATION_DATA. writeImpl sends the type id followed
 * by only that type's fields. readImpl parses the reply by the same type, updating AuthManager's
 * login instance and broadcasting through BroadcastTable.
 */
package com.dalderia.network.http.serverpackets.peri;

import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.PeriPDRequestType;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.peri.ContactInstance;
import gr.dorveria.bambasclient.model.instance.peri.LocationInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriWebRequestPersonalDataCreate extends ABHTTPServerPacketDirectPeri {

    /**
     * The constructor sets the fields the chosen type does not use to null, and writeImpl never
     * writes them.
     */
    private final String _name1;
    private final String _name2;
    private final String _phone1;
    private final String _phone2;
    private final String _phone3;
    private final String _email;
    private final String _website;
    private final String _gender;
    private final String _birthdate;
    private final String _street;
    private final String _streetnumber;
    private final String _postcode;
    private final String _city;
    private final String _region;
    /**
     * Not final, but assigned once in each constructor; it drives both writeImpl and readImpl.
     */
    private PeriPDRequestType _type;

    public static PeriWebRequestPersonalDataCreate Create(String name1, String name2, String phone1,
                                                          String phone2, String phone3, String email, String website, String gender, String birthdate) {
        return new PeriWebRequestPersonalDataCreate(name1, name2, phone1, phone2, phone3, email, website, gender, birthdate);
    }

    private PeriWebRequestPersonalDataCreate(String name1, String name2, String phone1,
                                             String phone2, String phone3, String email, String website, String gender, String birthdate) {
        _name1 = name1;
        _name2 = name2;
        _phone1 = phone1;
        _phone2 = phone2;
        _phone3 = phone3;
        _email = email;
        _website = website;
        _gender = gender;
        _birthdate = birthdate;
        _street = null;
        _streetnumber = null;
        _postcode = null;
        _city = null;
        _region = null;
        _type = PeriPDRequestType.CONTACT_DATA;
    }

    /**
     * Arguments run street, streetnumber, city, region, postcode, so postcode comes last even
     * though the fields declare it before city. Passing the postcode third would store it as the
     * city.
     */
    public static PeriWebRequestPersonalDataCreate Create(String street, String streetnumber,
                                                          String city, String region, String postcode) {
        return new PeriWebRequestPersonalDataCreate(street, streetnumber, city, region, postcode);
    }

    private PeriWebRequestPersonalDataCreate(String street, String streetnumber,
                                             String city, String region, String postcode) {
        _name1 = null;
        _name2 = null;
        _phone1 = null;
        _phone2 = null;
        _phone3 = null;
        _email = null;
        _website = null;
        _gender = null;
        _birthdate = null;
        _street = street;
        _streetnumber = streetnumber;
        _postcode = postcode;
        _city = city;
        _region = region;
        _type = PeriPDRequestType.LOCATION_DATA;
    }

    /**
     * Nine contact fields come first, then the address in the same order as the five-argument
     * overload.
     */
    public static PeriWebRequestPersonalDataCreate Create(String name1, String name2, String phone1,
                                                          String phone2, String phone3, String email, String website, String gender,
                                                          String birthdate, String street, String streetnumber,
                                                          String city, String region, String postcode) {
        return new PeriWebRequestPersonalDataCreate(name1, name2, phone1,
                phone2, phone3, email, website, gender, birthdate, street, streetnumber,
                city, region, postcode);
    }

    private PeriWebRequestPersonalDataCreate(String name1, String name2, String phone1,
                                             String phone2, String phone3, String email, String website, String gender, String birthdate,
                                             String street, String streetnumber,
                                             String city, String region, String postcode) {
        _name1 = name1;
        _name2 = name2;
        _phone1 = phone1;
        _phone2 = phone2;
        _phone3 = phone3;
        _email = email;
        _website = website;
        _gender = gender;
        _birthdate = birthdate;
        _street = street;
        _streetnumber = streetnumber;
        _postcode = postcode;
        _city = city;
        _region = region;
        _type = PeriPDRequestType.CONTACT_LOCATION_DATA;
    }

    @Override
    public void writeImpl() {
        // The numeric type is written first, before the type-specific fields.
        write("type", String.valueOf(_type.getId()));
        switch (_type) {
            // Address-only requests send the region under region, and send the coordinates as zero
            // because no constructor takes lat or lon.
            case LOCATION_DATA:
                write("address", _street);
                write("addressnum", _streetnumber);
                write("lat", 0);
                write("lon", 0);
                write("postcode", _postcode);
                write("city", _city);
                write("region", _region);
                break;
            case CONTACT_DATA:
                write("name", _name1);
                write("name2", _name2);
                write("phone", _phone1);
                write("phone2", _phone2);
                write("phone3", _phone3);
                write("email", _email);
                write("website", _website);
                write("gender", _gender);
                write("birthdate", _birthdate);
                break;
            // The combined request repeats both field sets, but sends the region under nomos
            // instead of region, and the zero coordinates as strings.
            case CONTACT_LOCATION_DATA:
                write("name", _name1);
                write("name2", _name2);
                write("phone", _phone1);
                write("phone2", _phone2);
                write("phone3", _phone3);
                write("email", _email);
                write("website", _website);
                write("gender", _gender);
                write("birthdate", _birthdate);
                write("address", _street);
                write("addressnum", _streetnumber);
                write("lat", "0");
                write("lon", "0");
                write("city", _city);
                write("postcode", _postcode);
                write("nomos", _region);
                break;
        }
    }

    @Override
    public void readImpl() {
        switch (_result) {
            // A failure broadcasts ADDRESS_DATA with an empty list for every request type.
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            default:
                try {
                    switch (_type) {
                        // Entry 0 is a JSON array string, and its first object becomes the current
                        // contact with no broadcast. An empty array throws JSONException, which is
                        // caught below.
                        case CONTACT_DATA: {
                            String rawData = (String) _sm.getObject(0);
                            JSONArray arr1 = new JSONArray(rawData);
                            JSONObject obj = arr1.getJSONObject(0);
                            ContactInstance temp = ContactInstance.Create(obj);
                            AuthManager.getInstance().getLoginInstance().setContact(temp);
                            break;
                        }
                        // Same parsing, but the first object becomes the current location and is
                        // broadcast alone as ADDRESS_DATA.
                        case LOCATION_DATA: {
                            List<LocationInstance> res = new ArrayList<>();
                            String rawData = (String) _sm.getObject(0);
                            JSONArray arr1 = new JSONArray(rawData);
                            JSONObject obj = arr1.getJSONObject(0);
                            LocationInstance temp = LocationInstance.Create(obj);
                            res.add(temp);
                            AuthManager.getInstance().getLoginInstance().setLocation(temp);
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, res);
                            break;
                        }
                        // Unlike the fetch request, the reply holds two separate JSON object
                        // strings: the created contact at entry 0 and the created location at
                        // entry 1.
                        case CONTACT_LOCATION_DATA:
                            String rawContact = (String) _sm.getObject(0);
                            JSONObject contactObj = new JSONObject(rawContact);
                            ContactInstance contact = ContactInstance.Create(contactObj);
                            // The contact is added to the login's contact list first and then made
                            // current, so it replaces any earlier selection.
                            AuthManager.getInstance().getLoginInstance().addContact(contact);
                            AuthManager.getInstance().getLoginInstance().setContact(contact);

                            // If entry 1 fails to parse, the contact above is already stored but
                            // nothing is broadcast.
                            String rawLocation = (String) _sm.getObject(1);
                            JSONObject locationObj = new JSONObject(rawLocation);
                            LocationInstance location = LocationInstance.Create(locationObj);

                            AuthManager.getInstance().getLoginInstance().addLocation(location);
                            AuthManager.getInstance().getLoginInstance().setLocation(location);
                            // The payload is null; the new records are held on the login instance,
                            // set just above.
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONTACT_LOCATION_DATA, null);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public int getId() {
        return 1;
    }
}
