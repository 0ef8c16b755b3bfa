/*
 * Feeds HTML strings to HtmlTextParser and compares the text nodes it produces, marked with "*"
 * when a rule selected them. BigTagFinderTest reuses texts to check its selections. The last test
 * parses asynchronously with a callback and reuses one parser over several inputs.
 */
package com.welderio.webdownload.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.webdownload.Browser;
import com.welderio.webdownload.parser.HtmlNode;
import com.welderio.webdownload.parser.NodeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlTextParserTest {
    /** Parses with the given rules (BigTagFinder's when null) and lists "text" or "*text" when selected. */
    static List<String> texts(String html, ArrayList<NodeState> rules) {
        HtmlTextParser parser = new HtmlTextParser();
        parser.parse(html, null, rules);
        List<String> texts = new ArrayList<>();
        for (HtmlNode node : parser.getTextNodes()) texts.add((node.isHidden() ? "*" : "") + node.getText());
        return texts;
    }

    private static List<String> texts(String html) {
        // An empty rule list, unlike null, applies no rules, so no text is marked as selected.
        return texts(html, new ArrayList<>());
    }

    @Test
    public void commentsScriptsAndStylesAreStripped() {
        // The comment left open at the end swallows the rest of the input.
        assertEquals(List.of("a", "b"), texts("<p>a</p><!-- <p>c</p> --><script type=\"x\">if (a < b) {}</script>"
                + "<style>p { }</style><p>b</p><!-- open"));
    }

    @Test
    public void brAndSpanBreakLinesAndEntitiesAreDecodedInJoinedText() {
        // Entities are decoded only once, so &amp;lt; becomes a literal "&lt;". Each &nbsp;
        // becomes a space, and both br and span start a new \r\n line.
        assertEquals(List.of("one\r\ntwo\r\nx three", "a < b  c \"q\" &lt;"),
                texts("<p>one<br>two<span class=\"s\">x</span> three</p><p><b>a</b> &lt; b&nbsp;&nbsp;c &quot;q&quot; &amp;lt;</p>"));
    }

    @Test
    public void preKeepsItsWhitespaceAndVoidTagsLeaveNoText() {
        // Inside pre, spaces are kept and \n becomes \r\n.
        assertEquals(List.of("  a   b\r\n  c "), texts("<pre>  a   b\n  c </pre>"));
        assertEquals(List.of("abcd"), texts("<p>a<img src=\"x.png\">b<hr/>c<input type=\"text\">d</p>"));
    }

    @Test
    public void textAfterATagChildKeepsItsOwnNode() {
        // Text that follows a child tag becomes its own node instead of joining the parent's text.
        assertEquals(List.of("link", " after"), texts("<p><a href=\"/x\">link</a> after</p>"));
        assertEquals(List.of("x", "y"), texts("<pre><i>x</i>y</pre>"));
    }

    @Test
    public void truncatedInputEndsTheParseAndAReusedParserStartsAfresh() {
        List<Object> result = new ArrayList<>();
        HtmlTextParser reused = new HtmlTextParser();
        for (String html : new String[]{"<p>kept</p><div", "<p>kept</p><img src=\"x.png\"", "<p>kept</p>a <"}) {
            result.clear();
            // The callback receives whether the parse finished, and then the text nodes collected
            // so far.
            reused.parse(html, (finished, parser) -> {
                result.add(finished);
                for (HtmlNode node : ((HtmlTextParser) parser).getTextNodes()) result.add(node.getText());
            }, new ArrayList<>());
            assertTrue(html, Browser.idleUntil(() -> !result.isEmpty()));
            // Input that ends inside "<div" reports false. An unclosed img tag or a trailing "<"
            // reports true. Each round lists only "kept", so nothing remains from the earlier
            // parse.
            assertEquals(List.of(!html.endsWith("div"), "kept"), result);
        }
    }
}
