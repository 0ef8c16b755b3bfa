/*
 * Picks the subtree of a parsed page that holds most of its text and turns it into rules that set
 * each node's hidden flag. findTextBlocks counts the text directly under each node into the node's
 * level field, then lifts those counts one level up per round until a single node carries at least
 * 60% of the total. It then searches for an ancestor that tells that node apart from nodes it
 * matches, adds a rule for a title-like earlier sibling and rules for a, select and button, and
 * runs them through applyRules. The level field of every node is scratch space, zeroed before and
 * after the search.
 */
package com.welderio.webdownload.archive;

import com.welderio.webdownload.parser.HtmlNode;
import com.welderio.webdownload.parser.NodeState;
import com.welderio.webdownload.util.DebugLog;

import java.util.ArrayList;

public class BigTagFinder {
    private HtmlNode rootTag;
    /**
     * The node chosen by the text search and the optional ancestor used to separate it from other
     * nodes it matches; findTextBlocks sets both again on each call.
     */
    private HtmlNode bigTag = null;
    private HtmlNode bigParentTag = null;

    /**
     * Sum of all counted text lengths in the tree, and the highest single level seen by the latest
     * findBigTag pass.
     */
    private int totalTextCount = 0;
    private int bigTextCount = 0;
    
    public BigTagFinder(HtmlNode rootTag)
    {
    	this.rootTag = rootTag;
    }
    
    /**
     * Zeroes level over the whole subtree so counts from an earlier pass cannot leak into the
     * next.
     */
    private void resetWeights(HtmlNode tag)
    {
    	tag.level = 0;
    	for (int i = 0; i < tag.getChildCount(); i++) {
			HtmlNode t = tag.getChild(i);
			resetWeights(t);
		}
    }
    
    /**
     * Clears the hidden flag on every node, then applies the rules in list order, so where two
     * rules reach the same node the later one's flag wins. Select rules pass true to setHidden on
     * each matched subtree; other rules pass false.
     */
    public static void applyRules(HtmlNode root, ArrayList<NodeState> rules)
    {
        clearVisibility(root);
        for (int i = 0; i < rules.size(); i++) {
            NodeState state = rules.get(i);
            if (state.isSelect()) markMatches(root, state);
            else applyRule(root, state);
        }		
    }
    
    private static void applyRule(HtmlNode tag, NodeState state)
    {
        // A rule with a parent matches only when some ancestor of the node matches that parent,
        // so the parent acts as an ancestor constraint.
        boolean matched = tag.matches(state.getNode());
        if (matched && state.hasParent()) {
            matched = false;
            HtmlNode parent = tag.getParent();
            while (parent != null) {
                if (parent.matches(state.getParent())) {
                    matched = true;
                    break;
                }
                parent = parent.getParent();
            }
        }

        // A match flags the whole subtree and stops the descent, so nodes inside a matched subtree
        // are never tested on their own.
        if (matched) setVisibleRecursive(tag, false);
        else {
            HtmlNode t = null;
            for (int i = 0; i < tag.getChildCount(); i++) {
                t = tag.getChild(i);
                applyRule(t, state);
            }
        }
    }
    
    private static void clearVisibility(HtmlNode root)
    {
        root.setHidden(false);
        for (int i = 0; i < root.getChildCount(); i++) {
            HtmlNode t = root.getChild(i);
            clearVisibility(t);
        }
    }
    
    /**
     * Passes the boolean unchanged to setHidden on every node of the subtree.
     */
    private static void setVisibleRecursive(HtmlNode tag, boolean visible)
    {
        tag.setHidden(visible);
        for (int i = 0; i < tag.getChildCount(); i++) {
            HtmlNode t = tag.getChild(i);
            setVisibleRecursive(t, visible);
        }
    }

    
    /**
     * Same ancestor-constrained match as applyRule, but each matched subtree gets setHidden(true).
     */
    private static void markMatches(HtmlNode tag, NodeState state)
    {
        boolean matched = tag.matches(state.getNode());
        if (matched && state.hasParent()) {
            matched = false;
            HtmlNode parent = tag.getParent();
            while (parent != null) {
                if (parent.matches(state.getParent())) {
                    matched = true;
                    break;
                }
                parent = parent.getParent();
            }
        }

        if (matched) setVisibleRecursive(tag, true);
        else {
            for (int i = 0; i < tag.getChildCount(); i++) {
                HtmlNode t = tag.getChild(i);
                markMatches(t, state);
            }
        }
    }
    
    // 결과 : 텍스트길이가 길고, 자식 Node가 알맞은 값
	private void findBigTag(HtmlNode tag)
	{
		// The strict comparison keeps the first node in preorder among equal levels, so a parent
		// beats a child with the same count; the caller must zero bigTextCount first.
		if (tag.level > bigTextCount) {
			bigTag = tag;
			bigTextCount = tag.level;
		}
		for (int i = 0; i < tag.getChildCount(); i++) {
			HtmlNode t = tag.getChild(i);
			findBigTag(t);
		}
	}
	
	/**
	 * Moves each positive level one step up per call: a child's weight is added to its parent
	 * before the recursion enters that child, so weight the child gathers from its own children
	 * stays there until the next call. Example: body 0, div 0, p 50 becomes body 0, div 50, p 0,
	 * and a second call gives body 50. The total never changes, so repeated calls end with
	 * everything on the root.
	 */
	private void accumulateWeights(HtmlNode parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			HtmlNode node = parent.getChild(i);
			if (node.level > 0) {
				parent.level += node.level;
				node.level = 0;
			}
			accumulateWeights(node);
		}
	}
	
	private void countTextLength(HtmlNode tag) {
		String tagName = tag.getTagName();
		// Text inside a, select and button is skipped and their level stays at the reset value of
		// zero, so link and control labels never add to any node's weight.
		if (tagName.equals("a") || tagName.equals("select") || (tagName.equals("button"))) return;
		int count = 0;
		for (int i = 0; i < tag.getChildCount(); i++) {
			HtmlNode t = tag.getChild(i);
			if (t.getType() == HtmlNode.NodeType.TEXT) {
				count += t.getText().length();
			} else {
				countTextLength(t);
			}
		}		
		// Only direct text children count here, so each node starts with its own text and not that
		// of its descendants.
		tag.level = count;
		totalTextCount += count;
	}
	
    public ArrayList<NodeState> findTextBlocks()
    {
        resetWeights(rootTag);
        totalTextCount = 0;
        bigParentTag = null;
    	countTextLength(rootTag);
    	DebugLog.log("FIND", "mTotalTextCount : " + totalTextCount);
    	// With no counted text the loop is skipped and the root is the big tag.
    	bigTag = rootTag;
    	// Each round picks the heaviest node and keeps it once it holds 60% or more of the total;
    	// otherwise weights rise one level and the round repeats. Example with a total of 100: two
    	// 40-character paragraphs under one div plus 20 elsewhere give 40% first, then the div
    	// holds 80 and is chosen. The loop ends because the root eventually carries the whole
    	// total.
    	if (totalTextCount > 0) {
            do {
            	bigTag = rootTag;
            	bigTextCount = 0;
            	findBigTag(bigTag);
            	DebugLog.log("FIND", "mBigTag.getTagName() : " + bigTag.getTagName() + "      mBigTextCount : " + bigTextCount);
            	if (bigTextCount * 100 / totalTextCount >= 60) break;
    	        accumulateWeights(rootTag);
            } while (true);
    	}

        resetWeights(rootTag);

        DebugLog.log("FIND", "BEFORE existEqualBigTag()");
        // When other nodes match the chosen one, walk up its ancestors until one is found that no
        // other matching node sits under; that ancestor becomes the rule's parent constraint. If
        // the walk passes the root, bigParentTag ends null and the rule has no constraint.
        if (existEqualBigTag(rootTag, bigTag)) {
        	do {
                if (bigParentTag == null) bigParentTag = bigTag.getParent();
                else bigParentTag = bigParentTag.getParent();
                if (bigParentTag == null) break;
                DebugLog.log("FIND", "BEFORE if(existEqualBigAndParentTag(mRootTag, mBigTag, mBigParentTag) == false)");
                if (existEqualBigAndParentTag(rootTag, bigTag, bigParentTag) == false) break;
                DebugLog.log("FIND", "AFTER if(existEqualBigAndParentTag(mRootTag, mBigTag, mBigParentTag) == false)");
        	} while (true);
        }

        ArrayList<NodeState> blocks = new ArrayList<NodeState>();
        NodeState state = new NodeState(true, bigTag);
        if (bigParentTag != null) state.setParent(bigParentTag);
        blocks.add(state);
        
        DebugLog.log("FIND", "BEFORE if(mBigTag.getParent() != null)");
        if (bigTag.getParent() != null) {
	        HtmlNode parent = bigTag.getParent();
	        HtmlNode titleTag = null;
	        DebugLog.log("FIND", "BEFORE for(int i=0; i<tag.getChildCount(); i++)");
	        // Takes the first earlier tag sibling whose lower-cased class or id contains subj,
	        // subject or title.
	        for (int i = 0; i < parent.getChildCount(); i++) {
	        	HtmlNode node = parent.getChild(i);
	        	// only the siblings before the big tag are searched
	        	if (node == bigTag) break;
	        	if (node.getType() != HtmlNode.NodeType.TAG) continue;
	        	String className = node.getClassName().toLowerCase();
	        	String id = node.getId().toLowerCase();
	        	if (className.indexOf("subj") >= 0 || className.indexOf("subject") >= 0 || className.indexOf("title")>= 0
	        		|| id.indexOf("subj")>= 0 || id.indexOf("subject") >= 0 || id.indexOf("title") >= 0) {
	        		titleTag = node;
	        		break;
	        	}
	        }
	        DebugLog.log("FIND", "BEFORE titleTag != null");
	        if (titleTag != null) {
	        	boolean add = true;
	        	HtmlNode tempParent = null;
                DebugLog.log("FIND", "BEFORE if(existEqualBigTag(mRootTag, titleTag) == false)");
                // Unlike the big tag, a title that matches other nodes is dropped when no ancestor
                // separates it from them.
                if (existEqualBigTag(rootTag, titleTag)) {
                	DebugLog.log("FIND", "BEFORE for(;;)");
                	do {
                        if (tempParent == null) tempParent = titleTag.getParent();
                        else tempParent = tempParent.getParent();
                        if (tempParent == null) {
            	        	add = false;
                        	break;
                        }
	                } while (existEqualBigAndParentTag(rootTag, titleTag, tempParent));
	        	}
	        	if (add) {
	        		state = new NodeState(true, titleTag);
	        		if (tempParent != null) state.setParent(tempParent);
				    blocks.add(state);
				}
	        }
        }

        // These rules run after the select rules, so any subtree they match gets setHidden(false)
        // last and keeps that flag.
        blocks.add(new NodeState(false, new HtmlNode("a", "", "")));
        blocks.add(new NodeState(false, new HtmlNode("select", "", "")));
        blocks.add(new NodeState(false, new HtmlNode("button", "", "")));

	    applyRules(rootTag, blocks);

        return blocks;
    }
	
	/**
	 * True when some node in the subtree other than tag itself is matched by tag; the identity
	 * check keeps a node from counting as its own duplicate.
	 */
	private boolean existEqualBigTag(HtmlNode node, HtmlNode tag)
	{
		if (tag != node && tag.matches(node)) return true;
		for (int i = 0; i < node.getChildCount(); i++) {
			HtmlNode t = node.getChild(i);
			if (existEqualBigTag(t, tag)) return true;
		}
		return false;
	}
    
	/**
	 * True when a node other than bigTag is matched by it and has at least one ancestor matching
	 * bigParentTag, meaning the pair still does not single out bigTag.
	 */
	private boolean existEqualBigAndParentTag(HtmlNode node, HtmlNode bigTag, HtmlNode bigParentTag)
	{
		if (bigTag != node && bigTag.matches(node)) {
			HtmlNode parent = node.getParent();
			while (parent != null) {
				if (parent.matches(bigParentTag)) return true;
				parent = parent.getParent();
			}
		}
		
		for (int i = 0; i < node.getChildCount(); i++) {
			HtmlNode t = node.getChild(i);
			if (existEqualBigAndParentTag(t, bigTag, bigParentTag)) return true;
		}
		return false;
	}
}
