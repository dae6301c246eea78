package com.velvevo.m.builder.gen;

import com.velvevo.m.co.donnee.IWDonnee;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgentLinker;
import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Donnée "crossModels" : les valeurs de l'agent de chemin crossAgent ("a/b", codes des agents
 * enfants) dans chacun des modèles atteints par les links depuis le modèle de l'agent, celui-ci en
 * premier, chaque modèle une fois ; un modèle sans cet agent ne donne rien.
 */
public class WDonneeCrossModels implements IWDonnee {

  public static final String ATT_CROSSAGENT = "crossAgent";

  protected final StringBuilder fValue = new StringBuilder();

  @Override
  public void hInit(IAgent pAgent, IDialog pDialog, Object pParam) throws Exception {
    List<IAgent> vModels = new ArrayList<>();
    // The agent's model is the document element of its DOM. It is added first, so its values come
    // first.
    xAddModel((IAgent) ((Node) pAgent).getOwnerDocument().getDocumentElement(), vModels, pDialog);
    String[] vPath = ((Element) pAgent).getAttribute(ATT_CROSSAGENT).split("/");
    for(IAgent vModel : vModels) {
      IAgent vAgent = vModel;
      // The walk stops at the first missing step. The agent is then null, fails the instanceof
      // test and adds nothing.
      for(int i = 0; i < vPath.length && vAgent != null; i++)
        vAgent = vAgent.getAgtChild(vPath[i]);
      // Values from every model are appended with no separator.
      if(vAgent instanceof IAgentComputor)
        fValue.append(((IAgentComputor) vAgent).computeAsString(pDialog, pParam));
    }
  }

  protected static void xAddModel(IAgent pModel, List<IAgent> pModels, IDialog pDialog) throws Exception {
    // This check stops the recursion on cyclic links. It relies on equals and scans the list
    // linearly.
    if(pModels.contains(pModel))
      return;
    // The model is added before its links are walked, so a link back to it is skipped.
    pModels.add(pModel);
    IAgent vLinks = pModel.getAgtChild("links");
    if(vLinks == null)
      return;
    for(Node vLink = vLinks.getFirstChild(); vLink != null; vLink = vLink.getNextSibling())
      if(vLink instanceof IAgentLinker)
        for(IAgent vLinked : ((IAgentLinker) vLink).getLinkedAgents(pDialog, null))
          if(vLinked != null)
            xAddModel(vLinked, pModels, pDialog);
  }

  @Override
  public void writeValue(Writer pWriter) throws Exception {
    pWriter.append(fValue);
  }

}
