package standin;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

/**
 * STAND-IN for the host's part of the workspace engine that asks an item for a facet: it loads the universe of the
 * server (the config of the system property scUniverseConfig, else src/main/webapp/WEB-INF/universe.xml, and the same
 * system properties as mvn jetty:run), finds the item in the workspace (service "repos"), asks the item's type for
 * its facet module and prints what the facet gives.
 * Run: java standin.ItemFacet &lt;workspace code&gt; &lt;item uri&gt; &lt;outType&gt; [&lt;more transform params: a=b&amp;c=d&gt;]
 */
public class ItemFacet {

  public static void main(String[] pArgs) throws Exception {
    LogMgr.subscribeAsString(System.err, false);
    String vConfig = System.getProperty(ExecFrameHttpServlet.PROP_universeConfig, "src/main/webapp/WEB-INF/universe.xml");
    Universe vUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get(vConfig).toAbsolutePath().normalize()), null);
    vUniverse.startUniverse();
    vUniverse.startThreadSession();
    try {
      IHWorkspace vWsp = ((IRepositoryHandler) vUniverse.getService("repos")).getRepository().getWsp(pArgs[0], true);
      IItemDef vItem = vWsp != null ? vWsp.hGetItemDef(pArgs[1]) : null;
      Facet vFacet = null;
      if(vItem != null && vItem.getItemType() instanceof ItemType) {
        for(IHModule vModule : ((ItemType) vItem.getItemType()).getModules())
          if(vModule instanceof Facet && vFacet == null)
            vFacet = (Facet) vModule;
      }
      if(vFacet == null)
        throw LogMgr.newException("No facet for the item '%s' of the workspace '%s'.", pArgs[1], pArgs[0]);
      String vParams = "transform=" + vFacet.hGetCodeModule() + "&outType=" + pArgs[2] + (pArgs.length > 3 ? "&" + pArgs[3] : "");
      ISrcNode vResult = vFacet.getFacet(vItem.getSrcNode(), null, TfmParams.newTfmParamsByQueryString(vParams, "UTF-8"));
      PrintStream vOut = System.out;
      try(InputStream vIn = vResult.newInputStream(false)) {
        if(vIn != null)
          vIn.transferTo(vOut);
      }
      vOut.println();
      vOut.flush();
    } catch(Exception e) {
      LogMgr.publishException(e);
      throw e;
    } finally {
      vUniverse.endThreadSession();
      vUniverse.stopUniverse();
    }
  }

}
