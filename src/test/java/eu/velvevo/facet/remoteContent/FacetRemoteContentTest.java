package eu.velvevo.facet.remoteContent;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.remotecontent.RemoteSite;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepository;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The remote-content facet, read by its loader, on an item whose workspace is in the universe of
 * the server, against the remote server stand-in on loopback.
 */
public class FacetRemoteContentTest {

  @TempDir
  Path fDir;

  /** A proxy whose methods declared by pType answer pAnswer, the others going to pDelegate. */
  static Object proxy(Class<?> pType, Object pAnswer, Object pDelegate) {
    return Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] {pType}, (p, m, a) -> m.getDeclaringClass() == pType ? pAnswer : m.invoke(pDelegate, a));
  }

  static String facet(FacetRemoteContent pFacet, IWspSrc pItem, String pParams) throws Exception {
    return new String(pFacet.getFacet(pItem, null, TfmParams.newTfmParamsByQueryString(pParams, "UTF-8")).newInputStream(false).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void givesTheOutputsOfALocationInTheItemOrInTheParameters() throws Exception {
    try(RemoteSite vSite = new RemoteSite(fDir)) {
      String vBase = vSite.fBase;
      XMLReader vReader = SAXParserFactory.newDefaultNSInstance().newSAXParser().getXMLReader();
      FacetRemoteContentLoader vLoader = new FacetRemoteContentLoader();
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader("<module type='eu.velvevo.facet.remoteContent.FacetRemoteContentLoader' code='rc' xpath='//i:ref/@href' xpathNs=\"xmlns:i='urn:item'\"/>")));
      FacetRemoteContent vFacet = (FacetRemoteContent) vLoader.getLoadedObject();
      Path vXml = Files.writeString(fDir.resolve("item.xml"), "<i:item xmlns:i='urn:item'><i:ref href='" + vBase + "/site/page.txt'/></i:item>");
      IHWorkspace vWsp = (IHWorkspace) proxy(IHWorkspace.class, proxy(IRepository.class, vSite.fServer.getUniverse(), null), null);
      IWspSrc vItem = (IWspSrc) proxy(IWspSrc.class, vWsp, PathMiniFactory.newNodeFromNormalizedPath(vXml));

      assertEquals("hello", facet(vFacet, vItem, "transform=rc"));
      assertEquals("page.txt", facet(vFacet, vItem, "transform=rc&outType=FILENAME"));
      assertEquals("200", facet(vFacet, vItem, "transform=rc&outType=STATUS"));
      assertEquals("text/plain", facet(vFacet, vItem, "transform=rc&outType=CONTENT_TYPE"));
      assertEquals("<code type=\"text/plain\"><ln>page.txt</ln></code>", facet(vFacet, vItem, "transform=rc&outType=FILENAME&transform=codeParser&srcMimeType=text/plain"));

      String vDepot = "&location=" + vBase + "/depot/doc/page.html";
      assertEquals(vBase + "/depot/doc/web/index%20page.html", facet(vFacet, vItem, "transform=rc&outType=LOCATION&scPortalView=web" + vDepot));
      assertEquals(vBase + "/depot/doc/page.html/print.pdf", facet(vFacet, vItem, "transform=rc&outType=LOCATION&scPortalView=print" + vDepot));
      assertTrue(facet(vFacet, vItem, "transform=rc&scPortalView=infoViews" + vDepot).startsWith("{\"views\":{\"web\":{\"path\":\"web/index page.html\"}"));
      assertEquals(vBase + "/depot/doc@2/page.html", facet(vFacet, vItem, "transform=rc&outType=PERMALINK" + vDepot));
      assertEquals(vBase + "/depot/doc/page.html", facet(vFacet, vItem, "transform=rc&outType=LIVELINK&location=" + vBase + "/depot/doc@2/page.html"));
    }
  }

}
