/*
 * Holds one location parsed from JSON by Create, which defaults every text key but requires id,
 * lat, lon and options. The constructor stores the parts and precomputes a comma-separated full
 * address that toString and getDetails return. Setters change street, number, region, city,
 * postcode and coordinates but leave that cached text as it was, so updateFullAddress must be
 * called after them for the display text to match. Country, municipality, neighbourhood and
 * description are final and set only at construction.
 */
package gr.dorveria.bambasclient.model.instance.peri;

import gr.dorveria.bambasclient.interfaces.IFIObjectId;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInstance implements IFIObjectId {
    protected String _id = "";
    protected String _street;
    protected String _region;
    protected String _streetNumber;
    protected final String _country;
    protected String _postcode;
    protected final String _municipality;
    protected String _city;
    protected final String _neightboor;
    protected final String _description;
    private int _options;
    protected double _lat;
    protected double _lon;

    /**
     * Cached display text, written only by the constructor and by updateFullAddress; no setter
     * refreshes it.
     */
    protected String _fullAddress;

    /**
     * id must be a string, and options must be readable by getInt, which also accepts numeric
     * strings; missing or null text keys become "", except address, which becomes a placeholder
     * street, and the number, read from key addressnum, which becomes "0".
     */
    public static LocationInstance Create(JSONObject json) throws JSONException {
        String id = (String)json.get("id");
        String city = (json.has("city") && !json.isNull("city"))? (String)json.get("city") : "";
        String region  = (json.has("region") && !json.isNull("region"))? (String)json.get("region") : "";
        String municipality = (json.has("municipality") && !json.isNull("municipality"))? (String)json.get("municipality") : "";
        String address = (json.has("address") && !json.isNull("address"))? (String)json.get("address") : "Χωρίς οδό";
        String addressnumber = (json.has("addressnum") && !json.isNull("addressnum"))? (String)json.get("addressnum") : "0";
        String country = (json.has("country") && !json.isNull("country"))? (String)json.get("country") : "";
        String postcode = (json.has("postcode") && !json.isNull("postcode"))? (String)json.get("postcode") : "";
        String neighbourhood = (json.has("neighbourhood") && !json.isNull("neighbourhood"))? (String)json.get("neighbourhood") : "";
        String desc  = (json.has("desc") && !json.isNull("desc"))? (String)json.get("desc") : "";
        double lat, lon;
        // Whole JSON numbers can arrive as Integer and fractional ones as Double, so each
        // coordinate is widened or unboxed by type; 38 becomes 38.0. A missing key throws
        // JSONException, and a value held as any other type, such as Long, fails the double cast.
        if (json.get("lat") instanceof Integer)
            lat = (int)json.get("lat");
        else
            lat = (double)json.get("lat");
        if (json.get("lon") instanceof Integer)
            lon = (int)json.get("lon");
        else
            lon = (double)json.get("lon");
        int  options = json.getInt("options");
        return new LocationInstance(id, city, region, municipality, address, addressnumber,
                country, postcode, neighbourhood, desc, lat, lon, options);
    }

    public LocationInstance(String id, String city, String region, String municipality,
                            String street, String streetNumber, String country, String postcode,
                            String neighbourhood, String desc, double lat, double lon, int options) {
        _id = "";
        _id = id;
        _street = street;
        _region = region;
        _streetNumber = streetNumber;
        _country = country;
        _postcode = postcode;
        _municipality = municipality;
        _city = city;
        _neightboor = neighbourhood;
        _description = desc;
        _options = options;
        _lat = lat;
        _lon = lon;

        // Parts are appended in the order street with number, region, municipality, city,
        // postcode, skipping null or empty ones; ", " goes before a part only once something is
        // already appended, which the == test detects because _fullAddress still refers to the ""
        // literal until the first append. Street "Ermou", number "5", empty region, municipality
        // "M", no city and postcode "10563" give "Ermou 5, M, 10563".
        _fullAddress = "";
        // Create always supplies a non-empty street, so a parsed record without an address still
        // starts with the placeholder followed by " 0".
        if (street != null && !street.isEmpty())
            _fullAddress += _street + " " + _streetNumber;
        if (_region != null && !_region.isEmpty()) {
            _fullAddress += (_fullAddress == "") ? "" : ", ";
            _fullAddress += _region;
        }
        if (municipality != null && !municipality.isEmpty()) {
            _fullAddress += (_fullAddress == "") ? "" : ", ";
            _fullAddress += municipality;
        }
        if (_city != null && !_city.isEmpty()) {
            _fullAddress += (_fullAddress == "") ? "" : ", ";
            _fullAddress += _city;
        }
        if (_postcode != null && !_postcode.isEmpty()) {
            _fullAddress += (_fullAddress == "")? "" : ", ";
            _fullAddress += _postcode;
        }
    }
    @Override
    public String getId() {
        return _id;
    }

    public void setId(String id) { _id = id; }

    /**
     * Uses a semicolon between street and number, unlike the space in the full address, so it
     * gives "Ermou;5"; it returns "" when the street is null or empty.
     */
    public String getStreetWithNumber() {
        if (_street == null  || _street.isEmpty())
            return "";
        return _street + ";" + _streetNumber;
    }
    public double getLat() {
        return _lat;
    }

    public double getLon() {
        return _lon;
    }

    public String getStreet() { return _street; }
    public String getStreetNumber() { return _streetNumber; }

    @Override
    public String toString() {
        return _fullAddress;
    }

    public String getRegion() { return _region; }
    public String getCity() { return _city; }
    public String getPostCode() { return _postcode; }

    /**
     * None of these setters touch _fullAddress; call updateFullAddress afterwards, or toString and
     * getDetails keep returning the old text.
     */
    public void setPostCode(String postcode) { _postcode = postcode; }
    public void setRegion(String region) { _region = region; }
    public void setCity(String city) { _city = city; }
    public void setStreetNumber(String streetNo) { _streetNumber = streetNo; }
    public void setStreet(String street) { _street = street; }
    public String getCountry() {
        return _country;
    }

    public void setLat(double lat) { _lat = lat; }
    public void setLon(double lon) { _lon = lon; }

    /**
     * Rebuilds from street, region, municipality, city and postcode, with the same ", " joining as
     * the constructor.
     */
    public void updateFullAddress() {
        // Resetting to the "" literal is what lets the == checks below tell whether anything has
        // been appended yet.
        _fullAddress = "";
        if (_street != null && !_street.isEmpty())
            _fullAddress += _street + " " + _streetNumber;
        if (_region != null && !_region.isEmpty()) {
            _fullAddress += (_fullAddress == "") ? "" : ", ";
            _fullAddress += _region;
        }
        if (_municipality != null && !_municipality.isEmpty()) {
            _fullAddress += (_fullAddress == "") ? "" : ", ";
            _fullAddress += _municipality;
        }
        if (_city != null && !_city.isEmpty()) {
            _fullAddress += (_fullAddress == "")? "" : ", ";
            _fullAddress += _city;
        }
        if (_postcode != null && !_postcode.isEmpty()) {
            _fullAddress += (_fullAddress == "")? "" : ", ";
            _fullAddress += _postcode;
        }
    }

    public int getOptions() {
        return _options;
    }

    /**
     * Returns the cached address, so it reflects setter changes only after updateFullAddress has
     * run.
     */
    public String getDetails() {
        return  _fullAddress;
    }

}
