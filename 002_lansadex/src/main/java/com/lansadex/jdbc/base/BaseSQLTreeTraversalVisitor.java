package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * This interface is always implemented in the child class so that
 * processing can be implemented there.
 */
public interface BaseSQLTreeTraversalVisitor {
  String footprint =  "$Revision:   3.0.5.0  $";
  
  /**
   * Return false to stop the traversal. TraversalDepth is the traverser's current level.
   */
  boolean visit(BaseSQLTreeNode node, int traversalDepth) throws SQLException;
}
