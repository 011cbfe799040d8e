/*
 * Parses a SAX response that lists second numbers, collecting the msisdn, type, index and status
 * of each record as their elements close. On endDocument it syncs the local database and has the
 * manager reload its list. Callers read the response status through getResult once parsing ends.
 */
package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.database.SecondNumberDataBase;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.model.SecondNumber;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * Once the whole response is read and its responseCode is 0, its recordList elements replace the
 * SecondNumberDataBase rows, one row each; responseCode and responseMessage fill the Result.
 */
public class GetFHMHandler extends ResultHandler {

    /**
     * Holds the text of the element being read; it is cleared at every start tag, so a parent's
     * text never mixes with a child's.
     */
    private StringBuilder builder = new StringBuilder();

    private Result result = new Result();

    /**
     * Fields of the record being read, reset at each recordList start.
     */
    private String number = "";

    private int type = 0;

    private int index = 0;

    private int enable = 0;

    /**
     * Kept in memory until endDocument, so the database is touched only after the whole response
     * has been read.
     */
    private ArrayList<SecondNumber> records = new ArrayList<SecondNumber>();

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
        // Resetting here gives a record that lacks a child such as msisdn the defaults "" or 0
        // instead of the previous record's value.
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
            // parseInt throws NumberFormatException on empty or non-numeric text, and that ends
            // the parse; type, index and status behave the same way.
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
            // A record is built only when its recordList element closes, so each recordList
            // element yields one SecondNumber.
            SecondNumber record = new SecondNumber();
            record.setIndex(String.valueOf(index));
            record.setNumber(number);
            record.setType(type);
            record.setEnable(enable);
            records.add(record);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // When the code is not 0, the stored rows are left as they were.
        if (result.getCode() == 0) {
            SecondNumberDataBase.getInstance().deleteAll();
            for (SecondNumber record : records) {
                SecondNumberDataBase.getInstance().addNumber(record.getIndex(),
                        record.getNumber(), record.getType(), record.getEnable());
            }
        }
        // The reload runs whatever the code, so the manager reflects the database after every
        // parse.
        SecondNumberManager.getInstance().reloadList();
    }

    @Override
    public Object getResult() {
        return result;
    }

}
