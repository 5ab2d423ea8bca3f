/*
 * Describes an XML element whose isRequired always returns true and whose only listed attribute
 * name is "version". Construction hands the pull parser to XmlElementBase.
 */
package app.settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionTagHandler extends XmlElementBase {

    private static final String[] ATTRIBUTE_NAMES = new String[]{"version"};

    VersionTagHandler(XmlPullParser pullParser) throws IOException, XmlPullParserException {
        super(pullParser);
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public String[] getAttributeNames() {
        return ATTRIBUTE_NAMES;
    }
}
