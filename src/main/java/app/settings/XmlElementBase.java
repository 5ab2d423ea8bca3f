package app.settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An XML element read from a pull parser standing on its start tag. The constructor keeps the values of
 * the attributes the subclass names and leaves the parser where it was.
 */
public class XmlElementBase {

    private static final String[] NO_ATTRIBUTES = new String[0];

    protected final Map<String, String> attributes = new HashMap<>();

    XmlElementBase(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (String name : getAttributeNames()) {
            String value = parser.getAttributeValue(null, name);
            if (value != null) {
                attributes.put(name, value);
            }
        }
    }

    public String[] getAttributeNames() {
        return NO_ATTRIBUTES;
    }

    /**
     * Whether the element must be present in its parent.
     */
    public boolean isRequired() {
        return false;
    }

    /**
     * Tag names compare exactly; a null name matches nothing.
     */
    public static boolean nameEquals(String name, String expected) {
        return name != null && name.equals(expected);
    }
}
