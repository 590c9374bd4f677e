package com.lansadex.jdbc.base;

import com.lansadex.util.UtilVectorUnsynced;

import java.sql.SQLException;

/**
 * This class represents a specialized tree traverser
 * that is used to simply search a tree for a given
 * node type.  In the event that a node is found
 * it simply stops searching, but does not parse
 * the tree any further.
 */
public class BaseSQLTreeNodeSearch implements BaseSQLTreeTraversalVisitor {

    private static String footprint =  "$Revision:   3.1.1.0  $";

    int searchNodeType;
    BaseSQLTreeNode foundNode;
    private UtilVectorUnsynced objectsInSpecification;


    /**
     * Returns the first node of nodeType in pre-order, or null. FoundNode is reset so a reused
     * searcher never returns an earlier result.
     */
    protected BaseSQLTreeNode search(BaseSQLTreeNode tree,
                                  int nodeType,
                                  BaseExceptions exceptions) throws SQLException {
        BaseSQLTreePreOrderTraverser treeTraverser = new
            BaseSQLTreePreOrderTraverser();

        this.foundNode = null;
        this.searchNodeType = nodeType;
        treeTraverser.setExceptions(exceptions);
        treeTraverser.setVisitor(this);
        treeTraverser.traverse(tree);

        return foundNode;
    }


    /**
     * Returning false at the first match stops the traversal, so later matching nodes are never
     * seen.
     */
    public boolean visit(BaseSQLTreeNode node, int traversalDepth) throws SQLException {

        boolean shouldContinueTraversal = true;

        if (node.type == searchNodeType) {
            shouldContinueTraversal = false;
            foundNode = node;
        }

        return shouldContinueTraversal;
    }
}
