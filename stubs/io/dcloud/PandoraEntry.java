// Stand-in for the DCloud 5+ runtime's launcher activity (the host program; no registry serves it).
// Like the runtime, it reaches a page's plug-in through the features registered in
// assets/data/dcloud_properties.xml.
package io.dcloud;

import android.app.Activity;
import android.util.Xml;

import io.dcloud.common.DHInterface.IWebview;

import java.io.InputStream;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class PandoraEntry extends Activity {

    /** Calls a plug-in method as the page's bridge does; a synchronous method's value is returned. */
    public String exec(IWebview webview, String feature, String action, JSONArray args) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = getAssets().open("data/dcloud_properties.xml")) {
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())
                        && feature.equals(parser.getAttributeValue(null, "name"))) {
                    Object plugin = Class.forName(parser.getAttributeValue(null, "value")).getConstructor().newInstance();
                    return (String) plugin.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(plugin, webview, args);
                }
            }
        }
        throw new IllegalArgumentException("feature not registered: " + feature);
    }
}
