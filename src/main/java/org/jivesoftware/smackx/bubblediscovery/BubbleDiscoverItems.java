/*
 * Models an IQ whose child is a query element in the bubble-items discovery namespace, carrying an
 * optional node and a list of items that each pair a main node with sub node names. Requests are
 * serialized with an empty query element. Items and node are filled by the parser from a reply and
 * are read back by callers.
 */
package org.jivesoftware.smackx.bubblediscovery;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class BubbleDiscoverItems extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/disco#bubbleitems";
    public static final String ELEMENT = "query";
    /**
     * Items keep insertion order. getItems returns a read-only view, so the list changes only
     * through addItem or addItems.
     */
    private final List<Item> items = new LinkedList<>();
    private String node;

    public BubbleDiscoverItems() {
        super(ELEMENT, NAMESPACE);
    }

    public void addItem(Item item){
        this.items.add(item);
    }

    public void addItems(Collection<Item> collection){
        // A null collection is treated as empty and adds nothing.
        if(collection==null){
            return;
        }
        for(Item item: collection){
            this.addItem(item);
        }
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The query is always written as an empty element, so node and items set on a request are
        // not sent.
        xml.setEmptyElement();
        return xml;
    }

    /**
     * The sub node list is stored and returned by reference, not copied.
     */
    public static class Item {
        private String mainNode;
        private List<String> subNodes;

        public Item(String mainNode, List<String> subNodes) {
            this.mainNode = mainNode;
            this.subNodes = subNodes;
        }

        public String getMainNode() {
            return mainNode;
        }

        public Item setMainNode(String mainNode) {
            this.mainNode = mainNode;
            return this;
        }

        public List<String> getSubNodes() {
            return subNodes;
        }

        public Item setSubNodes(List<String> subNodes) {
            this.subNodes = subNodes;
            return this;
        }
    }
}
