/*
 * Builds and describes a tree of parsed HTML nodes: each node keeps a tag name, class, id,
 * accumulated text, a hidden flag and an ordered child list, plus a parent link used to build a
 * readable path. Text arrives in pieces, with spaces and a few entities normalized outside "pre"
 * tags, and parseAttributes fills class and id from a tag's inner string. A node built from tag,
 * class and id alone can be compared with others through matches.
 */
package com.welderio.webdownload.parser;

import java.util.ArrayList;

public class HtmlNode {
    public enum NodeType {
        TAG,
        BR,
        SPAN,
        TEXT
    }
    public int level = 0;
    private HtmlNode parent = null;
    private NodeType type;
    private String tagName = "";
    private String id = "";
    private String className = "";
    private String text = "";
    private boolean hidden = false;
    private ArrayList<HtmlNode> children = new ArrayList<HtmlNode>();
    /**
     * Stores the parent link only; the caller must also add this node to the parent's children.
     */
    public HtmlNode(String tagName, NodeType type, HtmlNode parent) {
        this.tagName = tagName;
        this.type = type;
        this.parent = parent;
    }

    /**
     * Creates a parentless TAG node; a null argument leaves that field as the empty string, so
     * matches and toString never meet null.
     */
    public HtmlNode(String tagName, String className, String idName) {
        type = NodeType.TAG;
        if (tagName != null) {
            this.tagName = tagName;
        }
        if (className != null) {
            this.className = className;
        }
        if(idName != null) {
            id = idName;
        }
    }

    public HtmlNode getParent() {
        return parent;
    }

    public void setParent(HtmlNode parent) {
        this.parent = parent;
    }
    /**
     * Copies only type, tag, class and id; text, children, parent, hidden flag and level keep
     * their defaults.
     */
    public HtmlNode(HtmlNode src) {
        type = src.type;
        tagName = src.tagName;
        className = src.className;
        id = src.id;
    }

    /**
     * Exact, case-sensitive comparison of all three strings, so an empty class or id matches only
     * another empty one.
     */
    public boolean matches(HtmlNode node) {
        if(!tagName.equals(node.getTagName())) return false;
        if(!className.equals(node.getClassName())) return false;
        if(!id.equals(node.getId())) return false;
        return true;
    }


    public void addChild(HtmlNode child) {
        children.add(child);
    }
    public void removeChild(int index) {
        children.remove(index);
    }

    /**
     * Unlike appendText, adds the string without collapsing spaces or decoding entities.
     */
    public void appendRaw(String text) {
        this.text += text;
    }

    public void appendText(String text) {
        if (!this.tagName.equals("pre")) {
            // Repeats until the length stops shrinking, so a run of five spaces ends as one.
            int textLength;
            do {
                textLength = text.length();
                text = text.replace("  ", " ");
            } while (textLength != text.length());
            // Entities are decoded after spaces are collapsed, so spaces produced from &nbsp; are
            // kept. &amp; is decoded after &lt; and &gt;, so "&amp;lt;" gives "&lt;".
            text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"");
        }
        this.text = this.text + text;
    }

    public String getClassName() {
        return this.className;
    }

    public String getId() {
        return this.id;
    }

    public String getTagName() {
        return this.tagName;
    }

    public String getText() {
        // Turning each CRLF into LF first keeps the second replace from doubling it, e.g.
        // "a\r\nb\nc" becomes "a\r\nb\r\nc".
        return this.text.replace("\r\n", "\n").replace("\n", "\r\n");
    }

    public NodeType getType() {
        return this.type;
    }

    public boolean isHidden() {
        return this.hidden;
    }
    public void collapseWhitespace() {
        // Replacing each newline with two characters adds one per newline, so this holds only for
        // zero or one newline: "a\nb" becomes "a b", while "a\n\nb" is left unchanged.
        if(text.replace("\n", "  ").length() < (text.length() + 2)) {
            int textLength;
            do {
                textLength = text.length();
                text = text.replace("\n\n", "\n");
            } while (textLength != text.length());
            text = text.replace("\n", " ");
        }
    }

    public String getPath() {
        String path = "";
        // Non-TAG nodes report their parent's path, so text, br and span nodes never appear in it;
        // TAG nodes prefix their ancestors, e.g. "body -> div(class=main)".
        if((type != NodeType.TAG) && (parent != null)) {
            return parent.getPath();
        }
        if(parent != null) {
            path = parent.getPath() + " -> ";
        }
        path += toString();
        return path;
    }

    /**
     * Adds class and id in parentheses only when set, as "div(class=a id=b)"; otherwise just the
     * tag name.
     */
    public String toString() {
        String str;
        str = "" + tagName;
        boolean hasClassName = !className.isEmpty();
        boolean hasId = !id.isEmpty();
        if(hasClassName || hasId) {
            str += "(";
            if(hasClassName) {
                str += "class=" + className;
                if(hasId) str += " ";
            }
            if(hasId) {
                str += "id=" + id;
            }
            str += ")";
        }
        return str;
    }
    public HtmlNode getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void parseAttributes(String insideTagStr) {
        if(insideTagStr == null) {
            return;
        }
        int insideTagStrLength;
        do {
            insideTagStrLength = insideTagStr.length();
            // Removing spaces around "=" and all newlines and tabs turns "class = 'x'" into
            // "class='x'".
            insideTagStr = insideTagStr.replace(" =", "=").replace("= ", "=").replace("\n", "").replace("\t", "");
        } while (insideTagStrLength != insideTagStr.length());
        // The first character after "class=" / "id=" is taken as the quote that closes the value
        int classPos = insideTagStr.indexOf("class=");
        if(classPos >= 0) {
            String tmpStr = insideTagStr.substring(classPos + 6);
            if(tmpStr.length() > 0) {
                char[] tmpChars = new char[tmpStr.length()];
                tmpStr.getChars(0, tmpStr.length(), tmpChars, 0);
                char indicator = tmpChars[0];
                int endPos = 0;
                // endPos ends as the value length: for "\"a b\" id=..." the quote recurs at 4, so
                // endPos is 3 and the value is "a b".
                for(int i = 1; i < tmpChars.length; i++) {
                    if(tmpChars[i] == indicator) {
                        endPos = i - 1;
                        break;
                    }
                }
                // An empty value or no closing character leaves endPos at 0, keeping the previous
                // class name.
                if(endPos > 0) {
                    className = new String(tmpChars, 1, endPos).trim();
                }
            }
        }
        classPos = insideTagStr.indexOf("id=");
        if(classPos >= 0) {
            String tmpStr = insideTagStr.substring(classPos + 3);
            if(tmpStr.length() > 0) {
                char[] tmpChars = new char[tmpStr.length()];
                tmpStr.getChars(0, tmpStr.length(), tmpChars, 0);
                char indicator = tmpChars[0];
                int endPos = 0;
                for(int i = 1; i < tmpChars.length; i++) {
                    if(tmpChars[i] == indicator) {
                        endPos = i - 1;
                        break;
                    }
                }
                if(endPos > 0) {
                    id = new String(tmpChars, 1, endPos).trim();
                }
            }
        }
    }

    /**
     * BR and SPAN become TEXT nodes holding a single newline, replacing earlier text; TAG and TEXT
     * nodes are untouched.
     */
    public void convertToText() {
        switch (type) {
            case BR:
            case SPAN:
                text = "\n";
                type = NodeType.TEXT;
                break;
        }
    }
}
