/*
 * Adds no members of its own; its package-private constructor just passes the pull parser to
 * XmlElementBase.
 */
package app.settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlEntryParser extends XmlElementBase {
    XmlEntryParser(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);
    }
}
