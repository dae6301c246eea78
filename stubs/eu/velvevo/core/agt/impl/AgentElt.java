package eu.velvevo.core.agt.impl;

import com.velvevo.m.co.donnee.HADonneeMgr;
import com.velvevo.m.co.donnee.IWDonnee;
import com.velvevo.m.ge.agent.AgtDialog;
import com.velvevo.m.ge.agent.IAgentNavigable;
import com.velvevo.m.ge.context.ContextGen;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgentLinker;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.NodeSet;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the agent engine: the agents of a model, a file whose root element is in the
 * namespace {@value #NS_MODEL}. Each element of the file is an agent (a DOM element), whose code is
 * its name. Its value, written in a dialog: with "xpath", the result of that expression on the agent
 * (the functions of the shared table, the dialog as owner; the value of each agent of a node set);
 * with "dataType", the data of that type (HADonneeMgr); with "res", the url of the resource copied
 * by the generator of the context ("src=...;dst=..."); else its text with the values of its child
 * agents. With "buffer", computing it puts in the buffer of the context its value, or for an agent
 * with "ref" the agents it links by code. "ref" links the main agents of other models (paths from
 * the folder of the model, "wsp:/..." from the workspace root, separated by spaces); "enabled" =
 * "false" disables it; the dialog of an agent with "url" makes a page of its value, the dialog of
 * another executes those of its children.
 */
public class AgentElt extends ElementNSImpl implements IAgentComputor, IAgentLinker, IAgentNavigable {

  public static final String NS_MODEL = "urn:velvevo:model";

  protected static final Map<String, Object[]> sModels = new ConcurrentHashMap<>();

  /** The document of a model: its elements are agents. */
  public static class AgentDocument extends DocumentImpl {
    protected ISrcNode fSrc;

    @Override
    public Element createElementNS(String pNamespaceURI, String pQualifiedName) {
      return new AgentElt(this, pNamespaceURI, pQualifiedName);
    }

    @Override
    public Element createElementNS(String pNamespaceURI, String pQualifiedName, String pLocalpart) {
      return new AgentElt(this, pNamespaceURI, pQualifiedName);
    }
  }

  public AgentElt(CoreDocumentImpl pDoc, String pNamespaceURI, String pQualifiedName) {
    super(pDoc, pNamespaceURI, pQualifiedName);
  }

  /**
   * @return the main agent of the model pSrc (parsed once per version of its file), null if pSrc is
   *         not a model.
   */
  public static AgentElt getRootAgent(ISrcNode pSrc) throws Exception {
    if(pSrc.getContentStatus() != 1)
      return null;
    String vKey = SrcFeatureAlternateUrl.getFilePath(pSrc);
    Object[] vCached = vKey != null ? sModels.get(vKey) : null;
    if(vCached == null || (Long) vCached[0] != pSrc.getLastModif()) {
      DOMParser vParser = new DOMParser();
      vParser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      vParser.setProperty("http://apache.org/xml/properties/dom/document-class-name", AgentDocument.class.getName());
      try(InputStream vIn = pSrc.newInputStream(true)) {
        vParser.parse(new InputSource(vIn));
      }
      AgentDocument vDoc = (AgentDocument) vParser.getDocument();
      vDoc.fSrc = pSrc;
      vCached = new Object[] {pSrc.getLastModif(), vDoc};
      if(vKey != null)
        sModels.put(vKey, vCached);
    }
    Element vRoot = ((AgentDocument) vCached[1]).getDocumentElement();
    return NS_MODEL.equals(vRoot.getNamespaceURI()) ? (AgentElt) vRoot : null;
  }

  @Override
  public ISrcNode getSrc() {
    return SrcFeaturePaths.newSrcNodeResolver(((AgentDocument) getOwnerDocument()).fSrc, this);
  }

  @Override
  public IAgent getAgtChild(String pCode) {
    for(Node vChild = getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
      if(vChild instanceof AgentElt && vChild.getLocalName().equals(pCode))
        return (AgentElt) vChild;
    return null;
  }

  @Override
  public CharSequence getAgtCodeAsString() {
    return getLocalName();
  }

  @Override
  public String getAgtUriAsString() {
    StringBuilder vPath = new StringBuilder(getLocalName());
    for(Node vParent = getParentNode(); vParent instanceof AgentElt; vParent = vParent.getParentNode())
      vPath.insert(0, '/').insert(0, vParent.getLocalName());
    return ((AgentDocument) getOwnerDocument()).fSrc.getSrcUri() + "#" + vPath;
  }

  @Override
  public boolean isAgtEnabled(IDialog pDialog) {
    return !"false".equals(getAttribute("enabled"));
  }

  /** No alias in these models. */
  @Override
  public String resolveAlias(String pPath) {
    return pPath;
  }

  @Override
  public IAgtDialog newDialog() {
    return new AgtDialog(this, null);
  }

  @Override
  public IAgtDialog newDialog(IDialog pParent) {
    return new AgtDialog(this, pParent);
  }

  @Override
  public String computeAsString(IDialog pDialog, Object pParam) throws Exception {
    StringWriter vValue = new StringWriter();
    writeValue(vValue, pDialog, pParam);
    if(hasAttribute("buffer")) {
      Object vBuffered = vValue.toString();
      if(hasAttribute("ref")) {
        Map<String, NodeSet> vByCode = new LinkedHashMap<>();
        for(IAgent vLinked : getLinkedAgents(pDialog, pParam))
          if(vLinked != null)
            vByCode.put(vLinked.getAgtCodeAsString().toString(), new NodeSet((Node) vLinked));
        vBuffered = vByCode;
      }
      ((ContextGen) pDialog.getContext()).putBuffer(getAttribute("buffer"), vBuffered);
    }
    return vValue.toString();
  }

  @Override
  public IWDonnee computeAsData(IDialog pDialog, Object pParam) throws Exception {
    if(hasAttribute("dataType"))
      return HADonneeMgr.hNewDonnee(getAttribute("dataType"), this, pDialog, pParam);
    return new IWDonnee() {
      @Override
      public void hInit(IAgent pAgent, IDialog pInitDialog, Object pInitParam) {
      }

      @Override
      public void writeValue(Writer pWriter) throws Exception {
        AgentElt.this.writeValue(pWriter, pDialog, pParam);
      }
    };
  }

  public void writeValue(Writer pOut, IDialog pDialog, Object pParam) throws Exception {
    if(hasAttribute("xpath")) {
      XPathContext vCtx = new XPathContext(pDialog);
      XObject vResult = evalXPath(getAttribute("xpath"), vCtx);
      if(vResult instanceof XNodeSet) {
        DTMIterator vIter = vResult.iter();
        for(int vHandle; (vHandle = vIter.nextNode()) != DTM.NULL;) {
          Node vNode = vCtx.getDTM(vHandle).getNode(vHandle);
          if(vNode instanceof AgentElt)
            ((AgentElt) vNode).writeValue(pOut, pDialog, null);
          else
            pOut.write(vNode.getTextContent());
        }
      } else {
        pOut.write(vResult.str());
      }
    } else if(hasAttribute("dataType")) {
      computeAsData(pDialog, pParam).writeValue(pOut);
    } else if(hasAttribute("res")) {
      GeneratorStatic vGen = pDialog.getContext().getAdapted(GeneratorStatic.class);
      String vUri = vGen.copyXxxPath2DestUri(getAttribute("res"), pDialog, this);
      pOut.write(vUri.isEmpty() ? "" : vGen.resolveDestUri2DestUrl(vUri));
    } else {
      for(Node vChild = getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
        if(vChild instanceof AgentElt)
          ((AgentElt) vChild).writeValue(pOut, pDialog, null);
        else if(vChild.getNodeType() == Node.TEXT_NODE || vChild.getNodeType() == Node.CDATA_SECTION_NODE)
          pOut.write(vChild.getNodeValue());
      }
    }
  }

  /**
   * @param pCtx its owner is the dialog.
   * @return the result of pExpr on this agent.
   */
  public XObject evalXPath(String pExpr, XPathContext pCtx) throws Exception {
    PrefixResolverDefault vResolver = new PrefixResolverDefault(this);
    return new XPath(pExpr, null, vResolver, XPath.SELECT, null, FunctionTable.SHARED).execute(pCtx, this, vResolver);
  }

  @Override
  public IAgent[] getLinkedAgents(IDialog pDialog, Object pParam) throws Exception {
    List<IAgent> vLinked = new ArrayList<>();
    for(String vRef : getAttribute("ref").split("\\s+")) {
      if(vRef.isEmpty())
        continue;
      try {
        vLinked.add(getRootAgent(SrcFeaturePaths.findNodeByPath(getSrc(), vRef, false)));
      } catch(Exception e) {
        throw LogMgr.wrapMessage(e, "Model '%s' linked by '%s' unreadable.", vRef, getAgtUriAsString());
      }
    }
    return vLinked.toArray(new IAgent[vLinked.size()]);
  }

}
