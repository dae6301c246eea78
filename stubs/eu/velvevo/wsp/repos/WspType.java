package eu.velvevo.wsp.repos;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the workspace engine: the type of a workspace read from its meta
 * (<code>&lt;wspMeta title=".."&gt;&lt;wspType key=".."/&gt;&lt;/wspMeta&gt;</code>).
 */
public class WspType {

  public static final String PROP_wspType = "wspType";

  protected String fKey;
  protected String fTitle;

  public static WspType parse(InputStream pWspMeta) throws Exception {
    Element vRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pWspMeta).getDocumentElement();
    NodeList vTypes = vRoot.getElementsByTagName("wspType");
    WspType vType = new WspType();
    vType.fKey = vTypes.getLength() > 0 ? ((Element) vTypes.item(0)).getAttribute("key") : null;
    vType.fTitle = vRoot.hasAttribute("title") ? vRoot.getAttribute("title") : null;
    return vType;
  }

  public String getKey() {
    return fKey;
  }

  public String getTitle() {
    return fTitle;
  }

  /**
   * @return pProps (created if null) with the type of a workspace of this type.
   */
  public Map<String, Object> fillWspDefProperties(Map<String, Object> pProps) {
    Map<String, Object> vProps = pProps != null ? pProps : new HashMap<>();
    if(fKey != null)
      vProps.put(PROP_wspType, fKey);
    return vProps;
  }

}
