package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;

/**
 * Stand-in for the diff engine: the analyzer of mixed content, with the filter of the extra nodes
 * it shows, recognized by the matchers declared to it.
 */
public class MixCtAnalyzer {

  protected final ExtraNodeShownFilter fExtraNodeShownFilter = new ExtraNodeShownFilter(this);

  public void addExtraNodeShownMatcher(DiffSchema.IAnalyzerMatcher pMatcher) {
    fExtraNodeShownFilter.fMatchers.add(pMatcher);
  }

  public IDiffNodeFilter getExtraNodeShownFilter() {
    return fExtraNodeShownFilter;
  }

}
