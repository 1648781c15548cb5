/*
 * SAX handler that copies eight attributes of each start tag into fields and exposes them through
 * getters once parsing ends. Every startElement overwrites all eight fields, so after a parse the
 * getters report only the last element seen. getDialog and getSmart turn their strings into
 * booleans.
 */
package awesome.system;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyParser extends DefaultHandler {

    private String bicon = null;
    private String shared = null;
    private String link = null;
    private String mText = null;
    private String mTitle = null;
    private String mPackageName = null;
    private String mDialog  = null;
    private String smart = null;


    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // getValue returns null for an attribute the element lacks, so a value set by an earlier
        // element is cleared, not kept.
        mText = attributes.getValue("text");
        mTitle = attributes.getValue("title");
        bicon = attributes.getValue("bicon");
        mDialog = attributes.getValue("dialog");
        mPackageName = attributes.getValue("package");
        shared = attributes.getValue("sharedp");
        link = attributes.getValue("link");
        smart = attributes.getValue("smart");

    }
    public String getTitle(){
        return mTitle;
    }
    public String getShared(){
        return shared;
    }
    public String getBIcon(){
        return bicon;
    }
    public String getText(){
        return mText;
    }
    public String getPackagename(){
        return mPackageName;
    }

    public String getLink(){
        return link;
    }
    public boolean getDialog(){
        // Only the exact, case-sensitive string "true" yields true; "True", "1" or no attribute give false.
        if("true".equals(mDialog)){
            return true;
        }
        return false;
    }
    /**
     * Like getDialog, any value other than exactly "true", including null, yields false.
     */
    public boolean getSmart(){
        if("true".equals(smart)){
            return true;
        }
        return false;
    }
}
