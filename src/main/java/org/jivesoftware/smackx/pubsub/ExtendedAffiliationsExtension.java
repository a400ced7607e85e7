/*
 * Carries a list of extended affiliations for a node and renders them as children of one
 * affiliations element with an optional node attribute. A null or empty list falls back to the
 * superclass rendering.
 */
package org.jivesoftware.smackx.pubsub;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ExtendedAffiliationsExtension extends NodeExtension {
	
	/**
	 * Every constructor overwrites this default, so it holds null after the no-argument
	 * constructor or when a null list is passed.
	 */
	protected List<ExtendedAffiliation> items = Collections.emptyList();
	private final String node;

	public ExtendedAffiliationsExtension(List<ExtendedAffiliation> items, String node) {
		super(PubSubElementType.AFFILIATIONS);
		this.items = items;
		this.node = node;
	}
	
	public ExtendedAffiliationsExtension() {
		this(null,null);
	}
	
	public ExtendedAffiliationsExtension(List<ExtendedAffiliation> items) {
		this(items,null);
	}

	public List<ExtendedAffiliation> getAffiliations() {
		return items;
	}
	
	@Override
	public CharSequence toXML() {
		
		// Delegating here means no wrapper with an open and close tag is built around zero
		// children.
		if (items == null || items.size() == 0) {
			return super.toXML();
		}
		StringBuilder builder = new StringBuilder();
		builder.append('<').append(getElementName());
		if (node != null) {
			builder.append(" node='").append(node).append('\'');
		}
		builder.append('>');
		
		// Each affiliation writes itself, so any jid and affiliation attributes come from
		// ExtendedAffiliation.toXML.
		for (ExtensionElement element : items) {
			builder.append(element.toXML());
		}
		builder.append("</").append(getElementName()).append('>');
		
		return builder.toString();
	}

}
