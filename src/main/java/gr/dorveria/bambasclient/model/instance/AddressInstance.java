/*
 * Holds one address with coordinates and precomputes two display strings. The full address joins
 * street and number, region, municipality and city, plus the postcode when the private constructor
 * builds it. The packet address keeps only street and number plus city. Create and CreateForList
 * read JSON, and CreateSimple takes a ';'-joined street string. Setters change fields without
 * rebuilding either string, so callers must run updateFullAddress afterwards for getFullAddress,
 * getPacketAddress and toString to reflect the change.
 */
package gr.dorveria.bambasclient.model.instance;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInstance
{
	 protected String _id;
	 protected String _contactId;
	 protected String _street;
	 protected String _streetNumber;
	 protected final String _municipality;
	 protected String _region;
	 protected String _city;
	 protected final String _neightboor;
	 protected final String _country;
	 protected String _postcode;
	 protected final String _description;
	 protected double _lat;
	 protected double _lon;
	 /**
	  * Cached comma-separated text; it is rebuilt only by the constructors and updateFullAddress.
	  */
	 protected String _fullAddress;
	 protected String _packetAddress;
	 
	 
	 /**
	  * The address is split on ';' into street and number: "Main;12" gives "Main" and "12",
	  * "Main;" or "Main" gives "Main" and an empty number. A null address throws
	  * NullPointerException. Unlike the public constructor, this one includes the postcode and no
	  * municipality; e.g. Main;12, region R, city C, postcode 123 gives full "Main 12, R, C, 123"
	  * and packet "Main 12, C".
	  */
	 private AddressInstance(String address, double lat, double lon, String city, String postcode, String region)
	 {
		_id = "";
		_contactId = "";
		System.out.println("address: " + address);
		_street = address.contains(";") ? address.split(";")[0] : address;
		_streetNumber = address.contains(";") && address.split(";").length > 1 ? address.split(";")[1] : ""; 
		_municipality = "";
		_region = region;
		_city = city;
		_neightboor = "";
		_country = "";
		_postcode = postcode;
		_description = "";
		_lat = lat;
		_lon = lon;
		
		_fullAddress = "";
		_packetAddress = "";
		if (_street != null && !_street.isEmpty())
		{
			// With an empty number the text keeps a trailing space, as in "Main ".
			_fullAddress += _street + " " + _streetNumber;
			_packetAddress += _street + " " + _streetNumber;
		}
		if (_region != null && !_region.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ")  + _region;
		}
		
		if (_city != null && !_city.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ");
			// The packet address skips region, so its separator depends only on its own content.
			_packetAddress += (_packetAddress.isEmpty() ? "" : ", ");
			_fullAddress += _city;
			_packetAddress += _city;
		}
		if (_postcode != null && !_postcode.isEmpty())
		{
			_fullAddress += (!_fullAddress.isEmpty() ? ", " : "");
			_fullAddress += _postcode;
		}
	 }
	 
	 /**
	  * Country, postcode, neighbourhood and description are stored but not put into either display
	  * string.
	  */
	 public AddressInstance(String city, String region, String municipality, String street, String streetnumber, String country, String postcode, String neightboor, String description, double lat, double lon)
	 {
		_id = "";
		_contactId = "";
		_street = street;
		_region = region;
		_streetNumber = streetnumber;
		_country = country;
		_postcode = postcode;
		_municipality = municipality;
		_city = city;
		_neightboor = neightboor;
		_description = description;
		_lat = lat;
		_lon = lon;
		
		_fullAddress = "";
		_packetAddress = "";
		if (street != null && !street.isEmpty())
		{
			_fullAddress += _street + " " + _streetNumber;
			_packetAddress += _street + " " + _streetNumber;
		}
		if (_region != null && !_region.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ")  + _region;
		}
		if (municipality != null && !municipality.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ");
			_fullAddress += municipality;
		}
		
		if (_city != null && !_city.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ");
			_packetAddress += (!_packetAddress.isEmpty() ? ", " : "");
			_fullAddress += _city;
			_packetAddress += _city;
		}
	 }
	 
	 /**
	  * City, lat and lon are required: a missing key throws JSONException, and the casts need a
	  * String and a Double, so a number held as another type throws ClassCastException. A missing
	  * or null street falls back to a fixed placeholder text and a missing number to "0". The
	  * postcode is read from "taxkodikas" and the country from "xora".
	  */
	 public static AddressInstance Create(JSONObject obj) throws JSONException
	 {
		String city = (String)obj.get("city");
		String region = obj.has("region") && obj.isNull("region") == false ? (String)obj.get("region") : "";
		String municipality = obj.has("municipality") && obj.isNull("municipality") == false ? (String)obj.get("municipality") : "";
		String street = obj.has("street") && obj.isNull("street") == false ? (String)obj.get("street") : "Χωρίς οδό";
		String streetnumber = obj.has("streetnumber") && obj.isNull("streetnumber") == false ? (String)obj.get("streetnumber") : "0";
		String country = obj.has("xora") && obj.isNull("xora") == false ? (String)obj.get("xora") : "";
		String postcode = obj.has("taxkodikas") && obj.isNull("taxkodikas") == false ? (String)obj.get("taxkodikas") : "";
		String neightboor = obj.has("neighbourhood") && obj.isNull("neighbourhood") == false ? (String)obj.get("neighbourhood") : "";
		String description = obj.has("desc") && obj.isNull("desc") == false ? (String)obj.get("desc") : "";
		double lat = (Double)obj.get("lat");
		double lon = (Double)obj.get("lon");
		return new AddressInstance(city, region, municipality, street, streetnumber, country, postcode, neightboor, description, lat, lon);
	 }
	 
	 /**
	  * Unlike Create, street and number come from one required "address" field split on ';', and
	  * the postcode is read from "postcode". A missing number stays empty, and no placeholder
	  * street is used.
	  */
	 public static AddressInstance CreateForList(JSONObject obj) throws JSONException
	 {
		String city = (String)obj.get("city");
		String region = obj.has("region") && obj.isNull("region") == false ? (String)obj.get("region") : "";
		String municipality = obj.has("municipality") && obj.isNull("municipality") == false ? (String)obj.get("municipality") : "";
		String address = (String)obj.get("address");
		String street = address.contains(";") ? address.split(";")[0] : address;
		String streetnumber = address.contains(";") && address.split(";").length > 1 ? address.split(";")[1] : "";
		String country = obj.has("xora") && obj.isNull("xora") == false ? (String)obj.get("xora") : "";
		String postcode = obj.has("postcode") && obj.isNull("postcode") == false ? (String)obj.get("postcode") : "";
		String neightboor = obj.has("neighbourhood") && obj.isNull("neighbourhood") == false ? (String)obj.get("neighbourhood") : "";
		String description = obj.has("desc") && obj.isNull("desc") == false ? (String)obj.get("desc") : "";
		double lat = (Double)obj.get("lat");
		double lon = (Double)obj.get("lon");
		return new AddressInstance(city, region, municipality, street, streetnumber, country, postcode, neightboor, description, lat, lon);
	 }

	 public static AddressInstance CreateSimple(String address, double lat, double lon, String city, String postcode, String region)
	 {
		return new AddressInstance(address, lat, lon, city, postcode, region);
	 }

	 public String getId() {return _id;}
	 public void setId(String id) {_id = id;}
	 public void setContactId(String id) {_contactId = id;}
	 public String getContactId() {return _contactId;}
	 
	 public String getFullAddress() {return _fullAddress;}
	 
	 /**
	  * Rejoins street and number in the ';' form the factories split, so "Main;12" round-trips;
	  * without a street the result is empty.
	  */
	 public String getStreetWithNumber() { return (_street != null && !_street.isEmpty()) ? ( _street + ";" + _streetNumber) : ""; }
	 
	 public double getLat() {return _lat;}
	 public double getLon() {return _lon;}
	 public String getStreet() {return _street;}
	 public String getStreetNumber() {return _streetNumber;}

     /**
      * Returns the cached full address, which is stale after a setter until updateFullAddress
      * runs.
      */
     @Override
     public String toString() {
         return _fullAddress;
     }

    public String getRegion() {
		return _region;
	}
	public String getCity() {
		return _city;
	}
	public String getPostCode() {
		return _postcode;
	}
	/**
	 * These setters touch only their field; neither display string changes until updateFullAddress
	 * is called.
	 */
	public void setPostCode(String postCode)
	{
		_postcode = postCode;
	}
	public void setRegion(String region)
	{
		_region = region;
	}
	public void setCity(String city)
	{
		_city = city;
	}

	public void setStreetNumber(String streetNumber) {
		this._streetNumber = streetNumber;
	}
	public void setStreet(String street) {
		this._street = street;
	}
	public void setLat(double lat) {
		_lat = lat;
	}

	public void setLon(double lon) {
		this._lon = lon;
	}

	/**
	 * Uses the public constructor's rules: municipality is taken from construction and cannot be
	 * changed, and the postcode is never appended. For an object built by CreateSimple, the
	 * postcode therefore drops out of the full address once this runs.
	 */
	public void updateFullAddress() {
		_fullAddress = "";
		_packetAddress = "";
		if (_street != null && !_street.isEmpty())
		{
			_fullAddress += _street + " " + _streetNumber;
			_packetAddress += _street + " " + _streetNumber;
		}
		if (_region != null && !_region.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ");
			_fullAddress += _region;
		}
		
		if (_municipality != null && !_municipality.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ");
			_fullAddress += _municipality;
		}
		
		if (_city != null && !_city.isEmpty())
		{
			_fullAddress += (_fullAddress.isEmpty() ? "" : ", ");
			_packetAddress += (!_packetAddress.isEmpty() ? ", " : "");
			_fullAddress += _city;
			_packetAddress += _city;
		}		
		
	}

	public String getPacketAddress()
	{
		return _packetAddress;
	}
}
