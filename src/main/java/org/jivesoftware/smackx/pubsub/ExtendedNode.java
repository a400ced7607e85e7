/*
 * Wraps a Node to read and change its affiliations in either the basic or the owner pubsub
 * namespace. Reads send a get request with an affiliations element for the node's id. Callers may
 * append extra request extensions and collect the reply's extensions, and the reads return the
 * affiliations list from the reply. Writes send a set request carrying the given affiliations and
 * a caller-chosen from address, and return the raw reply.
 */
package org.jivesoftware.smackx.pubsub;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

public class ExtendedNode {
	
	/**
	 * Supplies packet creation, sending and the node id for every request.
	 */
	private Node node;

	public ExtendedNode(Node node) {
		this.node = node;
	}
	
	public List<ExtendedAffiliation> getAffiliations() throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
		return getAffiliations(PubSubNamespace.BASIC,null,null);
	}
	
	public List<ExtendedAffiliation> getAffiliationsAsOwner() throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
		return getAffiliationsAsOwner(null, null);
	}
	
	public List<ExtendedAffiliation> getAffiliationsAsOwner(
			List<ExtensionElement> requestExtensions, 
			Collection<ExtensionElement> returnExtensions) throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
		return getAffiliations(PubSubNamespace.OWNER,requestExtensions,returnExtensions);
	}
	
	/**
	 * All reads go through this method. Either extension argument may be null, and then nothing is
	 * added or collected.
	 */
	private List<ExtendedAffiliation> getAffiliations(
			PubSubNamespace namespace,
			List<ExtensionElement> requestExtensions,
			Collection<ExtensionElement> returnExtensions) throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
		PubSub request = 
				node.createPubsubPacket(Type.get,
										new NodeExtension(
												PubSubElementType.AFFILIATIONS, 
												node.getId()), 
												namespace);
		
		if (requestExtensions != null) {
			for (ExtensionElement extension : requestExtensions) {
				request.addExtension(extension);
			}
		}
		PubSub reply = node.sendPubsubPacket(request);
		if (returnExtensions != null) {
			// All reply extensions are copied, including the affiliations element that is also
			// returned below.
			returnExtensions.addAll(reply.getExtensions());
		}
		
		// The cast needs the parsed affiliations element to be an ExtendedAffiliationsExtension,
		// as ExtendedAffiliationsProvider produces. If getExtension returns null because the
		// element is absent, this throws NullPointerException.
		return ((ExtendedAffiliationsExtension)reply.getExtension(PubSubElementType.AFFILIATIONS)).getAffiliations();
	}

	/**
	 * Sends the given affiliations to the node in the owner namespace.
	 * 
	 * @param from sender address set on the request
	 * @param affiliations affiliations to set
	 * @throws NoResponseException 
	 * @throws XMPPErrorException 
	 */
	public PubSub modifyAffiliationsAsOwner(String from, List<ExtendedAffiliation> affiliations) throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
		PubSub request = 
				node.createPubsubPacket(Type.set,
										new ExtendedAffiliationsExtension(affiliations,node.getId()),
										PubSubNamespace.OWNER);
		// Stamps the caller-supplied sender address on the request before it is sent.
		request.setFrom(from);
		PubSub reply = node.sendPubsubPacket(request);
		return reply;
	}
	
	/**
	 * Same as modifyAffiliationsAsOwner, but the request is built in the basic pubsub namespace.
	 */
	public PubSub modifyAffiliations(String from, List<ExtendedAffiliation> affiliations) throws NoResponseException, XMPPErrorException, NotConnectedException, InterruptedException {
		PubSub request = 
				node.createPubsubPacket(Type.set,
										new ExtendedAffiliationsExtension(affiliations,node.getId()),
										PubSubNamespace.BASIC);
		request.setFrom(from);
		PubSub reply = node.sendPubsubPacket(request);
		return reply;
	}
}
