/*
 * Creates the pack manager from the root element of its XML configuration. The root's attributes
 * set the root folder, register a system pack description file and set a minimum framework pack
 * version, each only when the attribute is present. Paths pass through replaceSystemProps first. A
 * relative system pack path is resolved against the folder of the source file being read.
 */
package eu.velvevo.wsp.pack.impl;

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.pack.IPackMgr;

import java.io.File;

import org.xml.sax.Attributes;

public class PackMgrLoader extends UniverseSubLoaderBase implements IObjectLoader<IPackMgr> {

  public static final String ATT_ROOTFOLDER = "rootFolder";
  public static final String ATT_SYSTEMPACKDESC = "systemPackDescPath";
  public static final String ATT_MINPACKVERSION = "minFrameworkPackVersion";

  protected PackMgr fPackMgr = null;

  @Override
  public IPackMgr getLoadedObject() {
    return fPackMgr;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fPackMgr = xNewPackMgr(pAttributes);
      String vRoot = pAttributes.getValue(ATT_ROOTFOLDER);
      // An empty rootFolder is ignored, the same as a missing one.
      if (vRoot != null && vRoot.length() > 0) {
        File vRootFolder = new File(replaceSystemProps(vRoot));
        fPackMgr.setRootFolder(vRootFolder);
      }
      String vSystemPackDesckPath = pAttributes.getValue(ATT_SYSTEMPACKDESC);
      if (vSystemPackDesckPath != null) {
        File vSystemPackDesckFile = new File(replaceSystemProps(vSystemPackDesckPath));
        if (!vSystemPackDesckFile.isAbsolute()) {
          // For example, a relative value such as packs/sys.xml becomes packs/sys.xml under the
          // parent folder of the current source file.
          File vFrom = new File(SrcFeatureAlternateUrl.getFilePath(getCurrentSrcNode())).getParentFile();
          vSystemPackDesckFile = new File(vFrom, replaceSystemProps(vSystemPackDesckPath));
        }
        // A failure to resolve or add the system pack is only logged, so loading still continues
        // with the remaining attributes.
        try {
          fPackMgr.addSystemPack(vSystemPackDesckFile.getCanonicalPath());
        } catch (Exception e) {
          LogMgr.publishException(e, "Init packManager : file '%s' not found.", vSystemPackDesckPath);
        }
      }

      String vMinPackVersion = pAttributes.getValue(ATT_MINPACKVERSION);
      if (vMinPackVersion != null) {
        fPackMgr.setMinFramworkPackVersion(new ScVersion(vMinPackVersion));
      }
    }
    return false;
  }

  /**
   * Subclasses can override this hook to supply their own PackMgr. It receives the root
   * attributes, though this version ignores them.
   */
  protected PackMgr xNewPackMgr(Attributes pAttributes) {
    return new PackMgr();
  }
}
