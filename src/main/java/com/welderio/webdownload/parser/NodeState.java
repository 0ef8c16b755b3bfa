package com.welderio.webdownload.parser;

/**
 * Holds copies of a node and of an optional child. The copies carry no children and no text.
 */
public class NodeState {
    private boolean root;
    private HtmlNode node = null;
    private HtmlNode child = null;

    public NodeState(boolean root, HtmlNode node) {
        this.root = root;
        this.node = new HtmlNode(node);
    }

    public void copyFrom(NodeState src) {
        this.root = src.root;
        this.node = new HtmlNode(src.node);
        child = null;
        if(src.child != null) {
            child = new HtmlNode(src.child);
            // The node copy's parent is set to the child copy, so the node's getPath runs through
            // the child.
            this.node.setParent(child);
        }
    }

    public HtmlNode getChild() {
        return child;
    }

    public HtmlNode getNode() {
        return node;
    }

    public boolean isRoot() {
        return root;
    }

    public boolean hasChild() {
        return (child != null);
    }

    public void setChild(HtmlNode child) {
        this.child = new HtmlNode(child);
        if(this.node != null) {
            this.node.setParent(this.child);
        }
    }
}
