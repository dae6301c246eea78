package eu.velvevo.wspfs;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the workspace engine: the file-system workspaces of a root folder, one sub-folder
 * per code. The declared ones are created if missing; any other sub-folder is a workspace of the
 * default type.
 */
public class FsWspProvider implements IWspProvider {

  protected static final Pattern sWspCode = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");

  protected final Path fRootFolder;
  protected final String fDefaultWspType;
  protected final Map<String, FsWspDefinition> fDeclared = new TreeMap<>();

  public FsWspProvider(Path pRootFolder, String pDefaultWspType) {
    fRootFolder = pRootFolder.toAbsolutePath().normalize();
    fDefaultWspType = pDefaultWspType;
  }

  public void declareWsp(String pCode, String pTitle, String pWspType) throws IOException {
    if(!sWspCode.matcher(pCode).matches())
      throw LogMgr.newException("Invalid workspace code : '%s'.", pCode);
    FsWspDefinition vDef = new FsWspDefinition(pCode, pTitle, pWspType != null ? pWspType : fDefaultWspType, fRootFolder.resolve(pCode));
    Files.createDirectories(vDef.getLivePath(""));
    fDeclared.put(pCode, vDef);
  }

  @Override
  public FsWspDefinition getWspDefinition(String pWspCode) {
    FsWspDefinition vDef = fDeclared.get(pWspCode);
    if(vDef == null && pWspCode != null && sWspCode.matcher(pWspCode).matches() && Files.isDirectory(fRootFolder.resolve(pWspCode))) {
      try {
        vDef = FsWspDefinition.readDefinition(pWspCode, fDefaultWspType, fRootFolder.resolve(pWspCode));
      } catch(Exception e) {
        throw LogMgr.wrapMessage(e, "Workspace '%s' unreadable.", pWspCode);
      }
    }
    return vDef;
  }

  /**
   * Creates the workspace pCode, its sources in pSrcPath and its generations in pGenPath.
   */
  public FsWspDefinition hCreateWsp(String pCode, String pSrcPath, String pGenPath, InputStream pWspMeta) throws Exception {
    if(!sWspCode.matcher(pCode).matches())
      throw LogMgr.newException("Invalid workspace code : '%s'.", pCode);
    Path vFolder = fRootFolder.resolve(pCode);
    Files.createDirectories(vFolder);
    Files.copy(pWspMeta, vFolder.resolve(FsWspDefinition.FILE_WSPMETA), StandardCopyOption.REPLACE_EXISTING);
    Properties vPaths = new Properties();
    vPaths.setProperty("src", pSrcPath);
    vPaths.setProperty("gen", pGenPath);
    try(Writer vOut = Files.newBufferedWriter(vFolder.resolve(FsWspDefinition.FILE_WSPDEF))) {
      vPaths.store(vOut, null);
    }
    Files.createDirectories(vFolder.resolve(pSrcPath));
    return getWspDefinition(pCode);
  }

  @Override
  public FsWspDefinition createWsp(Map<String, Object> pParams, InputStream pWspMeta, Object pOptions) throws Exception {
    Object vCode = pParams.get("code");
    if(vCode == null)
      vCode = String.valueOf(pParams.get("title")).replaceAll("[^A-Za-z0-9_.-]", "_");
    Path vFolder = fRootFolder.resolve(vCode.toString());
    return hCreateWsp(vCode.toString(), vFolder.resolve("src").toString(), vFolder.resolve(".gen").toString(), pWspMeta);
  }

  @Override
  public Iterator<IWspDefinition> iterator() {
    if(!Files.isDirectory(fRootFolder))
      return Collections.emptyIterator();
    try(Stream<Path> vFolders = Files.list(fRootFolder)) {
      return vFolders.map(pFolder -> (IWspDefinition) getWspDefinition(pFolder.getFileName().toString())).filter(pDef -> pDef != null).sorted((pA, pB) -> pA.getWspCode().compareTo(pB.getWspCode())).iterator();
    } catch(IOException e) {
      throw LogMgr.wrapMessage(e, "Workspaces of '%s' unreadable.", fRootFolder);
    }
  }

}
