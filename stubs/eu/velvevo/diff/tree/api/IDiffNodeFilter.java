package eu.velvevo.diff.tree.api;

/**
 * Stand-in for the diff engine: chooses the nodes shown by a comparison.
 */
public interface IDiffNodeFilter {

  enum EFilterResult {
    accept, reject
  }

  EFilterResult acceptNode(IDiffNode pNode);

}
