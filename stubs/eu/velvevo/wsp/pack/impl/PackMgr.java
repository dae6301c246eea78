package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.pack.IPackMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the workspace engine: the system packs, then the packs installed in the root folder
 * (one folder each, with its packdesc.xml). A pack descriptor is
 * <code>&lt;packdesc&gt;&lt;framework min max/&gt;&lt;resList&gt;&lt;res key url/&gt;...</code>, the urls being relative to
 * it; a pack whose framework max is below the minimal framework version is refused.
 */
public class PackMgr implements IPackMgr {

  protected File fRootFolder;
  protected final List<File> fSystemPacks = new ArrayList<>();
  protected ScVersion fMinFrameworkPackVersion;

  public void setRootFolder(File pRootFolder) {
    fRootFolder = pRootFolder;
  }

  /**
   * @param pPackDescPath the path of the descriptor of the pack.
   */
  public void addSystemPack(String pPackDescPath) throws Exception {
    File vDesc = new File(pPackDescPath);
    if(!vDesc.isFile())
      throw LogMgr.newException("Pack descriptor '%s' not found.", pPackDescPath);
    fSystemPacks.add(vDesc);
  }

  public void setMinFramworkPackVersion(ScVersion pVersion) {
    fMinFrameworkPackVersion = pVersion;
  }

  @Override
  public File getResFolder(String pResKey) {
    List<File> vPacks = new ArrayList<>(fSystemPacks);
    File[] vInstalled = fRootFolder != null ? fRootFolder.listFiles(pFile -> new File(pFile, "packdesc.xml").isFile()) : null;
    if(vInstalled != null)
      for(File vFolder : vInstalled)
        vPacks.add(new File(vFolder, "packdesc.xml"));
    for(File vDesc : vPacks) {
      try {
        Element vRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(vDesc).getDocumentElement();
        NodeList vFramework = vRoot.getElementsByTagName("framework");
        String vMax = vFramework.getLength() > 0 ? ((Element) vFramework.item(0)).getAttribute("max") : "";
        if(fMinFrameworkPackVersion != null && !vMax.isEmpty() && new ScVersion(vMax).compareTo(fMinFrameworkPackVersion) < 0) {
          LogMgr.publishTrace("Pack '%s' refused : framework %s below %s.", ILogMsg.LogType.Warning, vDesc, vMax, fMinFrameworkPackVersion);
          continue;
        }
        NodeList vRes = vRoot.getElementsByTagName("res");
        for(int i = 0; i < vRes.getLength(); i++) {
          Element vResElt = (Element) vRes.item(i);
          if(vResElt.getAttribute("key").equals(pResKey))
            return new File(vDesc.getParentFile(), vResElt.getAttribute("url"));
        }
      } catch(Exception e) {
        LogMgr.publishException(e, "Pack descriptor '%s' unreadable.", vDesc);
      }
    }
    return null;
  }

}
