/*
 * Turns a raw HTML string into a simplified node tree, sets hidden flags on it and hands over the
 * flat list of text nodes. parse stores the input and either does the work at once on the calling
 * thread or starts a worker thread when a callback is given. runParse strips comments, scripts and
 * styles, scans tags by hand into a tree under a body root node, merges adjacent text, prunes
 * subtrees with no text, and then either lets BigTagFinder derive rules or applies the rules
 * passed in. The result is posted through a Handler, so onResult runs on the thread that created
 * the parser; the getters read the fields the run fills.
 */
package com.welderio.webdownload.archive;

import android.os.Handler;
import android.os.Message;

import com.welderio.webdownload.listener.DownloadCallback;
import com.welderio.webdownload.parser.HtmlNode;
import com.welderio.webdownload.parser.NodeState;
import com.welderio.webdownload.util.DebugLog;

import java.util.ArrayList;

public class HtmlTextParser {
	private DownloadCallback callback = null;
	private String html = null;
	/**
	 * Set true at the start of each parse and false only when a tag name runs off the end of the
	 * input; it is the first argument given to the callback.
	 */
	private boolean finished = false;
	private boolean useBigTagFinder;
	private ArrayList<NodeState> textBlocks = null;
	private ArrayList<HtmlNode> textNodes = new ArrayList<HtmlNode>();
	private HtmlNode root = null;
	
	/**
	 * Copy of the stripped html read by the scanners; startIndex is where the next scan resumes
	 * and endIndex is the last valid index.
	 */
	private char[] chars;
	private int startIndex, endIndex;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread must have one; message code 563 triggers the callback there and is ignored when
	 * there is no callback.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 563 && callback != null)
				callback.onResult(finished, HtmlTextParser.this);
		}
	};

	public void parse(String html, DownloadCallback cb, ArrayList<NodeState> rules) {
		this.html = html;
		callback = cb;
		finished = true;
		// A null rule list means rules are derived from the page; otherwise the given list is
		// applied as is and later returned by getTextBlocks.
		useBigTagFinder = rules == null;
		textBlocks = rules;
		textNodes = new ArrayList<HtmlNode>();
		// Without a callback the whole parse finishes before parse returns, so the getters can be
		// read right away.
		if (callback == null) {
			runParse();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					runParse();
				}
			}).start();
		}
	}

	public HtmlNode getRoot() {
		return root;
	}

	public ArrayList<HtmlNode> getTextNodes() {
		return textNodes;
	}

	public ArrayList<NodeState> getTextBlocks() {
		return textBlocks;
	}

	/**
	 * The steps depend on each other: merging needs the built tree, text lengths are measured on
	 * merged nodes, and textNodes is filled only once the flags are final, just before the
	 * completion message.
	 */
	private void runParse() {
		parseHtml();
		DebugLog.log("TEXT", "BEFORE mergeText()");
		mergeTextNodes(root);
		DebugLog.log("TEXT", "BEFORE removeEmptyTextTag()");
		normalizeTree();
		DebugLog.log("TEXT", "BEFORE HtmlTextFindCondition");
		if (useBigTagFinder) {
			BigTagFinder finder = new BigTagFinder(root);
			textBlocks = finder.findTextBlocks();
		} else {
			BigTagFinder.applyRules(root, textBlocks);
		}
		DebugLog.log("TEXT", "BEFORE addTextTag()");
		collectTextNodes(root, textNodes);
		DebugLog.log("TEXT", "BEFORE sendEmptyMessage(MSG_END)");
		handler.sendEmptyMessage(563);
	}

	private void normalizeTree() {
		accumulateTextLength(root);
		// After accumulateTextLength every node's level is the text length beneath it, so removing
		// level-zero children drops each subtree that holds no text; the levels are then zeroed.
		removeZeroWeight(root);
		resetWeights(root);
	}

	private void removeZeroWeight(HtmlNode tag) {
		for (int i = 0; i < tag.getChildCount(); i++) {
			HtmlNode t = tag.getChild(i);
			if (t.level > 0) {
				removeZeroWeight(t);
			} else {
				// The decrement re-examines index i, which now holds the sibling that followed the
				// removed child.
				tag.removeChild(i);
				i--;
			}
		}
	}
	
	private void accumulateTextLength(HtmlNode tag) {
		if (tag.getType() == HtmlNode.NodeType.TEXT) {
			int count = tag.getText().length();
			HtmlNode t = tag;
			// Adds the length to the text node and each ancestor up to the root; a 5-character
			// text under div under body adds 5 to all three. Empty text adds nothing and is pruned
			// later.
			if (count > 0) {
				do {
					t.level += count;
					t = t.getParent();
				} while (t != null);
			}
		}
		for (int i = 0; i < tag.getChildCount(); i++) {
			HtmlNode t = tag.getChild(i);
			accumulateTextLength(t);
		}
	}

	private void resetWeights(HtmlNode tag) {
		tag.level = 0;
		for (int i = 0; i < tag.getChildCount(); i++) {
			HtmlNode t = tag.getChild(i);
			resetWeights(t);
		}
	}
	
	private void collectTextNodes(HtmlNode root, ArrayList<HtmlNode> l) {
		// Preorder walk that collects every node whose type isn't TAG, in document order.
		if (root.getType() != HtmlNode.NodeType.TAG) l.add(root);
		for (int i = 0; i < root.getChildCount(); i++) {
			HtmlNode t = root.getChild(i);
			collectTextNodes(t, l);
		}
	}

	private void parseHtml() {
		// The body root has no parent, so a closing tag that would pop past it ends the scan.
		root = new HtmlNode("body", HtmlNode.NodeType.TAG, null);
		HtmlNode parent = root;
		stripCommentsAndScripts();
		startIndex = 0;
		// For empty input endIndex is -1, the char array is empty and the first findTagStart finds
		// nothing.
		endIndex = html.length() - 1;
		chars = new char[endIndex + 1];
		html.getChars(0, endIndex + 1, chars, 0);
		
		while (true) {
			DebugLog.log("TEXT", "FOR START  START : " + startIndex + "     END : " + endIndex);
			ScanResult resultStart = findTagStart(startIndex, endIndex);
			int index = resultStart.index;
			if (index < 0)
				break;
			// Here selfClosing means findTagStart saw non-whitespace text before the tag, which
			// becomes a text node under the current parent.
			if (resultStart.selfClosing) {
				int fromIndex = index - 1;
				int toIndex = startIndex;
				boolean start = false;
				boolean end = false;
				String tagName = parent.getTagName();
				// Outside pre the text is trimmed, but one space is kept on a side whose trimmed
				// run held a literal space; tabs and line breaks alone keep none. Example: two
				// spaces, foo, newline puts toIndex at f and fromIndex at the last o, with start
				// true and end false, so the node text is a space followed by foo.
				if (!tagName.equals("pre")) {
					boolean hasText = false;
					for (int i = toIndex; i < fromIndex; i++) {
						char c = chars[i];
						switch (c) {
						case ' ':
							// Falls through to the shared break, so a space both sets the flag and
							// is skipped like other whitespace.
							start = true;
						case '\t':
						case '\n':
						case '\r':
							break;
						default:
							toIndex = i;
							hasText = true;
							break;
						}
						if (hasText)
							break;
					}
					hasText = false;
					for (int i = fromIndex; i > toIndex; i--) {
						char c = chars[i];
						switch (c) {
						case ' ':
							end = true;
						case '\t':
						case '\n':
						case '\r':
							break;
						default:
							fromIndex = i;
							hasText = true;
							break;
						}
						if (hasText)
							break;
					}
				}
				String nodeText = new String(chars, toIndex, fromIndex - toIndex + 1);
				HtmlNode text = new HtmlNode("", HtmlNode.NodeType.TEXT, parent);
				text.appendRaw((start ? " " : "") + nodeText + (end ? " " : ""));
				parent.addChild(text);
				DebugLog.log("TEXT", "addTagText     " + parent.getTagName() + " : " + nodeText);
			}
			DebugLog.log("TEXT", "findTagStart      index : " + resultStart);
			// Reads from the char after '<'; a null name means no whitespace or '>' followed it,
			// so the parse is marked unfinished.
			ScanResult resultName = readTagName(resultStart.index + 1, endIndex);
			if (resultName.tagName == null) {
				finished = false;
				break;
			}
			DebugLog.log("TEXT", "getTagName     index: " + resultName.index + "     name:" + resultName.tagName
					+ "   lastTag:" + resultName.closingTag + "    singel tag:" + resultName.selfClosing);
			if (resultName.closingTag) {
				// Closing tags pop one level without comparing names; b and span never push a
				// node, so their closings pop nothing.
				if (!resultName.tagName.equals("b") && !resultName.tagName.equals("span")) {
					parent = parent.getParent();
					if (parent == null)	break;
				}
				startIndex = resultName.index + 1;
				continue;
			}
			// Of these four, only br leaves a node. The scan resumes after the next '>', and
			// ends when there is none.
			if (isVoidTag(resultName.tagName)) {
				if (resultName.tagName.equals("br")) {
					parent.addChild(new HtmlNode("", HtmlNode.NodeType.BR, parent));
				}
				startIndex = endIndex + 1;
				for (int i = resultName.index; i <= endIndex; i++) {
					if (chars[i] == '>') {
						startIndex = i + 1;
						break;
					}
				}
				continue;
			}
			// A non-void tag closed with a slash, such as an empty div written self-closing,
			// creates no node; readTagName already moved index to its '>'.
			if (resultName.selfClosing) {
				startIndex = resultName.index + 1;
				continue;
			}
			// Scans the attribute text up to '>'; a missing '>' ends the whole scan.
			ScanResult resultTagEnd = findTagEnd(resultName.index, endIndex);
			if (resultTagEnd.index < 0) break;
			DebugLog.log("TEXT", "resultTagEnd    index:" + resultTagEnd.index + "     check:"
					+ resultTagEnd.selfClosing + "    attr:" + resultTagEnd.tagName);
			// Only a normal opening tag other than b or span becomes a child and the new parent;
			// its attribute text, if any, is parsed onto it.
			if (!resultTagEnd.selfClosing && !resultName.tagName.equals("b") && !resultName.tagName.equals("span")) {
				HtmlNode child = new HtmlNode(resultName.tagName, HtmlNode.NodeType.TAG, parent);
				parent.addChild(child);
				String attr = resultTagEnd.tagName;
				if (attr != null) child.parseAttributes(attr);
				parent = child;
			}
			// span leaves a SPAN marker in the current parent, which mergeTextNodes later folds
			// into the neighbouring text.
			if (!resultTagEnd.selfClosing && resultName.tagName.equals("span"))
				parent.addChild(new HtmlNode("", HtmlNode.NodeType.SPAN, parent));
			startIndex = resultTagEnd.index + 1;
		}
	}

	/**
	 * Folds each run of consecutive BR, SPAN and TEXT children into the first node of the run: the
	 * head is converted, each following node's text is appended to child i-1 and the node removed,
	 * so child i-1 is always the head. A tag child ends the run and is processed recursively. Only
	 * the parent's own name is checked for pre, so tags nested inside pre collapse whitespace
	 * again.
	 */
	private void mergeTextNodes(HtmlNode parent) {
		HtmlNode node;
		boolean hasText = false;
		String tagName = parent.getTagName();

		// PRE 안에서는 white space를 변환하지 않는다.
		if (tagName.equals("pre")) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				node = parent.getChild(i);
				if (hasText) {
					switch (node.getType()) {
					case BR:
					case SPAN:
					case TEXT:
						node.convertToText();
						parent.getChild(i - 1).appendText(node.getText());
						parent.removeChild(i);
						i--;
						break;
					default:
						mergeTextNodes(node);
						hasText = false;
					}
				} else {
					switch (node.getType()) {
					case BR:
					case SPAN:
					case TEXT:
						node.convertToText();
						hasText = true;
						break;
					default:
						mergeTextNodes(node);
					}
				}
			}
			return;
		}

		for (int i = 0; i < parent.getChildCount(); i++) {
			node = parent.getChild(i);
			if (hasText) {
				switch (node.getType()) {
				case BR:
				case SPAN:
				case TEXT:
					if (node.getType() == HtmlNode.NodeType.TEXT) {
						node.collapseWhitespace();
					} else {
						node.convertToText();
					}
					parent.getChild(i - 1).appendText(node.getText());
					parent.removeChild(i);
					i--;
					break;
				default:
					mergeTextNodes(node);
					hasText = false;
				}
			} else {
				switch (node.getType()) {
				case BR:
				case SPAN:
				case TEXT:
					if (node.getType() == HtmlNode.NodeType.TEXT) {
						node.collapseWhitespace();
					} else {
						node.convertToText();
					}
					hasText = true;
					break;
				default:
					mergeTextNodes(node);
				}
			}
		}
	}
	
	/**
	 * Returns the first '<' followed by a letter or '/', reusing selfClosing to report any
	 * non-whitespace seen before it; a '<' followed by anything else is passed over and does not
	 * set the flag.
	 */
	private ScanResult findTagStart(int start, int end) {
		ScanResult result = new ScanResult();
		for (int i = start; i <= end; i++) {
			char c = chars[i];
			switch (c) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				break;
			case '<': {
				// At the last index the next char is treated as a space, so a trailing '<' never
				// starts a tag.
				char c1 = i < end ? chars[i + 1] : ' ';
				if ((c1 >= 'a' && c1 <= 'z') || (c1 >= 'A' && c1 <= 'Z') || c1 == '/') {
					result.index = i;
					return result;
				}
				break;
			}
			default:
				result.selfClosing = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Finds the next '>' and returns it in index; tagName carries the raw attribute text from
	 * start up to the '>' or a '/' just before it, set only if a char other than whitespace or '/'
	 * was seen. Example: for <a href=x/> the text is a space then href=x, and selfClosing is true.
	 */
	private ScanResult findTagEnd(int start, int end) {
		ScanResult result = new ScanResult();
		boolean attr = false;
		for (int i = start; i <= end; i++) {
			char c = chars[i];
			switch (c) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
		        break;
			case '/':
		        break;
		    case '>':
				result.index = i;
				if (chars[i - 1] == '/') {
					result.selfClosing = true;
					i--;
				}
				if (attr) result.tagName = new String(chars, start, i - start);
				return result;
			default:
		        attr = true;
			}
		}
		return result;
	}

	/**
	 * Ends the name at the first whitespace or '>'. A '/' just before that end marks a
	 * self-closing tag and is cut from the name; a leading '/' marks a closing tag. Both then move
	 * index to the next '>' so the caller resumes after it. Example: </div > gives name div,
	 * closingTag true and index at the '>'.
	 */
	private ScanResult readTagName(int startIndex, int endIndex) {
		ScanResult result = new ScanResult();
		int start = startIndex;
		for (int i = startIndex; i <= endIndex; i++) {
			char c = chars[i];
			switch (c) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
			case '>':
				result.index = i;
				if (chars[i - 1] == '/') {
					result.selfClosing = true;
					i--;
				}
				if (chars[start] == '/') {
					result.selfClosing = true;
					result.closingTag = true;
					start++;
				}
				result.tagName = new String(chars, start, i - start).toLowerCase();
				if (result.selfClosing) {
					for (int i1 = result.index; i1 <= endIndex; i1++) {
						if (chars[i1] == '>') {
							result.index = i1;
							break;
						}
					}
				}
				return result;
			default:
				break;
			}
		}
		return result;
	}
	
	// <script>, <style>, html comment들 strip
	private void stripCommentsAndScripts() {
		int index;
		String s, start, end;
		
		// Each comment is cut through its closing marker; an unclosed comment drops the rest of
		// the document.
		while ((index = html.indexOf("<!--")) >= 0) {
			start = html.substring(index);
			int end_idx = start.indexOf("-->");
			if (end_idx > 0)
				end = start.substring(end_idx + 3);
			else
				end = "";
			html = html.substring(0, index) + end;
		}

		// Cuts from <script through the '>' of its closing tag. If no closing tag follows, script
		// stripping stops and that script stays; with no '>' after the closing tag, everything
		// from <script on is dropped.
		while ((index = html.indexOf("<script")) >= 0) {
			s = html.substring(index);
			int end_idx = s.indexOf("</script");

			if (end_idx <= 0)
				break;
			s = s.substring(end_idx);

			end_idx = s.indexOf(">");
			if (end_idx > 0)
				s = s.substring(end_idx + 1);
			html = html.substring(0, index);
			if (end_idx > 0)
				html = html + s;
		}

		// Same cutting rule as for scripts, applied to style blocks.
		while ((index = html.indexOf("<style")) >= 0) {
			s = html.substring(index);
			int end_idx = s.indexOf("</style");

			if (end_idx <= 0)
				break;
			s = s.substring(end_idx);

			end_idx = s.indexOf(">");
			if (end_idx > 0)
				s = s.substring(end_idx + 1);

			html = html.substring(0, index);
			if (end_idx > 0)
				html = html + s;
		}
	}

	// HTML Void 태그들
	private boolean isVoidTag(String tag) {
		boolean bFound = false;
		// Exact match against the lower-cased name produced by readTagName.
		String[] keywords = { "br", "hr", "img", "input" };
		for (int i = 0; i < keywords.length; i++) {
			if (keywords[i].equals(tag)) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}

	/**
	 * Shared result of the scanners; index -1 means not found, and findTagStart and findTagEnd
	 * reuse selfClosing and tagName for their own meanings.
	 */
	private class ScanResult {
		int index = -1;
		boolean selfClosing = false;
		boolean closingTag = false;
		String tagName = null;
	}
}
