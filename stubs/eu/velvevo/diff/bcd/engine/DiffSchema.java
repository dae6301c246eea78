package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Stand-in for the diff engine: the schema driving a comparison.
 */
public class DiffSchema {

  /** Recognizes the nodes an analyzer deals with. */
  public interface IAnalyzerMatcher {
    boolean isMatch(IDiffNode pNode);
  }

}
