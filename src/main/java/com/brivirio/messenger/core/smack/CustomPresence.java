/*
 * Minimal presence stanza that holds only a required type and an optional show mode. toXML writes
 * the common stanza attributes, then the type unless it is available, then the show unless it is
 * null or available, then extensions and any error.
 */
package com.brivirio.messenger.core.smack;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The user's own online / offline presence. It is written as an ordinary {@code <presence/>}
 * stanza, but since it is not a Smack {@link Presence} (that class is final), Smack's presence
 * interceptors and filters leave it alone: it goes out with exactly the type and show set here,
 * without priority or capabilities.
 */
public class CustomPresence extends Stanza {

    private Presence.Type mType;
    private Presence.Mode mMode;

    public CustomPresence(Presence.Type type) {
        setType(type);
    }

    public Presence.Type getType() {
        return mType;
    }

    public void setType(Presence.Type type) {
        // Checked here because toXML writes the type without a null check. The constructor goes
        // through this setter too, so no instance ever has a null type.
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        mType = type;
    }

    /**
     * Null when no show element is sent.
     */
    public Presence.Mode getMode() {
        return mMode;
    }

    public void setMode(Presence.Mode mode) {
        mMode = mode;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("presence");
        addCommonAttributes(xml);
        // "available" is the default and is written as no type at all.
        if (mType != Presence.Type.available) {
            xml.attribute("type", mType);
        }
        xml.rightAngleBracket();
        // Mode.available is also the default show and is left out; for example, Mode.away writes
        // <show>away</show>.
        if (mMode != null && mMode != Presence.Mode.available) {
            xml.element("show", mMode);
        }
        xml.append(getExtensionsXML());
        appendErrorIfExists(xml);
        xml.closeElement("presence");
        return xml;
    }
}
