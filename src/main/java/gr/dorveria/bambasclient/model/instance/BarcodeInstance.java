/*
 * Holds a barcode with its display title. The barcode is fixed once built, but the title can be
 * replaced.
 */
package gr.dorveria.bambasclient.model.instance;

public final class BarcodeInstance {
    private String _id;
    private String _title;

    public BarcodeInstance(String barcode, String name){
        _id = barcode;
        _title = name;

    }

    public String getId() { return _id; }

    public String getTitle() {
        return _title;
    }
    public void setTitle(String name){
        _title = name;
    }
}
