/*
 * Checks by identity whether a given node is in a SQL tree, using a pre-order traversal with this
 * object as the visitor.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * Tells whether a node lies in a subtree (the subtree's root included).
 */
public class BaseSQLNodeLocator implements BaseSQLTreeTraversalVisitor {
    private BaseSQLTreeNode wanted;
    private boolean found;

    public BaseSQLNodeLocator() {
    }

    public boolean exists(BaseSQLTreeNode tree, BaseSQLTreeNode node,
                          BaseExceptions exceptions) throws SQLException {
        BaseSQLTreePreOrderTraverser traverser = new BaseSQLTreePreOrderTraverser();

        wanted = node;
        found = false;
        traverser.setExceptions(exceptions);
        traverser.setVisitor(this);
        traverser.traverse(tree);
        return found;
    }

    /**
     * Returns false at the match so the traversal can stop there. Because found is reassigned on
     * every visit, the answer is right only if no node is visited after the match.
     */
    public boolean visit(BaseSQLTreeNode node, int traversalDepth) {
        found = node == wanted;
        return !found;
    }
}
