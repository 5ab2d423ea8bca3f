/*
 * Helpers for a pull parser: a tag-name check in which a null name matches nothing, and a way to
 * pass over an element whole so a reader can ignore its content.
 */
package app.settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

final class XmlUtils {

    private XmlUtils() {
    }

    static boolean isTag(String name, String tag) {
        return XmlElementBase.nameEquals(name, tag);
    }

    /**
     * From a start tag, moves past the whole element, children included, to its end tag.
     */
    static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("Not at a start tag");
        }
        // Depth counts the open elements, starting at 1 for the current one; for <a><b/></a> it
        // goes to 2, then 1, then 0, and the loop stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document");
                default:
                    break;
            }
        }
    }
}
