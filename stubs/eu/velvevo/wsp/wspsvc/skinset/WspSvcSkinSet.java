package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.module.gen.ModuleGen;
import eu.velvevo.wsp.objecttype.ItemType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the workspace engine: the skin set service of a workspace. The skins of a generator
 * are the folders "<root>/<generator code>/<skin code>" of the workspace, as skins of a generator
 * module of that code; their owner is the workspace.
 */
public class WspSvcSkinSet {

  protected final HWorkspaceFs fWsp;
  protected final String fRootUri;

  public WspSvcSkinSet(HWorkspaceFs pWsp, String pRootUri) {
    fWsp = pWsp;
    fRootUri = pRootUri;
  }

  public Map<String, ISkin> getSkinsForGenerator(String pGeneratorCode) {
    Map<String, ISkin> vSkins = new LinkedHashMap<>();
    ModuleGen vModule = null;
    for(ItemType vType : fWsp.getItemTypes())
      for(IHModule vMod : vType.getModules())
        if(vMod instanceof ModuleGen && pGeneratorCode.equals(((ModuleGen) vMod).getGeneratorCode()))
          vModule = (ModuleGen) vMod;
    ISrcNode vFolder = fWsp.findNodeByUri(fRootUri + "/" + pGeneratorCode);
    if(vModule == null || vFolder.getContentStatus() != 2)
      return vSkins;
    List<String> vCodes = vFolder.listChildrenNames(new ArrayList<>(), 2);
    vCodes.sort(null);
    for(String vCode : vCodes)
      vSkins.put(vCode, vModule.new Skin(vCode, vCode, vFolder.getSrcUri() + "/" + vCode, fWsp.hGetCodeWorkspace()));
    return vSkins;
  }

}
