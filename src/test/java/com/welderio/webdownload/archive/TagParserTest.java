/*
 * Checks how PageArchiver's inner TagParser pulls URLs out of one HTML tag. A tag string goes
 * through parseTag, and getCount and getUrl are then read back in order. The tests cover
 * resolution against the page address, attributes that are skipped, repeated URLs, and the limit
 * on how many URLs are kept.
 */
package com.welderio.webdownload.archive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagParserTest {
    private static List<String> urls(String pageUrl, String tag) {
        // TagParser is an inner class, so it needs a PageArchiver instance to be created from, and
        // that instance is built with null and empty arguments.
        PageArchiver.TagParser parser = new PageArchiver(null, pageUrl, "", null).new TagParser(pageUrl);
        parser.parseTag(tag);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < parser.getCount(); i++) urls.add(parser.getUrl(i));
        return urls;
    }

    @Test
    public void quotedUrlValuesAreTakenAndRootRelativeOnesResolved() {
        // A root-relative value takes the page's scheme, host and port. &amp; is decoded, spaces
        // around = are allowed, and alt gives no URL.
        assertEquals(List.of("http://h:8/a.png", "https://c/b.png?x=1&y=2"),
                urls("http://h:8/dir/page", "<img src=\"/a.png\" data-src = 'https://c/b.png?x=1&amp;y=2' alt=\"t\">"));
        assertEquals(List.of("http://h"), urls("http://h", "<img src=\"http://h\">"));
        // A value starting with // takes the page's scheme.
        assertEquals(List.of("https://c/d.png"), urls("https://h/page", "<img src=\"//c/d.png\">"));
    }

    @Test
    public void scriptStyleIdAndClassAttributesAndRepeatsAreSkipped() {
        // Event handlers, style, id and class values are skipped. The srcset value repeats src and
        // is kept once, and title's rel.png is not taken.
        assertEquals(List.of("http://h/a.png"), urls("http://h/", "<img onerror=\"http://x\" onclick='/x' onmouseover=\"/x\" "
                + "style=\"/x\" id=\"/x\" class=\"http://x\" src=\"/a.png\" srcset=\"/a.png\" title=\"rel.png\">"));
    }

    @Test
    public void anUnquotedValueEndsParsingAndTenUrlsAreTheMost() {
        // Parsing stops at the unquoted data value, so /c.png after it is never read.
        assertEquals(List.of("http://h/a.png"), urls("http://h/", "<img src=\"/a.png\" data=/b.png x=\"/c.png\">"));
        StringBuilder tag = new StringBuilder("<img");
        for (int i = 0; i < 12; i++) tag.append(" d").append(i).append("=\"/").append(i).append(".png\"");
        List<String> urls = urls("http://h/", tag + ">");
        // Twelve attributes give only ten URLs, and the last one kept is 9.png.
        assertEquals(10, urls.size());
        assertEquals("http://h/9.png", urls.get(9));
    }
}
