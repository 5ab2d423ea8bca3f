package app.settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The VAST root element, read with its version; the parser ends on its end tag.
 */
public class VastAd extends VersionTagHandler {

    VastAd(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);
        XmlUtils.skipElement(parser);
    }
}
