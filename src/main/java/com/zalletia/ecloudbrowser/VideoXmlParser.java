/*
 * Parses a pull-parser stream into VideoInfo entries, one for each videoinfo element. Each entry
 * takes its id from the element's first attribute and its name and URL from the name and weburl
 * child elements.
 */
package com.zalletia.ecloudbrowser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.zalletia.media.VideoInfo;

public class VideoXmlParser {
    public ArrayList<VideoInfo> parse(InputStream inputStream)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        ArrayList<VideoInfo> videoInfos = null;
        VideoInfo vi = null;
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The first event after setInput is START_DOCUMENT, so the result list exists
                    // before any element is added.
                    videoInfos = new ArrayList<VideoInfo>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("videoinfo".equals(parser.getName())) {
                        vi = new VideoInfo();
                        // The first attribute must be an integer; other text throws
                        // NumberFormatException out of parse.
                        vi.setId(Integer.parseInt(parser.getAttributeValue(0)));
                    }
                    // name and weburl elements outside a videoinfo are skipped because vi is null
                    // there; nextText consumes the child up to its end tag.
                    if (vi != null) {
                        if ("name".equals(parser.getName())) {
                            vi.setName(parser.nextText());
                        } else if ("weburl".equals(parser.getName())) {
                            vi.setUrl(parser.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("videoinfo".equals(parser.getName())) {
                        videoInfos.add(vi);
                        vi = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return videoInfos;
    }
}
