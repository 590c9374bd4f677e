package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * This class represents a specific type of traverser that does a post-order
 * traversal, as opposed to the pre-order traversal implemented in
 * BaseSQLTreePreOrderTraverser.
 */
public final class BaseSQLTreePostOrderTraverser extends
                                                   BaseSQLTreeTraverser {
    private static String footprint =  "$Revision:   3.0.3.0  $";
    
    /**
     * The node passed in is never visited; each child is visited after its own subtree. Because
     * level starts at -1, the root's children are reported at depth 0.
     */
    public boolean traverse(BaseSQLTreeNode tree) throws SQLException {
        boolean shouldContinueTraversal = true;

        level++;
        if (tree != null && shouldContinueTraversal) {
            BaseSQLTreeNode child = tree.leftMostChild();

            while (child != null && shouldContinueTraversal) {
                shouldContinueTraversal = traverse(child); // Do recursion
                if (shouldContinueTraversal)
                    shouldContinueTraversal = visit(child, level);
                child = child.getRightSibling();
            }
        }

        level--;

        return shouldContinueTraversal;
    }
}
