package app.settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A Verification element of a VAST ad, read with its "vendor" attribute; the parser ends on its end tag.
 */
public class Verification extends XmlElementBase {

    private static final String[] ATTRIBUTE_NAMES = new String[]{"vendor"};

    Verification(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);
        XmlUtils.skipElement(parser);
    }

    @Override
    public String[] getAttributeNames() {
        return ATTRIBUTE_NAMES;
    }
}
