package app.settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML element reader built on a pull parser whose only attribute name is "type"; every call
 * returns the same shared array.
 */
public class TypeTagReader extends XmlElementBase {

    private static final String[] ATTRIBUTE_NAMES = new String[]{"type"};

    TypeTagReader(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);
    }

    @Override
    public String[] getAttributeNames() {
        return ATTRIBUTE_NAMES;
    }
}
