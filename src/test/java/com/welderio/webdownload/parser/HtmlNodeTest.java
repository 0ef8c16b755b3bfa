/*
 * Plain JUnit tests of HtmlNode text and attribute handling: entity decoding and space collapsing
 * in appendText, pre blocks, line-break joining in collapseWhitespace, and how parsed class and id
 * show in getPath and matches.
 */
package com.welderio.webdownload.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlNodeTest {
    /**
     * Passes the parent and also adds the node to the parent's children, so both links exist.
     */
    private static HtmlNode tag(String name, HtmlNode parent) {
        HtmlNode node = new HtmlNode(name, HtmlNode.NodeType.TAG, parent);
        if (parent != null) parent.addChild(node);
        return node;
    }

    @Test
    public void appendTextCollapsesSpacesThenDecodesEntitiesExceptInPre() {
        HtmlNode p = tag("p", null);
        p.appendRaw("raw  &amp; ");
        // Raw text is stored as is. Appended text has its run of spaces collapsed first, and then
        // &nbsp; becomes spaces that are not collapsed. &amp;lt; decodes only once, to &lt;.
        p.appendText("a    b&nbsp;&nbsp;c &lt;&gt; &amp;lt; &quot;");
        assertEquals("raw  &amp; a b  c <> &lt; \"", p.getText());
        HtmlNode pre = tag("pre", null);
        // Inside pre the spaces and the entity stay as written, and \n becomes \r\n.
        pre.appendText("a    b&amp;\n");
        assertEquals("a    b&amp;\r\n", pre.getText());
    }

    @Test
    public void collapseWhitespaceJoinsAtMostOneLineBreak() {
        HtmlNode one = new HtmlNode("", HtmlNode.NodeType.TEXT, null);
        one.appendRaw("a\nb");
        one.collapseWhitespace();
        assertEquals("a b", one.getText());
        HtmlNode two = new HtmlNode("", HtmlNode.NodeType.TEXT, null);
        two.appendRaw("a\nb\nc");
        two.collapseWhitespace();
        // One line break becomes a space, but two breaks are both kept as \r\n.
        assertEquals("a\r\nb\r\nc", two.getText());
    }

    @Test
    public void parseAttributesReadsQuotedClassAndIdForThePath() {
        HtmlNode body = tag("body", null);
        HtmlNode div = tag("div", body);
        // Spaces around =, single quotes and tab or newline separators are accepted; class is
        // trimmed at its ends but keeps its inner double space, and data-x is not shown in the
        // path.
        div.parseAttributes(" data-x=\"1\" class = \" main  box \"\n\tid='top'");
        HtmlNode span = tag("span", div);
        span.parseAttributes("class=\"\" id=x");
        HtmlNode text = new HtmlNode("", HtmlNode.NodeType.TEXT, span);
        assertEquals("body -> div(class=main  box id=top) -> span", text.getPath());
        // A match needs both class and id to agree, so the empty id fails.
        assertEquals(true, div.matches(new HtmlNode("div", "main  box", "top")));
        assertEquals(false, div.matches(new HtmlNode("div", "main  box", "")));
    }
}
