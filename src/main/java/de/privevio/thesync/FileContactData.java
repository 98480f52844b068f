/*
 * Converts contact lists to and from an XML file of contact elements, each holding an id and an
 * escaped vCard, and turns vCard text into the fields of ContactData. read streams the XML through
 * a pull parser, using the TextType state to decide which element's text fills the open contact,
 * and calls parseVCard whenever a vCard text arrives. write produces the layout that read accepts.
 * merge and parseVCard share convertToLines, so both see vCard text with folded lines already
 * joined.
 */
package de.privevio.thesync;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class FileContactData {

    /**
     * & is replaced first so that the & of the entities added later is not escaped again; "<"
     * becomes "&lt;", not "&amp;lt;".
     */
    private static String encodeHtmlText(String in) {
        return in.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * &amp; is decoded last, so "&amp;lt;" turns into the literal text "&lt;" rather than into
     * "<".
     */
    private static String decodeHtmlText(String in) {
        return in.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Any parser or I/O error is printed and reported as END_DOCUMENT, so the loop in read stops
     * and keeps the contacts gathered so far.
     */
    private static int nextAndGetType(XmlPullParser parser) {
        try {
            parser.next();
            return parser.getEventType();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return XmlPullParser.END_DOCUMENT;
    }

    /**
     * Splits on LF or CRLF and then joins vCard folded lines. Index 0 has no previous line, so i
     * starts at 1. After a removal i is not advanced, so several continuation lines in a row all
     * fold into the same line. For example, "ORG:Ab", " cd", "\tef" become "ORG:Abcdef", because
     * only the first whitespace character of each continuation is dropped.
     */
    private static List<String> convertToLines(String in) {
        if(in == null)
            return null;
        List<String> lines = new ArrayList<>(Arrays.asList(in.split("\\r?\\n")));

        // unfold continuation lines (starting with space or tab) into the previous line
        int i = 1;
        while (i < lines.size()) {
            String line = lines.get(i);
            if(line.startsWith(" ") || line.startsWith("\t")) {
                lines.set(i - 1, lines.get(i-1) + line.substring(1));
                lines.remove(i);
            }
            else
                ++i;
        }

        return lines;
    }

    /**
     * Reads the ADR value parts in their vCard order, where parts 0 and 1 are skipped and parts 2
     * to 6 give street, city, state, zip code and country. String.split drops trailing empty
     * parts, so ";;Main St;Town;;;" yields four parts and fills only street and city. A value of
     * only semicolons yields no parts and returns an empty address.
     */
    private static ContactDataAddress parseAddress(String input){
        ContactDataAddress ret = new ContactDataAddress();
        String [] semicolonTokens = input.split(";");
        if(semicolonTokens.length < 1)
            return ret;
        Log.d("TheSync", "Problem");
        // post office box and extended address come first
        if(semicolonTokens.length < 3)
            return ret;
        ret.street = semicolonTokens[2];
        if(semicolonTokens.length < 4)
            return ret;
        ret.city = semicolonTokens[3];
        if(semicolonTokens.length < 5)
            return ret;
        ret.state = semicolonTokens[4];
        if(semicolonTokens.length < 6)
            return ret;
        ret.zipCode = semicolonTokens[5];
        if(semicolonTokens.length < 7)
            return ret;
        ret.country = semicolonTokens[6];
        return ret;
    }

    /**
     * Splits each line at its first colon, so values such as URLs keep their own colons. The key
     * is upper-cased and trimmed, and the value is trimmed. Fields are only overwritten, never
     * cleared, so a field set earlier survives a later parse whose text lacks that line. For
     * repeated TEL or ADR lines, the last one wins. TEL and ADR are matched only when parameters
     * follow a semicolon, as in "TEL;CELL:123".
     */
    private static void parseVCard(ContactData contact){
        String vCard = contact.vCard;
        List<String> lines = convertToLines(vCard);
        if(lines == null)
            return;
        for(int i = 0; i < lines.size(); ++i){
            String line = lines.get(i);
            int colonIndex = line.indexOf(':');
            if(colonIndex < 0) {
                Log.d("TheSync", "No colon found on line");
                continue;
            }
            String left = line.substring(0, colonIndex).toUpperCase().trim();
            String right = line.substring(colonIndex+1).trim();
            if(left.contentEquals("BEGIN")) {
                if(right.contentEquals("VCARD"))
                    continue;
                Log.d("TheSync", "Invalid BEGIN field in vCard");
            }
            else if(left.contentEquals("END")) {
                if(right.contentEquals("VCARD"))
                    continue;
                Log.d("TheSync", "Invalid END field in vCard");
            }
            else if(left.contentEquals("VERSION")) {
                if(right.contentEquals("2.1"))
                    continue;
                Log.d("TheSync", "Possibly unsupported vCard version: " + right);
            }
            else if(left.contentEquals("FN")) {
                contact.displayName = right; continue;
            }
            else if(left.contentEquals("N")) {
                // Trailing empty parts are dropped by split, so "Doe;John;;;" sets last and first
                // name and leaves the middle name as it was.
                String [] semicolonTokens = right.split(";");
                if(semicolonTokens.length < 1)
                    continue;
                contact.lastName = semicolonTokens[0];
                if(semicolonTokens.length < 2)
                    continue;
                contact.firstName = semicolonTokens[1];
                if(semicolonTokens.length < 3)
                    continue;
                contact.middleName = semicolonTokens[2];
            }
            else if(left.contentEquals("NICKNAME")) {
                contact.nickName = right; continue;
            }
            else if(left.contentEquals("ORG")) {
                contact.organisation = right; continue;
            }
            else if(left.contentEquals("URL")) {
                contact.webAddr = right; continue;
            }
            else if(left.contentEquals("REV")) {
                Log.d("TheSync", "Currently ignoring timestamp, though we should not.");
                continue;
            }
            else if(left.contentEquals("TITLE")) {
                contact.title = right; continue;
            }
            else if(left.startsWith("ADR;")) {
                contact.homeAddr = parseAddress(right);
            }
            else if(left.startsWith("EMAIL;")){
                // not parsed yet
            }
            else if(left.startsWith("TEL;")){
                contact.phoneNo = right;
            }
            else if(left.startsWith("x-")){
                Log.d("TheSync", "Ignoring unknown 'x-' parameter");
            }
            else if(left.startsWith("iana-")){
                Log.d("TheSync", "Ignoring unknown 'iana-' parameter");
            }
            else{
                Log.d("TheSync", "Unknown line in vCard: " + line);
            }
        }
    }

    // merges a later copy of the same contact into it: each vCard line of the copy that it lacks goes
    // before its END:VCARD, then it is parsed again; returns false where both vCards are the same
    static boolean merge(ContactData contact, ContactData copy){
        String vCard = contact.vCard == null ? "" : contact.vCard;
        String other = copy.vCard == null ? "" : copy.vCard;
        if(vCard.equals(other))
            return false;
        // An empty or null vCard becomes a single blank line, and this removal drops the first
        // blank line.
        List<String> lines = convertToLines(vCard);
        lines.remove("");
        // Without an END:VCARD line, new lines are appended at the end instead.
        int end = lines.contains("END:VCARD") ? lines.indexOf("END:VCARD") : lines.size();
        // end is advanced after each insert, so added lines keep the copy's order. The contains
        // check runs against the growing list, so a line repeated in the copy is added once.
        for(String line : convertToLines(other))
            if(!line.isEmpty() && !lines.contains(line))
                lines.add(end++, line);
        contact.vCard = String.join("\n", lines);
        parseVCard(contact);
        return true;
    }

    /**
     * Tells which element the next text event belongs to. It is reset to invalid at each closing
     * id or vCard tag, so whitespace between tags is ignored.
     */
    enum TextType{invalid, id, vCard};
    /**
     * Tags are matched ignoring case, and malformed nesting is only logged. A contact is added to
     * out at its closing tag, and only when it has an id and either a display name or a vCard.
     * Contacts are appended to the given list, which is also the return value. If the parser
     * cannot be set up, the list is returned unchanged.
     */
    static ArrayList<ContactData> read(InputStream inp, ArrayList<ContactData> out){
        if(out == null)
            out = new ArrayList<>();

        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser work out the encoding from the input.
            parser.setInput(inp,null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return out;
        }
        boolean contactsOpen = false;
        ContactData contactOpen = null;
        TextType textType = TextType.invalid;
        while(true){
            int eventType = nextAndGetType(parser);
            if(eventType == XmlPullParser.END_DOCUMENT)
                break;
            String text = null;
            switch (eventType){
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    if(startTag.equalsIgnoreCase("contacts")) {
                        if (contactsOpen)
                            Log.d("TheSync", "Malformed XML: contacts open tag while previous contacts tag still open.");
                        contactsOpen = true;
                        break;
                    }
                    if(startTag.equalsIgnoreCase("contact")) {
                        if (contactOpen != null)
                            Log.d("TheSync", "Malformed XML: Contact open tag while previous contact flag not closed. - overwriting");
                        contactOpen = new ContactData();
                        break;
                    }
                    if(startTag.equalsIgnoreCase("id")) {
                        textType = TextType.id;
                        break;
                    }
                    if(startTag.equalsIgnoreCase("vCard")){
                        textType = TextType.vCard;
                        break;
                    }
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText().trim();
                    switch (textType){
                        case id:
                            if(contactOpen == null)
                                Log.d("TheSync", "malformed XML - idNo without contact tag");
                            else
                                contactOpen.idNo = text;
                            break;
                        case vCard:
                            if(contactOpen == null)
                                Log.d("TheSync", "malformed XML - vCard without contact tag");
                            else {
                                // A later text event for the same vCard element replaces the
                                // stored text and parses it again.
                                contactOpen.vCard = decodeHtmlText(text);
                                parseVCard(contactOpen);
                            }
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    if(endTag.equalsIgnoreCase("contacts")) {
                        if (!contactsOpen)
                            Log.d("TheSync", "Malformed XML: contacts close tag without open tag.");
                        contactsOpen = false;
                        break;
                    }
                    if(endTag.equalsIgnoreCase("contact")) {
                        if(contactOpen == null)
                            Log.d("TheSync", "Malformed XML: Contact closing tag without open tag.");
                        else if(contactOpen.idNo == null || (contactOpen.displayName == null && contactOpen.vCard == null)) {
                            Log.d("TheSync", "Contact missing necessary elements - ignored.");
                        }
                        else {
                            out.add(contactOpen);
                        }
                        contactOpen = null;
                        break;
                    }
                    if(endTag.equalsIgnoreCase("id")) {
                        textType = TextType.invalid;
                        break;
                    }
                    if(endTag.equalsIgnoreCase("vCard")){
                        textType = TextType.invalid;
                        break;
                    }
                    break;
            }
        }
        return out;
    }

    /**
     * Ids are written as they are, while the vCard text is escaped. Strings are turned into bytes
     * with the platform default charset. On an IOException the trace is printed and the stream is
     * left partly written; closing it is up to the caller.
     */
    static void write(OutputStream stream, ArrayList<ContactData> in){
        try {
            stream.write("<contacts>\n".getBytes());
            for(ContactData contact : in) {
                stream.write("<contact>\n".getBytes());
                stream.write(("<id>" + contact.idNo + "</id>\n").getBytes());
                stream.write("<vCard>\n".getBytes());
                stream.write(encodeHtmlText(contact.vCard).getBytes());
                stream.write("</vCard>\n".getBytes());
                stream.write("</contact>\n".getBytes());
            }
            stream.write("</contacts>\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
