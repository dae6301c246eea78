/*
 * Checks that the filter taken from a MixCtAnalyzer follows matchers added later. With no matcher
 * it rejects. With one refusing and one accepting matcher it accepts the node returning 1
 * (vElement) but still rejects the node returning 3 (vText).
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeFilter.EFilterResult;

import org.junit.jupiter.api.Test;

/**
 * The filter of the extra nodes shown by the mixed-content analyzer.
 */
public class ExtraNodeShownFilterTest {

  @Test
  void acceptsElementsMatchedByAMatcher() {
    MixCtAnalyzer vAnalyzer = new MixCtAnalyzer();
    IDiffNodeFilter vFilter = vAnalyzer.getExtraNodeShownFilter();
    IDiffNode vElement = () -> 1;
    IDiffNode vText = () -> 3;
    assertEquals(EFilterResult.reject, vFilter.acceptNode(vElement));
    // The matchers are added after the filter was taken, and one accepting matcher outweighs a
    // refusing one.
    vAnalyzer.addExtraNodeShownMatcher(pNode -> false);
    vAnalyzer.addExtraNodeShownMatcher(pNode -> true);
    assertEquals(EFilterResult.accept, vFilter.acceptNode(vElement));
    assertEquals(EFilterResult.reject, vFilter.acceptNode(vText));
  }

}
