/*
 * Parses VAST XML with a non-namespace-aware pull parser and returns a VastAd built from the
 * parser positioned on the first VAST start tag. parse rejects a null or empty stream. It returns
 * null if a closing tag or the end of the document comes before any VAST tag. parseString encodes
 * the text with the platform's default charset and replaces any failure with a bare Exception
 * without message or cause, always closing its stream.
 */
package app.settings;

import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;

public final class VastParser {

    @Nullable
    public static VastAd parse(InputStream stream) throws Exception {
        if (stream == null) {
            throw new Exception();
        }
        XmlPullParser parser = Xml.newPullParser();
        boolean hasNoNamespace = false;
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, hasNoNamespace);
        // A null encoding leaves charset detection to the parser.
        parser.setInput(stream, null);
        int eventType = parser.next();
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new Exception();
        }
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && XmlElementBase.nameEquals(parser.getName(), "VAST")) {
                return new VastAd(parser);
            }
            eventType = parser.next();
        }

        return null;
    }

    @Nullable
    public static VastAd parseString(@Nullable String vastTagContent) throws Exception {
        if (TextUtils.isEmpty(vastTagContent)) {
            throw new Exception();
        }
        InputStream stream = null;
        try {
            stream = new ByteArrayInputStream(vastTagContent.getBytes(Charset.defaultCharset().name()));
            return parse(stream);
        } catch (Exception exception) {
            com.explorestack.iab.vast.e.c("VastXmlParser", exception.getMessage(), exception);
            throw new Exception();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                    com.explorestack.iab.vast.e.c("VastXmlParser", exception.getMessage(), exception);
                }
            }
        }
    }
}
