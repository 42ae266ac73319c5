/*
 * Holds a saved payment card, read from a JSON object or given field by field. It exposes only the
 * last four digits, the expiry, the card type and the email. Every field is fixed once built, and
 * instances come only from the two Create methods because the constructor is private.
 */
package gr.dorveria.bambasclient.model.instance;

import gr.dorveria.bambasclient.interfaces.IFIObjectId;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInstance implements IFIObjectId {
    private final String _id;
    private final String _lastDigits;
    private final String _month;
    private final String _year;
    private final String _type;
    private final String _email;

    /**
     * Every key must be present, or getString throws JSONException. Numeric JSON values come back
     * as their string form.
     */
    public static CardInstance Create(JSONObject object) throws JSONException{
        final String id = object.getString("id");
        final String lastDigits = object.getString("card4digits");
        final String month =  object.getString("cardexpmonth");
        final String year = object.getString("cardexpyear");
        final String type =  object.getString("cardtype");
        final String email =  object.getString("email");
        return new CardInstance(id,lastDigits,month,year,type,email);
    }

    public static CardInstance Create(String id,String lastDigits,String month,String year,String type,String email){
        return new CardInstance(id,lastDigits,month,year,type,email);
    }
    private CardInstance(String id,String lastDigits,String month,String year,String type,String email){
        _id = id;
        _lastDigits = lastDigits;
        _month = month;
        _year = year;
        _type = type;
        _email = email;
    }

    @Override
    public String getId() {
        return _id;
    }

    public String getEmail(){
        return _email;
    }
    public String getLastDigits(){
        // Masks the card for display: a stored "1234" becomes "**** **** **** 1234".
        return "**** **** **** "+_lastDigits;
    }

    public String getMonth(){
        return _month;
    }

    public String getYear(){
        return _year;
    }

    /**
     * Joins month and year exactly as stored, with no padding: "7" and "26" give "7/26".
     */
    public String getExpiration() {
        return _month + "/" + _year;
    }

    public String getType() {
        return _type;
    }
}
