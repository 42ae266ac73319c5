/*
 * Requests the logged-in user's data with a fixed field mask and copies part of the reply into the
 * current login. The request carries only the datamap. readImpl acts only on message SM_0x12059:
 * it parses the JSON object, stores username, options and language id on AuthManager's login
 * instance, then broadcasts USER_DATA. Any other message id, a parse error and a FAILED result
 * produce no broadcast.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DataMapUser;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BambasWebRequestUserData extends ABHTTPServerPacketDirectBambas {

    public static BambasWebRequestUserData Create() {
        return new BambasWebRequestUserData();
    }

    private BambasWebRequestUserData() {
        super();
    }


    @Override
    public void writeImpl() {
        // ORs eleven DataMapUser ids into one bitmask, sent as a decimal string.
        write("datamap", String.valueOf(0 | DataMapUser.ID.getId() | DataMapUser.AUTHID.getId()
                | DataMapUser.ROLEID.getId() | DataMapUser.CONTACTID.getId()
                | DataMapUser.CONTACTDATA.getId() | DataMapUser.LANG.getId()

                | DataMapUser.LOCATION.getId() |
                DataMapUser.SERVES.getId() | DataMapUser.OPTIONS.getId() | DataMapUser.CONTACTLIST.getId() | DataMapUser.LOCATIONID.getId()));
    }



    @Override
    public void readImpl() {
        switch (_result) {
            default:

                switch (_sm.getSystemMessageId()) {
                    case SM_0x12059:
                        try {

                            final String dataO = (String) _sm.getObject(1);
                            JSONObject jsonObject = new JSONObject(dataO);



                            // getString, getInt and getDouble throw JSONException for a missing
                            // key. So username, contactthis, options, address, lat, lon, city,
                            // region, postcode, locationthis and langid are required; if any is
                            // absent, nothing is stored and no broadcast follows.
                            final String username = jsonObject.getString("username");

                            final String contactthis = jsonObject.getString("contactthis");
                            // The contact phone, name and email keys are optional and default to
                            // empty strings.
                            final String contactthisphone = jsonObject.has("contactthisphone") ? jsonObject.getString("contactthisphone") : "";
                            final String contactthisname = jsonObject.has("contacthisname") ? jsonObject.getString("contacthisname") : "";
                            final String contactthisemail = jsonObject.has("contactthisemail") ? jsonObject.getString("contactthisemail") : "";

                            final int options = jsonObject.getInt("options");


                            final String address = jsonObject.getString("address");
                            final double lat = jsonObject.getDouble("lat");
                            final double lon = jsonObject.getDouble("lon");

                            final String city = jsonObject.getString("city");
                            final String region = jsonObject.getString("region");
                            final String postcode = jsonObject.getString("postcode");
                            final String locationthis = jsonObject.getString("locationthis");

                            final String langId = jsonObject.getString("langid");

                            // These setters run only after every required key has parsed, so a
                            // failed parse leaves the login instance unchanged.
                            AuthManager.getInstance().getLoginInstance().setUsername(username);
                            AuthManager.getInstance().getLoginInstance().setOptions(options);
                            AuthManager.getInstance().getLoginInstance().setLangId(langId);



                            if (jsonObject.has("contactlist")) {

                                JSONArray contactListA = (JSONArray) jsonObject.get("contactlist");

                                // the first entry of the contact list is skipped
                                for (int i = 0; i < contactListA.length(); i++) {
                                    if (i == 0)
                                        continue;
                                    JSONArray contactI = (JSONArray) contactListA.get(i);
                                    JSONObject contact_0_Obj = (JSONObject) contactI.get(0);

                                    JSONObject locationJObj = (JSONObject) contact_0_Obj.get("location");

                                    JSONObject contactJObj = (JSONObject) contact_0_Obj.get("contact");

                                    final String cid = contactJObj.getString("id");
                                }



                            }

                            // The event carries null; the new values are on AuthManager's login
                            // instance.
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.USER_DATA, null);

                        } catch (JSONException e) {
                            // On a parse error the exception is printed and USER_DATA is not
                            // broadcast.
                            e.printStackTrace();
                        }
                        break;
                }

                break;
            // A FAILED result is dropped without any broadcast.
            case FAILED:
                break;
        }
    }

    @Override
    public int getId() {
        return 31;
    }




}
