/*
 * Filters diff nodes by type and matchers: a node of type 1 is accepted when any matcher in
 * fMatchers recognizes it, and every other node is rejected.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Accepte les noeuds de type 1 reconnus par l'un des matchers.
 */
class ExtraNodeShownFilter implements IDiffNodeFilter {
  /**
   * Starts empty; while no matcher is present, every node is rejected.
   */
  protected List<DiffSchema.IAnalyzerMatcher> fMatchers;
  final MixCtAnalyzer fAnalyzer;  
  ExtraNodeShownFilter(MixCtAnalyzer pAnalyzer) {
    fAnalyzer = pAnalyzer;
    fMatchers = new ArrayList<>();
  }
  @Override
  public EFilterResult acceptNode(IDiffNode pNode)  {
    switch(pNode.getType()) {
      case 1 :
        for(DiffSchema.IAnalyzerMatcher vMatcher : fMatchers) {
          if(vMatcher.isMatch(pNode)) 
            return EFilterResult.accept;
        }
    }
    return EFilterResult.reject;
  }
  
  
}
