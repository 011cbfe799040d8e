package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.model.Version;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the update server's reply into a Version. The element names are this project's own
 * choice (no other description of the reply exists); the enclosing element is not checked:
 *
 * <pre>
 * &lt;update&gt;
 *   &lt;version&gt;1.2.0&lt;/version&gt;
 *   &lt;downUrl&gt;http://host/app.apk&lt;/downUrl&gt;
 *   &lt;size&gt;1048576&lt;/size&gt;                (bytes)
 *   &lt;updateInfo&gt;what is new&lt;/updateInfo&gt;
 *   &lt;forceUpdate&gt;true&lt;/forceUpdate&gt;      (true or 1 = forced; anything else = not)
 * &lt;/update&gt;
 * </pre>
 *
 * Elements are matched on localName, so the parser must be namespace aware (UpdateManager sets
 * this). Texts are trimmed. A size that is not a number aborts the parse (NumberFormatException),
 * as in GetFHMHandler. getResult gives null when the reply has no non-empty version element.
 */
public class UpdateHandler extends ResultHandler {

    private StringBuilder builder = new StringBuilder();

    private Version version = new Version();

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        builder.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        String value = builder.toString().trim();

        if (localName.equals("version")) {
            version.setVersion(value);
        } else if (localName.equals("downUrl")) {
            version.setDownUrl(value);
        } else if (localName.equals("size")) {
            version.setSize(Integer.parseInt(value));
        } else if (localName.equals("updateInfo")) {
            version.setUpdateInfo(value);
        } else if (localName.equals("forceUpdate")) {
            version.setForceUpdate(value.equalsIgnoreCase("true") || value.equals("1"));
        }
        builder.setLength(0);
    }

    @Override
    public Object getResult() {
        String v = version.getVersion();
        if (v == null || v.equals("")) {
            return null;
        }
        return version;
    }
}
