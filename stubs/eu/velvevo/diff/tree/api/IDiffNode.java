package eu.velvevo.diff.tree.api;

/**
 * Stand-in for the diff engine: a node of a compared tree.
 */
public interface IDiffNode {

  /**
   * @return the kind of node (1 for an element).
   */
  int getType();

}
