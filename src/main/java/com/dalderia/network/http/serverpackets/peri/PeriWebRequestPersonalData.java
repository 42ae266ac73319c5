/*
 * Requests the logged-in user's contact and location records from the user-info service and loads
 * them into the login instance held by AuthManager. The PeriPDRequestType given to Create is sent
 * as the numeric type and also selects how readImpl parses the reply, so one instance handles one
 * kind of fetch. Results are announced through BroadcastTable: ADDRESS_DATA for a single location,
 * CONTACT_LOCATION_DATA or CONTACT_LOCATION_DATA_MISSING for the combined fetch, and nothing for a
 * contact-only fetch.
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

public class PeriWebRequestPersonalData extends ABHTTPServerPacketDirectPeri {

    private final PeriPDRequestType _data;

    public static PeriWebRequestPersonalData Create(PeriPDRequestType data) {
        return new PeriWebRequestPersonalData(data);
    }

    private PeriWebRequestPersonalData(PeriPDRequestType data) {
        _data = data;
    }

    @Override
    public void writeImpl() {
        write("type", String.valueOf(_data.getId()));
    }

    @Override
    public void readImpl() {
        switch (_result) {
            // A failure broadcasts ADDRESS_DATA with an empty list, whatever kind of data was
            // asked for.
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            default:
                try {
                    // Types without a case here, such as CONTACTDEFAULT, parse nothing and
                    // broadcast nothing.
                    switch (_data) {
                        // Entry 0 is a JSON array string. Only its first object is used, and it
                        // becomes the current contact without any broadcast. An empty array makes
                        // getJSONObject(0) throw JSONException, which is caught below.
                        case CONTACT_DATA: {
                            String rawData = (String) _sm.getObject(0);
                            JSONArray arr1 = new JSONArray(rawData);
                            JSONObject obj = arr1.getJSONObject(0);
                            ContactInstance temp = ContactInstance.Create(obj);
                            AuthManager.getInstance().getLoginInstance().setContact(temp);
                            break;
                        }
                        // Same parsing as the contact case, but the first object becomes the
                        // current location and is also broadcast as a one-element ADDRESS_DATA
                        // list.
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
                        // Here entry 0 is a single JSON object whose optional locations and
                        // contacts arrays are read in turn. If either key is absent, its list
                        // stays empty.
                        case CONTACT_LOCATION_DATA:
                            String rawData = (String) _sm.getObject(0);
                            JSONObject reply = new JSONObject(rawData);
                            List<LocationInstance> locationList = new ArrayList<>();
                            List<ContactInstance> contactList = new ArrayList<>();
                            if(reply.has("locations")) {
                                // The cast expects a JSON array; any other value throws
                                // ClassCastException, which the JSONException handler does not
                                // catch.
                                final JSONArray array = (JSONArray) reply.get("locations");
                                for(int j=0; j<array.length(); ++j) {
                                    LocationInstance temp = LocationInstance.Create(array.getJSONObject(j));
                                    locationList.add(temp);
                                    // Every location is appended to the login's list, and one with
                                    // options 1 also becomes current. If several have options 1,
                                    // the last wins: [A:0, B:1, C:1] leaves C current.
                                    if(temp.getOptions()==1)
                                    {
                                        AuthManager.getInstance().getLoginInstance().setLocation(temp);
                                    }
                                    AuthManager.getInstance().getLoginInstance().addLocation(temp);
                                }
                            }
                            // This fallback runs only when no location is current, including one
                            // set before this reply; then the first parsed location is chosen.
                            if(!locationList.isEmpty() && AuthManager.getInstance().getLoginInstance().getLocation()==null)
                            {
                                AuthManager.getInstance().getLoginInstance().setLocation(locationList.get(0));
                            }
                            // Contacts follow the same rules as locations: each is appended,
                            // options 1 makes it current, and the last such contact wins.
                            if(reply.has("contacts")) {
                                final JSONArray array = (JSONArray) reply.get("contacts");
                                for(int j=0; j<array.length(); ++j) {
                                    ContactInstance temp = ContactInstance.Create((JSONObject) array.get(j));
                                    contactList.add(temp);
                                    if(temp.getOptions()==1)
                                    {
                                        AuthManager.getInstance().getLoginInstance().setContact(temp);
                                    }
                                    AuthManager.getInstance().getLoginInstance().addContact(temp);
                                }
                            }
                            if(!contactList.isEmpty() && AuthManager.getInstance().getLoginInstance().getContact()==null)
                            {
                                AuthManager.getInstance().getLoginInstance().setContact(contactList.get(0));
                            }
                            // Both lists must be non-empty for CONTACT_LOCATION_DATA. Its payload
                            // is an Object array with contacts at index 0 and locations at index
                            // 1. Otherwise MISSING is broadcast with a null payload.
                            if(contactList.isEmpty() || locationList.isEmpty()) {
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONTACT_LOCATION_DATA_MISSING, null);
                            }
                            else
                            {
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONTACT_LOCATION_DATA, new Object[] {contactList ,locationList});
                            }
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
        return 0;
    }
}
