/*
 * Holds one invoicing record, built from a JSON object by Create, which requires almost every key
 * and defaults only the street and street number. The constructor copies the values into fields;
 * address parts can later be changed through setters, while country is final and fixed at
 * construction. Display helpers combine street and number, or company and VAT, and toString
 * returns the street-and-number form.
 */
package gr.dorveria.bambasclient.model.instance.peri;

import gr.dorveria.bambasclient.interfaces.IFIObjectId;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceInstance  implements IFIObjectId {
    protected String _id ;
    protected String _fname;
    protected String _lname;
    protected String _street;
    protected String _region;
    protected String _streetNumber;
    protected final String _country;
    protected String _postcode;
    protected String _city;
    protected String _activity;
    protected String _vat;
    protected String _company;
    protected String _doi;
    protected  int _options;

    /**
     * Each json.get here throws JSONException when its key is missing, and a JSON null or a
     * non-string value fails the String cast with ClassCastException; options must be held as an
     * Integer for the int cast. Only address and addressnumber are optional.
     */
    public static InvoiceInstance Create(JSONObject json) throws JSONException {
        String id = (String)json.get("id");
        String fname = (String)json.get("fname");
        String lname  = (String)json.get("lname");
        String vat = (String)json.get("vat");
        String company = (String)json.get("company");
        String activity = (String)json.get("activity");
        String doi = (String)json.get("doi");
        String city = (String)json.get("city");
        String region = (String)json.get("region");
        int options = (int)json.get("options");

        // A missing or null address becomes a fixed placeholder street text and a missing number
        // becomes "0", so getStreetWithNumber still returns a non-empty value for such records.
        String address = (json.has("address") && !json.isNull("address"))? (String)json.get("address") : "Χωρίς οδό";
        String addressnumber = (json.has("addressnumber") && !json.isNull("addressnumber"))? (String)json.get("addressnumber") : "0";
        String country = (String)json.get("country");
        String postcode = (String)json.get("postcode");
        // Arguments follow the constructor's order, which puts city and region before the street
        // rather than the order they were read; address is passed as the street.
        return new InvoiceInstance(id, fname, lname, city, region, address, addressnumber, country, postcode, vat, company, activity, doi, options);
    }

    public InvoiceInstance(String id, String fname, String lname, String city, String region , String street, String streetNumber,
                           String country, String postcode, String vat, String company, String activity, String doi, int options) {
        _id = id;
        _fname = fname;
        _lname = lname;
        _street = street;
        _region = region;
        _streetNumber = streetNumber;
        _country = country;
        _postcode = postcode;
        _city = city;
        _activity = activity;
        _vat =vat;
        _company = company;
        _doi = doi;
        _options = options;
    }
    @Override
    public String getId() {
        return _id;
    }

    public void setId(String id) { _id = id; }

    /**
     * Street and number are joined with a semicolon, so "Main" and "12" give "Main;12"; a null or
     * empty street gives "" even when a number is set, and a null number prints as "null".
     */
    public String getStreetWithNumber() {
        if (_street == null  || _street.isEmpty())
            return "";
        return _street + ";" + _streetNumber;
    }

    public String getVat() {
        return _vat;
    }

    public String getCompany() {
        return _company;
    }

    public int getOptions() {
        return _options;
    }

    public String getStreet() { return _street; }
    public String getStreetNumber() { return _streetNumber; }
    public String getRegion() { return _region; }
    public String getCity() { return _city; }
    public String getPostCode() { return _postcode; }

    public void setPostCode(String postcode) { _postcode = postcode; }
    public void setRegion(String region) { _region = region; }
    public void setCity(String city) { _city = city; }
    public void setStreetNumber(String streetNo) { _streetNumber = streetNo; }
    public void setStreet(String street) { _street = street; }
    public String getCountry() {
        return _country;
    }

    @Override
    public String toString() {
        return getStreetWithNumber();
    }

    /**
     * Joins company and VAT number with one space, so "Shop" and "123" give "Shop 123".
     */
    public String getDetails() {
        return  _company + " " + _vat;
    }
}
