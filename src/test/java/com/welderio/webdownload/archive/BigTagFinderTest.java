/*
 * Checks the rules BigTagFinder derives when HtmlTextParser parses with null rules. rules()
 * renders each NodeState as + or - (selected or not) and its node, followed by "under" and the
 * parent when one is set. The text checks reuse HtmlTextParserTest.texts to show which pieces
 * those rules select. The last test instead calls applyRules on a hand-built tree.
 */
package com.welderio.webdownload.archive;

import static org.junit.Assert.assertEquals;

import com.welderio.webdownload.parser.HtmlNode;
import com.welderio.webdownload.parser.NodeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BigTagFinderTest {
    /**
     * The constant is exactly 50 characters long, so the text weights below can be counted in
     * multiples of 50.
     */
    private static final String TEXT50 = "fifty characters of running text for the main blk.";

    private static List<String> rules(String html) {
        HtmlTextParser parser = new HtmlTextParser();
        parser.parse(html, null, null);
        List<String> rules = new ArrayList<>();
        for (NodeState state : parser.getTextBlocks()) {
            rules.add((state.isSelect() ? "+" : "-") + state.getNode() + (state.hasParent() ? " under " + state.getParent() : ""));
        }
        return rules;
    }

    @Test
    public void theBlockHoldingSixtyPercentIsSelectedWithItsTitle() {
        String html = "<div id=\"head\"><span>x</span>short header text</div><h1 class=\"Post-Subject\">A title</h1>"
                + "<div class=\"body\"><p>" + TEXT50 + "</p><p>" + TEXT50 + "</p></div><p>tail text</p>";
        // The body div holds 100 of about 134 text characters, so it is selected. The titled h1 is
        // selected too, and the -a, -select and -button rules always follow.
        assertEquals(List.of("+div(class=body)", "+h1(class=Post-Subject)", "-a", "-select", "-button"), rules(html));
        assertEquals(List.of("\r\nxshort header text", "*A title", "*" + TEXT50, "*" + TEXT50, "tail text"),
                HtmlTextParserTest.texts(html, null));
        // The first p holds 100 of the 150 characters, so the single p is selected rather than the
        // div.
        assertEquals("+p", rules("<p>" + TEXT50 + TEXT50 + "</p><div>" + TEXT50 + "</div>").get(0));
    }

    @Test
    public void aLookAlikeBlockIsToldApartByAnAncestor() {
        String html = "<section id=\"main\"><div class=\"post\"><p>" + TEXT50 + "</p><p>" + TEXT50 + "</p></div></section>"
                + "<aside><div class=\"post\"><p>other post</p></div></aside>";
        // The two blocks share the class post. The section(id=main) ancestor is what tells the
        // weighty one apart.
        assertEquals("+div(class=post) under section(id=main)", rules(html).get(0));
        assertEquals(List.of("*" + TEXT50, "*" + TEXT50, "other post"), HtmlTextParserTest.texts(html, null));
    }

    @Test
    public void linksSelectsAndButtonsAreNeitherWeighedNorSelected() {
        String html = "<div class=\"nav\"><a>" + TEXT50 + TEXT50 + TEXT50 + "</a></div><div class=\"main\"><p>" + TEXT50
                + "<a>more</a></p><select><option>choose</option></select><button>go</button></div>";
        // The 150-character link is not weighed, so the 50-character paragraph wins. When only
        // link text exists, the rule falls back to +body.
        assertEquals("+p", rules(html).get(0));
        assertEquals(List.of(TEXT50 + TEXT50 + TEXT50, "*" + TEXT50, "more", "choose", "go"), HtmlTextParserTest.texts(html, null));
        assertEquals(List.of("+body", "-a", "-select", "-button"), rules("<div><a>only a link</a></div>"));
    }

    @Test
    public void laterRulesOverrideEarlierOnesAndAChildRuleNeedsTheAncestor() {
        HtmlNode root = new HtmlNode("body", HtmlNode.NodeType.TAG, null);
        HtmlNode div = new HtmlNode("div", HtmlNode.NodeType.TAG, root);
        root.addChild(div);
        HtmlNode p = new HtmlNode("p", HtmlNode.NodeType.TAG, div);
        div.addChild(p);
        ArrayList<NodeState> rules = new ArrayList<>();
        rules.add(new NodeState(true, new HtmlNode("div", "", "")));
        NodeState unselect = new NodeState(false, new HtmlNode("p", "", ""));
        unselect.setParent(new HtmlNode("section", "", ""));
        rules.add(unselect);
        BigTagFinder.applyRules(root, rules);
        // isHidden reports selection here, as the "*" marking in texts shows. p is selected
        // through div, and the unselect rule is ignored because p has no section ancestor.
        assertEquals("false true true", root.isHidden() + " " + div.isHidden() + " " + p.isHidden());
        unselect.setParent(new HtmlNode("body", "", ""));
        BigTagFinder.applyRules(root, rules);
        // With body as the required ancestor, the later rule now matches p and unselects it.
        assertEquals("false true false", root.isHidden() + " " + div.isHidden() + " " + p.isHidden());
    }
}
