/*
 * Holds what the concrete traversers share: a depth counter they update, an optional visitor and
 * an exceptions object. The subclasses choose the visiting order and call visit for each node.
 * visit either hands the node and its depth to the visitor, whose boolean result decides whether
 * the walk goes on, or, with no visitor set, prints an indented one-line dump of the node and
 * always lets the walk go on.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * This class represents the base traverser capability that is used to move
 * around a hierarchical tree.  Examples include various traversal algorithms
 * (pre-order, post-order, etc.) and visitor-based processing.
 */
public class BaseSQLTreeTraverser {
    private static String footprint =  "$Revision:   3.1.3.0  $";
    
    // base members
    int level;
    /**
     * When null, visit prints the tree instead of delegating.
     */
    private BaseSQLTreeTraversalVisitor visitor;
    BaseExceptions exceptions;


    /**
     * Starting at -1, the post-order subclass, which adds one on entry, reports the root's
     * children at depth 0; the pre-order subclass sets level to 0 itself.
     */
    public BaseSQLTreeTraverser() {
        level = -1;
    }


    /**
     * This method is used to allow the caller to set a visitor which the
     * tree traverser will use to visit nodes.
     *
     * @param   visitor The visitor to use
     */
    public void setVisitor(BaseSQLTreeTraversalVisitor visitor) {
        // Passing null switches visit back to the printed dump.
        this.visitor = visitor;
    }


    /**
     * This method allows the caller to set the exceptions that may be thrown
     * as a result of using the tree traverser.
     *
     * @param       exceptions  The exceptions object to provide information to
     *                          the traverser
     */
    public void setExceptions(BaseExceptions exceptions) {
        // The type search sets this from its own caller before each walk; subclasses and visitors
        // in this package can read it through the package-visible field.
        this.exceptions = exceptions;
    }


    // base visit:
    //
    // If visitor has not been set, perform a default type of visiting
    // processing.  Specifically, print out the tree.
    // If a visitor has been specified, then pass traversal to that visitor.
    public boolean visit(BaseSQLTreeNode tree, int traversalDepth) throws SQLException {
        boolean shouldContinueTraversal = true;

        if (visitor == null) {
            // Five spaces per depth step, so a node at depth 2 starts after ten spaces.
            for (int i=0; i<traversalDepth; i++) {
                System.out.print ("     ");
            }

             // Only some node types have a label here. NODE_ESCAPE_ROOT, the insert, update and
             // create-table statements, NODE_COMMENT, NODE_FOR_CLAUSE, and the predicate and
             // value-expression roots all print the default text. A new type constant needs a case
             // here to get its own label, and because case labels must be distinct constants, two
             // types with the same value would not compile.
             switch (tree.type) {
                 // Statement-level and clause-level kinds come first.
                 case BaseSQLTreeNode.NODE_ROOT:
                         System.out.print ("NODE_ROOT - ");
                         break;
                 case BaseSQLTreeNode.NODE_STATEMENT_ROOT:
                         System.out.print ("NODE_STATEMENT_ROOT - ");
                         break;
                 case BaseSQLTreeNode.NODE_SELECT_STATEMENT:
                         System.out.print ("NODE_SELECT_STATEMENT - ");
                         break;
                 case BaseSQLTreeNode.NODE_UNKNOWN_STATEMENT:
                         System.out.print ("NODE_UNKNOWN_STATEMENT - ");
                         break;
                 case BaseSQLTreeNode.NODE_PAREN_ROOT:
                         System.out.print ("NODE_PAREN_ROOT - ");
                         break;
                 case BaseSQLTreeNode.NODE_FROM_CLAUSE:
                         System.out.print ("NODE_FROM_CLAUSE - ");
                         break;
                 case BaseSQLTreeNode.NODE_WHERE_CLAUSE:
                         System.out.print ("NODE_WHERE_CLAUSE - ");
                         break;
                 case BaseSQLTreeNode.NODE_GROUPBY_CLAUSE:
                         System.out.print ("NODE_GROUPBY_CLAUSE - ");
                         break;
                 case BaseSQLTreeNode.NODE_SETOP_ROOT:
                         System.out.print ("NODE_SETOP_ROOT - ");
                         break;
                 case BaseSQLTreeNode.NODE_ORDERBY_CLAUSE:
                         System.out.print ("NODE_ORDERBY_CLAUSE - ");
                         break;
                 case BaseSQLTreeNode.NODE_HAVING_CLAUSE:
                         System.out.print ("NODE_HAVING_CLAUSE - ");
                         break;
                 // Token-level kinds follow, such as list parts, commas, whitespace and
                 // parameters.
                 case BaseSQLTreeNode.NODE_LIST_PART:
                         System.out.print ("NODE_LIST_PART - ");
                         break;
                 case BaseSQLTreeNode.NODE_STATEMENT_SEPARATOR:
                         System.out.print ("NODE_STATEMENT_SEPARATOR - ");
                         break;
                 case BaseSQLTreeNode.NODE_UNKNOWN:
                         System.out.print ("NODE_UNKNOWN - ");
                         break;
                 case BaseSQLTreeNode.NODE_PARAMETER:
                         System.out.print ("NODE_PARAMETER - ");
                         break;
                 case BaseSQLTreeNode.NODE_COMMA:
                         System.out.print ("NODE_COMMA - ");
                         break;
                 case BaseSQLTreeNode.NODE_WHITESPACE:
                         System.out.print ("NODE_WHITESPACE - ");
                         break;
                 case BaseSQLTreeNode.NODE_QUERY_EXP:
                         System.out.print ("NODE_QUERY_EXP - ");
                         break;
                 case BaseSQLTreeNode.NODE_TABLE_REFERENCE:
                         System.out.print ("NODE_TABLE_REFERENCE - ");
                         break;
                 case BaseSQLTreeNode.NODE_ESCAPE_PARAMETER:
                         System.out.print ("NODE_ESCAPE_PARAMETER - ");
                         break;
                 // The three outer join operators.
                 case BaseSQLTreeNode.NODE_LEFT_OUTER_JOIN_OP:
                         System.out.print ("NODE_LEFT_OUTER_JOIN_OP - ");
                         break;
                 case BaseSQLTreeNode.NODE_RIGHT_OUTER_JOIN_OP:
                         System.out.print ("NODE_RIGHT_OUTER_JOIN_OP - ");
                         break;
                 case BaseSQLTreeNode.NODE_FULL_OUTER_JOIN_OP:
                         System.out.print ("NODE_FULL_OUTER_JOIN_OP - ");
                         break;
                 case BaseSQLTreeNode.NODE_SEARCH_CONDITION:
                         System.out.print ("NODE_SEARCH_CONDITION - ");
                         break;
                 // The escape kinds, whose constants lie apart from the others in the 0x2000
                 // range.
                 case BaseSQLTreeNode.NODE_TIME_ESCAPE:
                         System.out.print ("NODE_TIME_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_DATE_ESCAPE:
                         System.out.print ("NODE_DATE_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_TIMESTAMP_ESCAPE:
                         System.out.print ("NODE_TIMESTAMP_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_FUNCTION_ESCAPE:
                         System.out.print ("NODE_FUNCTION_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_OUTER_JOIN_ESCAPE:
                         System.out.print ("NODE_OUTER_JOIN_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_CALL_PROCEDURE_ESCAPE:
                         System.out.print ("NODE_CALL_PROCEDURE_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_CALL_FUNCTION_ESCAPE:
                         System.out.print ("NODE_CALL_FUNCTION_ESCAPE - ");
                         break;
                 case BaseSQLTreeNode.NODE_ESCAPE_ESCAPE:
                         System.out.print ("NODE_ESCAPE_ESCAPE - ");
                         break;
                 // Any type without a case prints this fixed marker.
                 default:
                         System.out.print ("*** Uknown Node *** - ");
                         break;
             }

            // The node's text follows the label on the same line, so a FROM clause node at depth 1
            // with text "FROM t" prints five spaces, then "NODE_FROM_CLAUSE - FROM t".
            if (tree.value != null)
              System.out.println(tree.value);
            else
              System.out.println("NULL");
        }
        else {
            // A false result from the visitor is returned unchanged and makes the subclass stop
            // its walk.
            shouldContinueTraversal = visitor.visit(tree, traversalDepth);
        }
    
        return shouldContinueTraversal;
    }
}
