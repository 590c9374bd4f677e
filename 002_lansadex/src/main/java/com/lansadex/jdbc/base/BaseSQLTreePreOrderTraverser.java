/*
 * Walks a node tree iteratively in pre-order, visiting each node before its children. It steps
 * down through leftMostChild, right through rightSibling and back up through parent, so parent
 * links must match the child chains.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * This class represents a specific type of traverser that does a pre-order
 * traversal, as opposed to the post-order traversal implemented in
 * the PostOrderTraverser class.
 */
public final class BaseSQLTreePreOrderTraverser extends
                                            BaseSQLTreeTraverser {
    private static String footprint =  "$Revision:   3.1.3.1  $";
    private boolean notDoneTraversingLeft;


    /**
     * Returns false in every case: for a null tree, when a visit returns false, and after the walk
     * climbs back to the start node. level is the depth below the start node, so the start node's
     * own right siblings are never visited.
     */
    public boolean traverse(BaseSQLTreeNode tree) throws SQLException {
        boolean shouldContinueTraversal = true;
        if (tree == null) return false;
        level = 0;

        while (true) {
            notDoneTraversingLeft = true;
            while (shouldContinueTraversal && notDoneTraversingLeft) {
                shouldContinueTraversal = visit(tree, level);
                if (tree.leftMostChild == null)
                    notDoneTraversingLeft = false;
                else if (shouldContinueTraversal) {
                    tree = tree.leftMostChild;
                    level++;
                }
            }
            if (shouldContinueTraversal) {
                while (tree.rightSibling == null && level != 0) {
                    tree = tree.parent;
                    level--;
                }
                tree = tree.rightSibling;
                if (level == 0) {
                    shouldContinueTraversal = false;
                    return shouldContinueTraversal;
                }
            }
            else
                return shouldContinueTraversal;
        }

    }
}
