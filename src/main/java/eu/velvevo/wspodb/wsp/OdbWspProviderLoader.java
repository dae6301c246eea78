package eu.velvevo.wspodb.wsp;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.wsp.provider.IWspProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Charge un {@link OdbWspProvider} sur le driver du service svcDbDriver ; ses ateliers sont lus (et
 * les ateliers déclarés créés) avant le démarrage des services. Les déclarations d'ateliers sont
 * celles qu'écrit {@link OdbWspDefinition#exportConfig} :
 *
 * <pre>
 * &lt;wspProvider type="eu.velvevo.wspodb.wsp.OdbWspProviderLoader" svcDbDriver="odb"&gt;
 *   &lt;wsp code="db" title="..."/&gt;
 *   &lt;wsp code="draft" wspRef="db" draftTitle="v2"/&gt;
 *   &lt;wsp code="en" wspMaster="db" drvAxis="en"/&gt;
 *   &lt;wsp code="fr" wspMaster="db" drvAxis="fr"&gt;&lt;a k="drvDefaultSrcFindPath"&gt;&lt;s&gt;en&lt;/s&gt;&lt;/a&gt;&lt;/wsp&gt;
 *   &lt;permission code="wspodb#update_outsideLayer" allowedRoles="..." deniedRoles="..."/&gt;
 * &lt;/wspProvider&gt;
 * </pre>
 */
public class OdbWspProviderLoader extends UniverseSubLoaderBase implements IObjectLoader<IWspProvider> {

  protected OdbWspProvider fProvider;

  /** L'atelier lu, la liste (XON) et la chaine en cours de lecture. */
  protected Map<String, Object> fWsp;

  protected List<String> fList;

  protected StringBuilder fText;

  @Override
  public IWspProvider getLoadedObject() {
    return fProvider;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fProvider = new OdbWspProvider();
      String vSvcDbDriver = pAttributes.getValue("svcDbDriver");
      OdbWspProvider vProvider = fProvider;
      // The driver is looked up and the workspaces are read at "beforeStartServices", not while
      // parsing; vProvider keeps the provider this root created.
      fUniverse.addUniverseEventListener("beforeStartServices", (pCodeEvent, pFrom, pUniverse, pOptions) -> {
        try {
          vProvider.setDbDriver(((ISvcDbDriver) pUniverse.getService(vSvcDbDriver)).getDbDriver());
          vProvider.initProvider();
        } catch(Exception e) {
          throw TunneledException.wrap(e);
        }
      });
    } else if(pLocalName == "wsp") {
      fWsp = new HashMap<>();
      for(int i = 0; i < pAttributes.getLength(); i++)
        fWsp.put(pAttributes.getLocalName(i), replaceSystemProps(pAttributes.getValue(i)));
      // The map is declared at once and still filled afterwards: lists from nested <a> elements
      // are added to this same map.
      fProvider.declareWsp(fWsp);
    } else if(pLocalName == "a" && fWsp != null) {
      fList = new ArrayList<>();
      // The list is stored under the key k before its items are read; its <s> children append to
      // it in document order.
      fWsp.put(pAttributes.getValue("k"), fList);
    } else if(pLocalName == "s" && fList != null) {
      // Text is collected only for <s> inside an <a>; characters elsewhere are ignored.
      fText = new StringBuilder();
    } else if(pLocalName == "permission") {
      fProvider.declarePermission(pAttributes.getValue("code"), roles(pAttributes.getValue("allowedRoles")), roles(pAttributes.getValue("deniedRoles")));
    } else {
      return false;
    }
    return true;
  }

  protected static List<String> roles(String pRoles) {
    // Roles are separated by whitespace. "author  reader" gives [author, reader]; null or blank
    // gives an empty list.
    return pRoles != null && !pRoles.isBlank() ? Arrays.asList(pRoles.trim().split("\\s+")) : List.of();
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    if(fText != null)
      fText.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(pLocalName == "s" && fText != null) {
      // The item is added at the end of its <s>, then text collection stops until the next <s>.
      fList.add(fText.toString());
      fText = null;
    } else if(pLocalName == "a") {
      fList = null;
    } else if(pLocalName == "wsp") {
      fWsp = null;
    }
  }

}
