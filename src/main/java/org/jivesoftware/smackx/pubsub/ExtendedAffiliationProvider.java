/*
 * Builds an ExtendedAffiliation from a parsed affiliation element, taking jid, node and
 * affiliation from its attributes and always leaving the namespace null.
 */
package org.jivesoftware.smackx.pubsub;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class ExtendedAffiliationProvider extends EmbeddedExtensionProvider<ExtendedAffiliation> {

	@Override
	protected ExtendedAffiliation createReturnExtension(String currentElement, String currentNamespace,
			Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
		// A missing affiliation attribute makes valueOf throw NullPointerException, and a value
		// that does not exactly equal an Affiliation.Type constant name throws
		// IllegalArgumentException.
		return new ExtendedAffiliation(
				/* jid */ attributeMap.get("jid"),
				/* node */ attributeMap.get("node"), 
				/* affiliation */ Affiliation.Type.valueOf(attributeMap.get("affiliation")), 
				/* namespace */ null);
	}

}
