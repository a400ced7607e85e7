/*
 * Carries call signalling inside XMPP messages as a vcxep element whose type and callid attributes
 * name the call event and the call, with optional text data as the element body. The static
 * builders copy a CallEnum's name, the call id and the data into a new instance and add it to a
 * Smack Message. The Provider receives the element's attributes and body text and rebuilds an
 * instance with the same three values. Type comes back as a plain string, so matching it against
 * CallEnum is left to the reader.
 */
package com.brivirio.messenger.core.extension;

import android.text.TextUtils;

import com.brivirio.messenger.module.call.CallEnum;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class VCXepExtension extends DefaultExtensionElement {

    public static final String ELEMENT_NAME = "vcxep";
    public static final String NAMESPACE = "com:brivirio:message:" + ELEMENT_NAME;
    public static final String TYPE = "type";
    public static final String CALL_ID = "callid";

    private String type;
    private String callid;
    private String data;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;

    }

    /**
     * Callers pass ELEMENT_NAME first and NAMESPACE second; toXML writes those constants
     * regardless of what is passed here.
     */
    public VCXepExtension(String namespace, String name) {
        super(namespace, name);
    }

    /**
     * Produces <vcxep xmlns="com:brivirio:message:vcxep" type="..." callid="...">data</vcxep>; when
     * data is null or empty the element is written with no content.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT_NAME)
                .xmlnsAttribute(NAMESPACE)
                .attribute(TYPE, type)
                .attribute(CALL_ID, callid).rightAngleBracket();

        // TextUtils.isEmpty treats null and "" alike, so both produce an element with no content;
        // escape turns characters such as < and & into entities, so data can hold any text without
        // breaking the element.
        if (!TextUtils.isEmpty(this.data)) {
            xml.escape(this.data);
        }

        xml.closeElement(ELEMENT_NAME);
        return xml;
    }

    public static void addTypeWithData(CallEnum call, String callid, Message message, String data) {
        VCXepExtension call2 = new VCXepExtension(ELEMENT_NAME, NAMESPACE);
        call2.setType(call.name());
        call2.setCallid(callid);
        call2.setData(data);
        message.addExtension(call2);
    }

    public static String getType(VCXepExtension ext) {
        return ext.getType();
    }

    public static String getCallId(VCXepExtension ext) {
        return ext.getCallid();
    }

    public static String getValue(VCXepExtension ext) {
        return ext.getData();
    }

    /**
     * Builds exactly the same element as addTypeWithData; the two differ only in name.
     */
    public static void addValue(CallEnum call, String callid, Message message, String data) {
        VCXepExtension call2 = new VCXepExtension(ELEMENT_NAME, NAMESPACE);
        call2.setType(call.name());
        call2.setCallid(callid);
        call2.setData(data);
        message.addExtension(call2);
    }


    public static class Provider extends BodyExtensionProvider<VCXepExtension> {

        @Override
        protected VCXepExtension createReturnExtension(String currentElement, String currentNamespace,
                Map<String, String> attributeMap,
                List<? extends ExtensionElement> content,
                String body) {
            VCXepExtension extension = new VCXepExtension(ELEMENT_NAME, NAMESPACE);
            extension.setType(attributeMap.get(TYPE));
            extension.setCallid(attributeMap.get(CALL_ID));
            // The element's body text becomes data, matching what toXML writes as content, so a
            // written extension parses back with the same data.
            extension.setData(body);
            return extension;
        }
    }

}
