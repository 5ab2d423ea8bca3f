/*
 * Reads an AdVerifications XML element from a pull parser, building a Verification for each
 * Verification child and skipping any other child element; the parser must sit on the opening tag
 * and is left on the closing one.
 */
package app.settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdVerifications extends TypeTagReader{
 private final List<Verification> verifications = new ArrayList<>();
 AdVerifications(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
  super(xmlPullParser);
  xmlPullParser.require(XmlPullParser.START_TAG, null,
          "AdVerifications");
  // The loop stops at the first END_TAG it sees here, so each child handler must consume its whole
  // element or the parent's end would be found too early.
  while (xmlPullParser.next() != XmlPullParser.END_TAG) {
   if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
    continue;
   }
   String name = xmlPullParser.getName();
   // Starts by looking for the entry tag
   if (XmlUtils.isTag(name, "Verification")) {
    verifications.add(new Verification(xmlPullParser));
   } else {
    XmlUtils.skipElement(xmlPullParser);
   }
  }
  xmlPullParser.require(XmlPullParser.END_TAG, null, "AdVerifications");
 }

 @NonNull
 public List<Verification> getVerifications() {
  return verifications;
 }
}
