/*
 * Mutable holder for one intro screen: a title, a description and an int image value. All three
 * are set in the constructor and can be replaced through setters. Nothing checks the values, so
 * nulls are stored as given.
 */
package gr.dorveria.bambasclient.model.instance;

public class IntroItem {

    private String _title;
    private String _description;
    private int    ScreenImg;

    public IntroItem(String title, String description, int ScreenImg) {
        this._title = title;
        this._description = description;
        this.ScreenImg = ScreenImg;
    }

    public void setTitle(String _title) {
        this._title = _title;
    }

    public void setDescription(String _description) {
        this._description = _description;
    }

    public void setScreenImg(int ScreenImg) {
        this.ScreenImg = ScreenImg;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public int getScreenImg() {
        return ScreenImg;
    }

}
