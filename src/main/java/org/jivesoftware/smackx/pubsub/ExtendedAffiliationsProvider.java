/*
 * Wraps the parsed children of an affiliations element into an ExtendedAffiliationsExtension that
 * has no node value.
 */
package org.jivesoftware.smackx.pubsub;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class ExtendedAffiliationsProvider extends EmbeddedExtensionProvider<ExtendedAffiliationsExtension> {

	@Override
	protected ExtendedAffiliationsExtension createReturnExtension(String currentElement, String currentNamespace,
			Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
		// The cast is unchecked, so a child that is not an ExtendedAffiliation fails only later,
		// when elements are read as that type.
		return new ExtendedAffiliationsExtension((List<ExtendedAffiliation>)content);
	}

}
