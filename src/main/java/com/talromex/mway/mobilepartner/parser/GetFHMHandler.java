package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.database.SecondNumberDataBase;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.Result;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Each recordList element in the response becomes one SecondNumberDataBase row; responseCode and
 * responseMessage fill the Result.
 */
public class GetFHMHandler extends ResultHandler {

    private StringBuilder builder = new StringBuilder();

    private Result result = new Result();

    private String number = "";

    private int type = 0;

    private int index = 0;

    private int enable = 0;

    public GetFHMHandler() {
        // Wipes every stored number as soon as the handler is built, before any parsing, so a
        // failed parse leaves the table empty or partial.
        SecondNumberDataBase.getInstance().deleteAll();
    }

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
        // Per-record fields reset so a record lacking a child gets the default rather than the
        // previous record's value.
        if (localName.equals("recordList")) {
            number = "";
            type = 0;
            index = 0;
            enable = 0;
        }
        builder.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        String value = builder.toString();

        if (localName.equals("responseCode")) {
            // parseInt throws NumberFormatException on empty or non-numeric text, aborting the
            // parse.
            int code = Integer.parseInt(value);
            result.setCode(code);
        } else if (localName.equals("responseMessage")) {
            result.setData(value);
        } else if (localName.equals("msisdn")) {
            number = value;
        } else if (localName.equals("type")) {
            type = Integer.parseInt(value);
        } else if (localName.equals("index")) {
            index = Integer.parseInt(value);
        } else if (localName.equals("status")) {
            enable = Integer.parseInt(value);
        } else if (localName.equals("recordList")) {
            SecondNumberDataBase.getInstance().addNumber(
                    String.valueOf(index), number, type, enable);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        SecondNumberManager.getInstance().reloadList();
    }

    @Override
    public Object getResult() {
        return result;
    }

}
