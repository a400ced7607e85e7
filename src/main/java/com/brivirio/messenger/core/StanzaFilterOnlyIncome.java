/*
 * Smack stanza filter that accepts only stanzas carrying a non-null sender address.
 */
package com.brivirio.messenger.core;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public class StanzaFilterOnlyIncome implements StanzaFilter {
    @Override
    public boolean accept(Stanza stanza) {
        return stanza.getFrom() != null;
    }
}
