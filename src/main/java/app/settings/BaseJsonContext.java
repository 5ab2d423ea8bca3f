package app.settings;

/**
 * Nesting context by type: 0 is the root, 1 an array and 2 an object. _index counts the entries
 * written so far, -1 before the first.
 */
public abstract class BaseJsonContext implements WriteContext {

    protected int _type;

    protected int _index;

    @Override
    public final boolean inArray() {
        return _type == 1;
    }

    @Override
    public final boolean inObject() {
        return _type == 2;
    }

    /**
     * "root", "Array" or "Object".
     */
    @Override
    public String getPathDescription() {
        switch (_type) {
            case 0:
                return "root";
            case 1:
                return "Array";
            case 2:
                return "Object";
            default:
                return "?";
        }
    }
}
