/*
 * A BaseRecord that stores an integer version, with getter and setter; setTitle discards its
 * argument.
 */
package app.settings;

public class VersionInfo extends BaseRecord {
    private int version;
    public void setTitle(String title) {

    }
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
