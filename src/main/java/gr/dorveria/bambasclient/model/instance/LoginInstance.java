/*
 * Mutable session state for one user. It holds credentials, auth data, status flags, the selected
 * location, contact, invoice and card, id-keyed lists of each, an options bitmask and a payment
 * way. Instances come only from Create, which builds a fresh object on each call. setToken and
 * clean also write or remove the persisted login token through StorageManager, which keeps the
 * stored token in step with the field.
 */
package gr.dorveria.bambasclient.model.instance;

import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.Data;
import com.dalderia.types.Payway;
import com.dalderia.types.Preferences;
import com.dalderia.types.ReceiptType;

import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.instance.peri.ContactInstance;
import gr.dorveria.bambasclient.model.instance.peri.InvoiceInstance;
import gr.dorveria.bambasclient.model.instance.peri.LocationInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginInstance {

    /**
     * Private, so Create is the only way in; vPayway stays null until set, and getPayway fills in
     * its default.
     */
    private LoginInstance() {

        // Exposed through getMaxTries; no code in this class compares vTries with it.
        vMaxTries = 8192;

        vTries = new AtomicInteger(0);

        vRoleInvalid = false;
        vPersonalDataLoaded = false;

        vAddressList = new HashMap<>();
        vContactList = new HashMap<>();
        vInvoiceList = new HashMap<>();

        vReceiptType = ReceiptType.NONE;

    }

    private int                             vMaxTries;
    /**
     * Handed out live by getTries, so callers count attempts on this shared counter directly.
     */
    private AtomicInteger                   vTries;
    private String                          vUserId;
    private String                          vUsername;
    private String                          vPassword;
    private String                          vDeviceId;
    private String                          vHash;
    private String                          vToken;
    private AuthMethod                      vAuthMethod;
    private AuthToken                       vAuthToken;
    private boolean                         vIsLoggedIn;
    private boolean                         vRoleInvalid;
    private boolean                         vPersonalDataLoaded;
    private LocationInstance                vLocation;
    private ContactInstance                 vContact;
    private InvoiceInstance                 vInvoice;
    private CardInstance                    vCard;
    private Payway                          vPayway;
    private Map<String, LocationInstance>   vAddressList;
    private Map<String, ContactInstance>    vContactList;
    private Map<String, InvoiceInstance>    vInvoiceList;
    private ReceiptType                     vReceiptType;
    private int                             vOptions;
    private String                          vLangId;

    public void setLangId(String langId) { this.vLangId = langId; }

    public String getLangId() { return vLangId; }

    public boolean hasOption(int option) {
        // Bit test; for example, with vOptions 5 (binary 101) hasOption(4) is true and
        // hasOption(2) is false.
        return (vOptions & option) != 0;
    }

    public void removeOption(int option) {
        // Clears the given bits; removeOption(4) on 5 leaves 1. Unlike setOptions, this leaves
        // vPayway unchanged.
        vOptions = vOptions & ~option;
    }

    public void addOption(int option) {
        // Sets the given bits; addOption(2) on 5 gives 7. vPayway is not recomputed.
        vOptions = vOptions | option;
    }

    public static LoginInstance Create() {

        return new LoginInstance();

    }

    public String getPassword() {
        return vPassword;
    }

    public void setPassword(String vPassword) {
        this.vPassword = vPassword;
    }

    public AuthMethod getAuthMethod() {
        return vAuthMethod;
    }

    public void setAuthMethod(AuthMethod vAuthMethod) {
        this.vAuthMethod = vAuthMethod;
    }

    public AuthToken getAuthToken() {
        return vAuthToken;
    }

    public void setAuthToken(AuthToken vAuthToken) {
        this.vAuthToken = vAuthToken;
    }

    public String getUsername() {
        return vUsername;
    }

    public void setUsername(String val) {
        vUsername = val;
    }

    public void setToken(String val) {
        vToken = val;

        // Also persists the token under APPDATA and LOGIN_TOKEN, passing null through as is.
        StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.LOGIN_TOKEN, val);

    }

    public void setHash(String val) {
        vHash = val;
    }

    public void setUserId(String val) {
        vUserId = val;
    }

    public String getUserId() {
        return vUserId;
    }

    public boolean isLoggedIn() {
        return vIsLoggedIn;
    }

    public void setLoggedIn(boolean state) {
        vIsLoggedIn = state;
    }

    public void setDeviceId(String deviceId) {
        this.vDeviceId = deviceId;
    }

    public String getDeviceId() {
        return vDeviceId;
    }

    public String getToken() {
        return vToken;
    }

    public String getHash() {
        return vHash;
    }

    public int getMaxTries() {
        return vMaxTries;
    }

    public AtomicInteger getTries() {
        return vTries;
    }

    public void setCard(CardInstance card) {
        vCard = card;
    }

    public CardInstance getCard() {
        return vCard;
    }

    public void setLocation(LocationInstance location) {
        vLocation = location;
    }

    public LocationInstance getLocation() {
        return vLocation;
    }

    public void setInvoice(InvoiceInstance invoice) {
        vInvoice = invoice;
    }

    public InvoiceInstance getInvoice() {
        return vInvoice;
    }

    public void setContact(ContactInstance contact) {
        vContact = contact;
    }

    public ContactInstance getContact() {
        return vContact;
    }

    public void addInvoice(InvoiceInstance instance) {
        // Keyed by getId, so an instance with an existing id replaces the earlier one; the getters
        // return these live maps.
        vInvoiceList.put(instance.getId(), instance);
    }

    public Map<String, InvoiceInstance> getInvoiceList() {
        return vInvoiceList;
    }

    public Map<String, LocationInstance> getLocationList() {
        return vAddressList;
    }

    public void addLocation(LocationInstance instance) {
        vAddressList.put(instance.getId(), instance);
    }

    public Map<String, ContactInstance> getContactList() {
        return vContactList;
    }

    public void addContact(ContactInstance instance) {
        vContactList.put(instance.getId(), instance);
    }

    public void setOptions(int options) {

        vOptions = options;

        // Matches the whole value, not single bits: 4, 7, 5 and 6 pick the four payment ways, and
        // any other value, such as 0 or 12, falls back to CASH_DELIVERY.
        switch (options) {
            case 4:
                vPayway = Payway.CREDIT_DELIVERY;
                break;
            case 7:
                vPayway = Payway.CREDIT_PICKUP;
                break;
            case 5:
                vPayway = Payway.CASH_DELIVERY;
                break;
            case 6:
                vPayway = Payway.CASH_PICKUP;
                break;
            default:
                vPayway = Payway.CASH_DELIVERY;
                break;
        }

    }

    public int getOptions() {
        return vOptions;
    }

    public void setPayway(Payway payway) { vPayway = payway; }

    public Payway getPayway() {

        // Defaults lazily when never set, or when it was set to null through setPayway(null).
        if (vPayway == null) {
            vPayway = Payway.CASH_DELIVERY;
        }

        return vPayway;
    }

    public ReceiptType getReceiptType() {
        return vReceiptType;
    }

    public void setReceiptType(ReceiptType receiptType) {
        this.vReceiptType = receiptType;
    }

    public void setPersonalDataLoaded(boolean state) {
        vPersonalDataLoaded = state;
    }

    public boolean isPersonalDataLoaded() {
        return vPersonalDataLoaded;
    }

    public boolean isRoleInvalid() {
        return vRoleInvalid;
    }

    public void setRoleInvalid(boolean state) {
        vRoleInvalid = state;
    }

    /**
     * Logs the session out; user id, device id, hash, tries, options, payment way, receipt type
     * and language are kept.
     */
    public void clean() {

        vToken = null;
        vAuthMethod = null;
        vAuthToken = null;
        vUsername = null;
        vPassword = null;

        vIsLoggedIn = false;
        vPersonalDataLoaded = false;
        vRoleInvalid = false;

        vLocation = null;
        vContact = null;
        vInvoice = null;
        vCard = null;

        vAddressList.clear();
        vContactList.clear();
        vInvoiceList.clear();

        // Mirrors setToken by dropping the persisted token.
        StorageManager.getInstance().removePreference(Preferences.APPDATA, Data.LOGIN_TOKEN);

    }

}
