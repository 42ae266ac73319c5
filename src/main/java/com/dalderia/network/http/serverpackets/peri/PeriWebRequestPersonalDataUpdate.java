/*
 * Changes the user's saved contact and address on the user-info service, or marks an existing
 * contact or location as the default. One Create overload takes contact fields plus a
 * LocationInstance and always uses CONTACT_LOCATION_DATA. The other takes an id and any
 * PeriPDRequestType, leaving all contact fields and the address null. writeImpl and readImpl both
 * switch on that type; on success, readImpl refreshes the current contact or location held by
 * AuthManager's login instance and broadcasts the matching event.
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

public class PeriWebRequestPersonalDataUpdate extends ABHTTPServerPacketDirectPeri {

    /**
     * Create(id, type) leaves these null. The CONTACT_DATA and CONTACT_LOCATION_DATA branches of
     * writeImpl write them as they stand.
     */
    private String _name1;
    private String _name2;
    private String _phone1;
    private String _phone2;
    private String _phone3;
    private String _email;
    private String _website;
    private String _gender;
    private String _birthdate;
    private final PeriPDRequestType _type;
    /**
     * Holds the contact or location id that the default-selection types send and that readImpl
     * looks up locally.
     */
    private String _defaultId;
    /**
     * Source of every address field in the combined update. writeImpl dereferences it, so
     * CONTACT_LOCATION_DATA needs a non-null address.
     */
    private LocationInstance _address;

    public static PeriWebRequestPersonalDataUpdate Create(String name1, String name2, String phone1,
                                                          String phone2, String phone3, String email, String website, String gender, String birthdate,
                                                          LocationInstance address) {
        return new PeriWebRequestPersonalDataUpdate(name1, name2, phone1, phone2, phone3, email, website, gender, birthdate, address);
    }
    /**
     * The type is taken as given. For CONTACTDEFAULT and LOCATIONDEFAULT, the id is sent as
     * contactid or locationid; for other types it is not written.
     */
    public static PeriWebRequestPersonalDataUpdate Create(String id, PeriPDRequestType type) {
        return new PeriWebRequestPersonalDataUpdate(id, type);
    }
    private PeriWebRequestPersonalDataUpdate(String id, PeriPDRequestType type) {
        _defaultId = id;
        _type = type;
    }

    private PeriWebRequestPersonalDataUpdate(String name1, String name2, String phone1,
                                             String phone2, String phone3, String email, String website, String gender, String birthdate, LocationInstance address) {
        _name1 = name1;
        _name2 = name2;
        _phone1 = phone1;
        _phone2 = phone2;
        _phone3 = phone3;
        _email = email;
        _website = website;
        _gender = gender;
        _birthdate = birthdate;
        _address = address;
        _type = PeriPDRequestType.CONTACT_LOCATION_DATA;
    }

    @Override
    public void writeImpl() {
        write("type", String.valueOf(_type.getId()));
        switch (_type) {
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
                // Address fields come from the LocationInstance. lat and lon are converted with
                // String.valueOf, and getCity() is sent under nomos; no city or region key is
                // written.
                write("address", _address.getStreet());
                write("addressnum", _address.getStreetNumber());
                write("lat", String.valueOf(_address.getLat()));
                write("lon", String.valueOf(_address.getLon()));
                write("postcode", _address.getPostCode());
                write("nomos", _address.getCity());
                break;
            case CONTACTDEFAULT:
                write("contactid",_defaultId);
                break;
            case LOCATIONDEFAULT:
                write("locationid",_defaultId);
                break;
            // Types without a branch, such as LOCATION_DATA, send only the type id.
            default:
                break;
        }
    }

    @Override
    public void readImpl() {
        switch (_result) {
            case FAILED:
                // A failure broadcasts ADDRESS_DATA with an empty list for every request type.
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            default:
                try {
                    switch (_type) {
                        // The contact and location cases parse entry 0 as a JSON array string and
                        // take its first object, as the create and fetch requests do.
                        case CONTACT_DATA: {
                            String rawData = (String) _sm.getObject(0);
                            JSONArray arr1 = new JSONArray(rawData);
                            JSONObject obj = arr1.getJSONObject(0);
                            ContactInstance temp = ContactInstance.Create(obj);
                            AuthManager.getInstance().getLoginInstance().setContact(temp);
                            break;
                        }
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
                        // Entry 0 holds the updated contact and entry 1 the updated location, each
                        // a JSON object string. Each is added to the login's list and then made
                        // current, and the event is broadcast with a null payload.
                        case CONTACT_LOCATION_DATA:
                            String rawContact = (String) _sm.getObject(0);
                            JSONObject contactObj = new JSONObject(rawContact);
                            ContactInstance contact = ContactInstance.Create(contactObj);
                            AuthManager.getInstance().getLoginInstance().addContact(contact);
                            AuthManager.getInstance().getLoginInstance().setContact(contact);

                            String rawLocation = (String) _sm.getObject(1);
                            JSONObject locationObj = new JSONObject(rawLocation);
                            LocationInstance location = LocationInstance.Create(locationObj);

                            AuthManager.getInstance().getLoginInstance().addLocation(location);
                            AuthManager.getInstance().getLoginInstance().setLocation(location);
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONTACT_LOCATION_DATA, null);
                            break;
                        // The default cases read no reply data and run only when the result is not
                        // FAILED. They look _defaultId up in the list the login instance already
                        // holds, so the record is found only if an entry under that id was added
                        // earlier.
                        case CONTACTDEFAULT:
                            ContactInstance defaultContact = AuthManager.getInstance().getLoginInstance().getContactList().get(_defaultId);
                            AuthManager.getInstance().getLoginInstance().setContact(defaultContact);
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONTACT_DEFAULT, null);
                            break;
                        case LOCATIONDEFAULT:
                            LocationInstance defaultLocation = AuthManager.getInstance().getLoginInstance().getLocationList().get(_defaultId);
                            AuthManager.getInstance().getLoginInstance().setLocation(defaultLocation);
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.LOCATION_DEFAULT, null);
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
        return 3;
    }
}
