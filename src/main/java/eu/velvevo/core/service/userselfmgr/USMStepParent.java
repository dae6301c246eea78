package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Étape qui a des groupes d'étapes filles : chaque élément fils nomme un groupe, ses propres fils
 * sont les étapes du groupe (&lt;found&gt;&lt;login/&gt;&lt;/found&gt;).
 */
public abstract class USMStepParent extends USMStepBase {

  /**
   * Group name to its steps, kept in document order.
   */
  protected final Map<String, List<IUserSelfMgrStep>> fChildrenSteps = new HashMap<>();

  /**
   * Lit les groupes en prenant la main sur le lecteur SAX du handler parent.
   */
  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
    // Takes over the parent's XML reader for the children of this element.
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      protected List<IUserSelfMgrStep> fGroup;

      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if(isRootElt()) {
          // Depth 1 elements name a group; a repeated name appends to the same list.
          fGroup = fChildrenSteps.computeIfAbsent(pLocalName, k -> new ArrayList<>());
        } else if(getDepthTag() == 2) {
          IUserSelfMgrStep vStep = SvcUserSelfMgrLoader.buildStep(pLocalName, pAtts);
          vStep.initFromXml(pSvc, this, pContextResolver, pAtts);
          fGroup.add(vStep);
        }
        return true;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }

  /**
   * Exécute les étapes du groupe (aucune s'il n'existe pas).
   * 
   * @return false si l'une d'elles arrête la suite.
   */
  protected boolean executeChildrenStep(String pGroupName, SvcUserSelfMgrDialog pDialog) {
    // An unknown or empty group runs nothing and returns true.
    List<IUserSelfMgrStep> vSteps = fChildrenSteps.get(pGroupName);
    if(vSteps != null) {
      for(IUserSelfMgrStep vStep : vSteps) {
        if(!vStep.execUserSelfMgrStep(pDialog))
          return false;
      }
    }
    return true;
  }

}
