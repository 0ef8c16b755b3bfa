package com.welderio.webdownload.parser;

/**
 * Holds copies of a node and of an optional parent. The copies carry no children and no text.
 */
public class NodeState {
    private boolean select;
    private HtmlNode node = null;
    private HtmlNode parent = null;

    public NodeState(boolean select, HtmlNode node) {
        this.select = select;
        this.node = new HtmlNode(node);
    }

    public void copyFrom(NodeState src) {
        this.select = src.select;
        this.node = new HtmlNode(src.node);
        parent = null;
        if(src.parent != null) {
            parent = new HtmlNode(src.parent);
            // The node copy's parent is set to the parent copy, so the node's getPath runs through
            // the parent.
            this.node.setParent(parent);
        }
    }

    public HtmlNode getParent() {
        return parent;
    }

    public HtmlNode getNode() {
        return node;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean hasParent() {
        return (parent != null);
    }

    public void setParent(HtmlNode parent) {
        this.parent = new HtmlNode(parent);
        if(this.node != null) {
            this.node.setParent(this.parent);
        }
    }
}
