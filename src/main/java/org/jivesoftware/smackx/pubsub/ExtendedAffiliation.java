/*
 * Represents one pubsub affiliation that adds an optional jid and namespace to the node and type
 * kept by its superclass, and renders itself as an empty element.
 */
package org.jivesoftware.smackx.pubsub;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

public class ExtendedAffiliation extends Affiliation {
	
	private final String jid;
	private final PubSubNamespace namespace;
	
	public ExtendedAffiliation(
			String node,
			Affiliation.Type type) {
		// Leaves jid and namespace null, so toXML then writes no jid attribute.
		this(null, node, type, null);
	}
	public ExtendedAffiliation(
			String jid,
			String node, 
			Affiliation.Type type, 
			PubSubNamespace namespace) {
		super(node, type);
		this.jid = jid;
		this.namespace = namespace;
	}

	public String getJid() {
		return jid;
	}

	public PubSubNamespace getPubSubNamespace() {
		return namespace;
	}
	
	@Override
	public String toXML() {
		
		final XmlStringBuilder xml = new XmlStringBuilder(this);
		// optAttribute skips null values, so an unset jid or type omits that attribute.
		xml.optAttribute("jid", jid);
		xml.optAttribute("affiliation", type);
		xml.closeEmptyElement();
		return xml.toString();
	}
}
