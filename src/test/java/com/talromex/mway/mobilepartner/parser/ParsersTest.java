/*
 * Drives each reply parser through one SAX pipeline: parse puts an XML declaration before a body,
 * runs it through a namespace-aware XMLReader with the handler as content handler, and returns the
 * handler's getResult. The first test covers business and update server replies: contact info,
 * contact recovery grouping, the second-number list and version info. GetFHMHandler writes the
 * second-number list into SecondNumberManager's singleton rather than into its Result, so the good
 * reply is parsed first and the error and cut-off replies are then checked against what it stored.
 * The second test covers the presence and offline notifications the IMS network delivers.
 */
package com.talromex.mway.mobilepartner.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.model.RecoveryContact;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.model.SecondNumber;
import com.talromex.mway.mobilepartner.model.Version;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each handler fed a reply as the XDM/update server or the IMS network sends it, through the
 * namespace-aware SAX reader the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Put before every body, so each parsed document starts with a UTF-8 declaration while the
     * bodies carry none.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static Object parse(ResultHandler handler, String body) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // With namespace awareness the PIDF body of the second test, whose elements sit in a
        // default namespace, reaches the handler with namespace URI and local name kept apart.
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader(XML + body)));
        // Reached only when parse returns normally; a handler that fails on a cut-off document
        // throws before its result is read.
        return handler.getResult();
    }

    @Test
    public void serverRepliesFillTheirModels() throws Exception {
        // Shows the decoding applied: the name is percent-decoded as UTF-8 into 张三, the address
        // has "+" turned into spaces, the phone loses its trailing "v", and the empty home-tel
        // yields "" rather than null.
        ContactInfo info = (ContactInfo) parse(new MyInfoHandler(), "<presence>"
                + "<name>%E5%BC%A0%E4%B8%89</name><displayname>Zhang</displayname>"
                + "<phone>+8613800000001v</phone><office-tel>01012345678</office-tel><home-tel/>"
                + "<address>Long+Street+1</address><etag>0a1b</etag></presence>");
        assertEquals("张三", info.getName());
        assertEquals("+8613800000001", info.getPhone());
        assertEquals("01012345678", info.getOfficeTel());
        assertEquals("", info.getHomeTel());
        assertEquals("Long Street 1", info.getAddress());
        assertEquals("0a1b", info.getEtag());

        // items of one name make one contact, with its numbers and groups once each
        @SuppressWarnings("unchecked")
        List<RecoveryContact> contacts = (List<RecoveryContact>) parse(new RecoveryHandler(),
                "<contactrecoveryresp>"
                + "<item><PN>13900000002</PN><NN>Bob+Li</NN><PG>Golf</PG></item>"
                + "<item><PN>13900000003</PN><NN>Bob+Li</NN><PG>Golf</PG></item>"
                + "<item><PN>13900000001</PN><NN>Alice</NN><PG></PG></item>"
                + "</contactrecoveryresp>");
        // Two items share NN "Bob+Li", so they fold into one contact whose numbers keep item order
        // and whose group "Golf" is listed once though given twice; Alice's empty PG gives an
        // empty group list, and contacts keep first-appearance order.
        assertEquals(2, contacts.size());
        assertEquals("Bob Li", contacts.get(0).getName());
        assertEquals(Arrays.asList("13900000002", "13900000003"), contacts.get(0).getNumber());
        assertEquals(Arrays.asList("Golf"), contacts.get(0).getGroupName());
        assertEquals(Arrays.asList("13900000001"), contacts.get(1).getNumber());
        assertEquals(0, contacts.get(1).getGroupName().size());

        // the listed numbers replace the stored ones
        Result result = (Result) parse(new GetFHMHandler(), "<root><responseCode>0</responseCode>"
                + "<responseMessage>ok</responseMessage>"
                + "<recordList><msisdn>14700000001</msisdn><type>1</type><index>1</index>"
                + "<status>1</status></recordList>"
                + "<recordList><msisdn>60000002</msisdn><type>2</type><index>2</index>"
                + "<status>0</status></recordList></root>");
        // Code and data come from responseCode and responseMessage; the recordList entries go to
        // SecondNumberManager instead.
        assertEquals(0, result.getCode());
        assertEquals("ok", result.getData());
        List<SecondNumber> numbers = SecondNumberManager.getInstance().getFullList();
        assertEquals(2, numbers.size());
        // The stored order is not assumed, so the entry with type 2 is picked by its type.
        SecondNumber virtual = numbers.get(0).getType() == 2 ? numbers.get(0) : numbers.get(1);
        assertEquals("60000002", virtual.getNumber());
        // The index stays the string "2", and status 0 becomes enable 0.
        assertEquals("2", virtual.getIndex());
        assertEquals(0, virtual.getEnable());
        // an error reply, or one cut off, leaves them
        parse(new GetFHMHandler(), "<root><responseCode>5</responseCode></root>");
        try {
            // The document ends inside an open recordList, so the SAX parser throws; fail runs
            // only if it does not.
            parse(new GetFHMHandler(), "<root><responseCode>0</responseCode><recordList>");
            fail();
        } catch (SAXException expected) {
        }
        // After reloadList the manager still holds the two numbers of the good reply, so neither
        // the error reply nor the cut-off one replaced them.
        SecondNumberManager.getInstance().reloadList();
        assertEquals(2, SecondNumberManager.getInstance().getFullList().size());

        // size becomes the int 1048576 and the text "false" becomes false for forceUpdate.
        Version version = (Version) parse(new UpdateHandler(), "<update><version>9.1</version>"
                + "<downUrl>http://127.0.0.1:1/iGT-9.1.apk</downUrl><size>1048576</size>"
                + "<updateInfo>iGT 9.1</updateInfo><forceUpdate>false</forceUpdate></update>");
        assertEquals("9.1", version.getVersion());
        assertEquals("http://127.0.0.1:1/iGT-9.1.apk", version.getDownUrl());
        assertEquals(1048576, version.getSize());
        assertFalse(version.isForceUpdate());
        // An update element with no fields yields null, not an empty Version.
        assertNull(parse(new UpdateHandler(), "<update></update>"));
    }

    @Test
    public void imsNotifiesFillTheirModels() throws Exception {
        // the PIDF a contact publishes, as the presence server passes it on
        PersonState state = (PersonState) parse(new SubNotifyHandler(),
                "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
                + "xmlns:rpid=\"urn:ietf:params:ns:pidf:rpid\" "
                + "entity=\"sip:+8613900000002v@ims.test\"><tuple id=\"12345678\"><status>"
                + "<basic>open</basic><activity>Busy</activity></status>"
                + "<name>%E6%9D%8E%E5%9B%9B</name><displayname>Li</displayname>"
                + "<phone>+8613900000002v</phone><address></address><company>ACME</company>"
                + "<note>at+work</note><etag>ab12</etag></tuple></presence>");
        // The number comes from the phone "+8613900000002v" without its "v"; the state comes from
        // activity "Busy", not basic "open"; the display is the percent-decoded name 李四, not
        // displayname "Li"; the note's "+" becomes a space.
        assertEquals("+8613900000002", state.getNumber());
        assertEquals("Busy", state.getState());
        assertEquals("李四", state.getDisplay());
        assertEquals("ACME", state.getCompany());
        assertEquals("at work", state.getContent());
        assertEquals("ab12", state.getEtag());

        assertEquals("+8613900000002", parse(new OfflineNotifyHandler(),
                "<offline><uri>sip:+8613900000002v@ims.test</uri></offline>"));
    }
}
