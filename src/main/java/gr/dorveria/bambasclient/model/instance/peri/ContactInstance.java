/*
 * Holds one contact record, built from a JSON object by the static Create, which fills absent or
 * null optional keys with defaults and passes every value to the constructor. After that the
 * fields are read and changed through plain accessors, except options, which has no setter.
 * Birthdate is kept as an int count of seconds and is turned into a dd/MM/yyyy string only when
 * requested, and two helpers join the name parts for display.
 */
package gr.dorveria.bambasclient.model.instance.peri;

import gr.dorveria.bambasclient.interfaces.IFIObjectId;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInstance  implements IFIObjectId {
    protected String _id  = "";
    protected String _ownerId  = "";
    protected String _email;
    protected String _name;
    protected String _name2;
    protected String _website;
    protected int _birthdate;
    protected String _gender;
    protected String _phone;
    protected String _phone2;
    protected String _phone3;
    protected int _options;

    /**
     * Built once per contact and reused by getDateFormated; it formats in the JVM default time
     * zone, so the same birthdate can print as a different day on machines in different zones.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Only id and options are required: json.get throws JSONException if either key is missing,
     * and the casts throw ClassCastException if id is not a string or options is not held as an
     * Integer (a JSON null or a Long, for instance). Every other key falls back when absent or
     * null: gender to "M", phone to "0", birthdate to 0 and the rest to an empty string.
     */
    public static ContactInstance Create(JSONObject json) throws JSONException {
        String id = (String)json.get("id");
        String ownerid = (json.has("ownerid") && !json.isNull("ownerid"))? (String)json.get("ownerid") : "";
        String email  = (json.has("email") && !json.isNull("email"))? (String)json.get("email") : "";
        String name = (json.has("name") && !json.isNull("name"))? (String)json.get("name") : "";
        String name2 = (json.has("name2") && !json.isNull("name2"))? (String)json.get("name2") : "";
        String website = (json.has("website") && !json.isNull("website"))? (String)json.get("website") : "";
        int birthdate = (json.has("birthdate") && !json.isNull("birthdate"))? (int)json.get("birthdate") : 0;
        String gender = (json.has("gender") && !json.isNull("gender"))? (String)json.get("gender") : "M";
        String phone = (json.has("phone") && !json.isNull("phone"))? (String)json.get("phone") : "0";
        String phone2 = (json.has("phone2") && !json.isNull("phone2"))? (String)json.get("phone2") : "";
        String phone3 = (json.has("phone3") && !json.isNull("phone3"))? (String)json.get("phone3") : "";
        int options = (int)json.get("options");
        return new ContactInstance(id, ownerid, email, name, name2, website, birthdate, gender, phone, phone2, phone3, options);
    }
    @Override
    public String getId() {
        return _id;
    }

    public void setId(String id) { _id = id; }

    public String getOwnerId() {
        return _ownerId;
    }

    public void setOwnerId(String ownerId) { _ownerId = ownerId; }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) { _email = email; }

    public String getName() {
        return _name;
    }

    public void setName(String name) { _name = name; }

    public String getName2() {
        return _name2;
    }

    public void setName2(String name2) { _name2 = name2; }

    public String getWebsite() {
        return _website;
    }

    public void setWebsite(String website) { _website = website; }

    public int getBirthdate() {
        return _birthdate;
    }

    // Birthdate is stored in seconds; formatting needs milliseconds
    public String getDateFormated() {
        // 0 is what Create stores for a missing birthdate, so it is shown as "-" instead of a
        // date.
        if (_birthdate == 0)
            return "-";
        else {
            // Multiplying by 1000L widens to long before the product, so large second counts do
            // not overflow int; with a UTC default zone, 86400 becomes 86400000 ms and prints
            // "02/01/1970".
            return dateFormat.format(_birthdate*1000L);
        }
    };

    public void setBirthdate(int birthdate) { _birthdate = birthdate; }

    public String getGender() {
        return _gender;
    }

    public void setGender(String gender) { _gender = gender; }

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) { _phone = phone; }

    public String getPhone2() {
        return _phone2;
    }

    public void setPhone2(String phone2) { _phone2 = phone2; }

    public String getPhone3() {
        return _phone3;
    }

    public void setPhone3(String phone3) { _phone3 = phone3; }

    public int getOptions() {
        return _options;
    }

    /**
     * Stores every argument exactly as given, with no null checks or defaults; those are applied
     * only by Create.
     */
    public ContactInstance(String id, String ownerid, String email, String name, String name2, String website,
                           int birthdate, String gender, String phone, String phone2, String phone3,
                           int options) {

        _id = id;
        _ownerId = ownerid;
        _email = email;
        _name = name;
        _name2 = name2;
        _website = website;
        _birthdate = birthdate;
        _gender = gender;
        _phone = phone;
        _phone2 = phone2;
        _phone3 = phone3;
        _options = options;
    }

    /**
     * Joins name, name2 and phone with single spaces, so an empty name2 leaves two adjacent
     * spaces: "A", "" and "0" give "A  0".
     */
    public String getDetails() {
        return  _name + " " + _name2 + " " + _phone;
    }

    public String getFullName() {
        return  _name + " " + _name2;
    }
}
