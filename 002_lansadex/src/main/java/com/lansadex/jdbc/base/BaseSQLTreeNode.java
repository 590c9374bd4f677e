/*
 * Builds and edits a tree of typed SQL pieces in first-child, next-sibling form. Each node holds a
 * type code, optional text, a parent link, its leftmost child and its right sibling, so a node's
 * children are the chain that starts at leftMostChild. The append and splice methods keep parent
 * links in step with those chains, which matters because the pre-order traverser climbs back up
 * through parent. Searches and printed dumps walk the tree through the traverser classes, not
 * through methods here.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * $Revision:   3.8.1.1  $
 */
public class BaseSQLTreeNode {
    private static final String footprint =  "$Revision:   3.8.1.1  $";
    
    static final int NODE_ESCAPE_ROOT = 0x2000;
    static final int NODE_TIME_ESCAPE = 0x2001;
    static final int NODE_DATE_ESCAPE = 0x2002;
    static final int NODE_TIMESTAMP_ESCAPE = 0x2004;
    static final int NODE_FUNCTION_ESCAPE = 0x2008;
    static final int NODE_OUTER_JOIN_ESCAPE = 0x2010;
    static final int NODE_CALL_PROCEDURE_ESCAPE = 0x2011;
    static final int NODE_CALL_FUNCTION_ESCAPE = 0x2012;
    static final int NODE_ESCAPE_ESCAPE = 0x2014;
    static final int NODE_ROOT = 0x03e9;
    static final int NODE_STATEMENT_ROOT = 0x03ea;
    static final int NODE_SELECT_STATEMENT = 0x03eb;
    static final int NODE_INSERT_STATEMENT = 0x03ec;
    static final int NODE_UPDATE_STATEMENT = 0x03ed;
    static final int NODE_UNKNOWN_STATEMENT = 0x03ee;
    static final int NODE_PAREN_ROOT = 0x03ef;
    static final int NODE_FROM_CLAUSE = 0x03f0;
    static final int NODE_WHERE_CLAUSE = 0x03f1;
    static final int NODE_GROUPBY_CLAUSE = 0x03f2;
    static final int NODE_SETOP_ROOT = 0x03f3;
    static final int NODE_ORDERBY_CLAUSE = 0x03f4;
    static final int NODE_HAVING_CLAUSE = 0x03f5;
    static final int NODE_LIST_PART = 0x03f6;
    static final int NODE_STATEMENT_SEPARATOR = 0x03f7;
    static final int NODE_UNKNOWN = 0x03f8;
    static final int NODE_PARAMETER = 0x03fa;
    static final int NODE_COMMA = 0x03fb;
    static final int NODE_WHITESPACE = 0x03fc;
    static final int NODE_COMMENT = 0x03fd;
    static final int NODE_QUERY_EXP = 0x03fe;
    static final int NODE_TABLE_REFERENCE = 0x03ff;
    static final int NODE_ESCAPE_PARAMETER = 0x0400;
    static final int NODE_LEFT_OUTER_JOIN_OP = 0x040b;
    static final int NODE_RIGHT_OUTER_JOIN_OP = 0x040c;
    static final int NODE_FULL_OUTER_JOIN_OP = 0x040d;
    static final int NODE_SEARCH_CONDITION = 0x040e;
    static final int NODE_CREATE_TABLE_STATEMENT = 0x040f;
    static final int NODE_FOR_CLAUSE = 0x0410;
    static final int NODE_PREDICATE_ROOT = 0x0411;
    static final int NODE_PREDICATE_TYPE_ROOT = 0x0412;
    static final int NODE_COMPARISON_PREDICATE_ROOT = 0x0413;
    static final int NODE_BETWEEN_PREDICATE_ROOT = 0x0414;
    static final int NODE_IN_PREDICATE_ROOT = 0x0415;
    static final int NODE_LIKE_PREDICATE_ROOT = 0x0416;
    static final int NODE_VALUE_EXPRESSION_ROOT = 0x0417;
    /**
     * Type code, expected to be one of the NODE_ constants above; the traverser's dump and the
     * type search both compare against it.
     */
    int type;
    /**
     * Text of the SQL piece, or null; the dump prints "NULL" for null.
     */
    String value;
    BaseSQLTreeNode parent;
    BaseSQLTreeNode rightSibling;
    /**
     * Head of the child chain; the remaining children are reached through each child's
     * rightSibling.
     */
    BaseSQLTreeNode leftMostChild;

    BaseSQLTreeNode(int type) {
        this.type = type;
    }

    BaseSQLTreeNode(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public void setParent(BaseSQLTreeNode parent) {
        this.parent = parent;
    }

    public BaseSQLTreeNode getParent() {
        return parent;
    }

    /**
     * Appends other, and every node already chained to its right, to the end of this node's
     * children, and gives each of them this node as parent. Example: with children A, B and an
     * other C whose sibling is D, the children become A, B, C, D. A null other changes nothing.
     */
    public void setNextChild(BaseSQLTreeNode other) {
        if (other != null) {
            other.parent = this;

            if (leftMostChild != null) {
                BaseSQLTreeNode child;
                for (child = leftMostChild;
                        child.rightSibling != null;
                        child = child.rightSibling) {}

                child.rightSibling = other;
            } else {
                leftMostChild = other;
            }

            while (other.rightSibling != null) {
                other = other.rightSibling;
                other.parent = this;
            }
        }
    }

    /**
     * Sets the link only: no parent is updated, and whatever followed this node is cut off.
     */
    public void setRightSibling(BaseSQLTreeNode other) {
        rightSibling = other;
    }

    /**
     * Walks to the last node of this node's sibling chain and appends other there. Only other
     * itself takes this node's parent; nodes already chained after other keep theirs.
     */
    public void addNextSibling(BaseSQLTreeNode other) {
        if (other != null) {
            BaseSQLTreeNode last = this;
            while (last.rightSibling != null ) {
                last = last.rightSibling;
            }
            last.rightSibling = other;
            other.parent = this.parent;
        }
    }

    public BaseSQLTreeNode leftMostChild() {
        return leftMostChild;
    }

    public BaseSQLTreeNode getRightSibling() {
        return rightSibling;
    }

    /**
     * Returns the left sibling, or the parent when this is the leftmost child, or null when there
     * is no parent. This node must be reachable from parent.leftMostChild, or the walk runs off
     * the chain and throws NullPointerException.
     */
    public BaseSQLTreeNode getPrevious() {
        BaseSQLTreeNode result = null;

        if (parent != null) {
            BaseSQLTreeNode otherTest =
                parent.leftMostChild;

            while (otherTest != this) {
                result = otherTest;
                otherTest = otherTest.rightSibling;
            }

            if (result == null)
                return parent;
        }

        return result;
    }

    /**
     * The children's parent links are cleared, but their sibling links are left as they were.
     */
    public void removeChildren() {
        if (leftMostChild != null) {
            BaseSQLTreeNode otherTest = leftMostChild;

            leftMostChild = null;

            while (otherTest != null) {
                otherTest.parent = null;
                otherTest = otherTest.rightSibling;
            }
        }
    }

    /**
     * Former children keep their parent field, and any right siblings of node become further
     * children without parent updates.
     */
    public void replaceSubTreeWithSingleNode(BaseSQLTreeNode node) {
        leftMostChild = node;
        node.parent = this;
    }

    /**
     * Splices resultNode into the parent's child chain in place of the run of siblings from first
     * through the sibling that is, or contains, last. Example: with children A, B, C, D, first B
     * and last inside C, the chain becomes A, resultNode, D. first must have a parent; the removed
     * nodes keep their own links.
     */
    public void replaceRange(BaseSQLTreeNode first, BaseSQLTreeNode last,
                             BaseSQLTreeNode resultNode,
                             BaseExceptions exceptions) throws SQLException {
        BaseSQLTreeNode parent = first.getParent();
        BaseSQLTreeNode leftPeer;

        if (parent.leftMostChild != first) {
            for (leftPeer = parent.leftMostChild;
                    leftPeer.rightSibling != first;
                    leftPeer = leftPeer.rightSibling) {}
            leftPeer.rightSibling = resultNode;
            resultNode.parent = leftPeer.parent;
        } else {
            parent.leftMostChild = resultNode;
            resultNode.parent = parent;
        }

        BaseSQLTreeNode nextRange = first;

        // last must be first, a later sibling of first, or under one of them; otherwise nextRange
        // becomes null and the loop throws NullPointerException.
        while (!existsInSubtree(nextRange, last, exceptions)) {
            nextRange = nextRange.rightSibling;
        }

        resultNode.rightSibling = nextRange.rightSibling;
    }

    /**
     * Identity is checked first so the common case needs no locator; otherwise a new
     * BaseSQLNodeLocator is asked whether last lies in the subtree of range.
     */
    private boolean existsInSubtree(BaseSQLTreeNode range,
                                    BaseSQLTreeNode last,
                                    BaseExceptions exceptions)
        throws SQLException {

        if (range == last) {
            return true;
        } else {
            BaseSQLNodeLocator locator = new BaseSQLNodeLocator();
            return locator.exists(range, last, exceptions);
        }
    }
}
