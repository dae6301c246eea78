package eu.velvevo.wspfs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.WspType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the workspace engine: a file-system workspace, in one folder per code. Its sources
 * are in "src", its air collection in ".air"; its trash (".trash"), the past versions of its
 * files (".history") and the fields, roles and end points of its sources (".meta") are kept by
 * source uri, one entry per uri encoded as a file name. The generations ("/~gen/...") are in ".gen".
 * Its meta (".wspmeta") gives its type and title; ".wspdef" may put its sources ("src") and
 * generations ("gen") in other folders.
 */
public class FsWspDefinition implements IWspDefinition {

  public static final String AREA_TRASH = ".trash";
  public static final String AREA_HISTORY = ".history";
  public static final String AREA_META = ".meta";
  public static final String FILE_WSPMETA = ".wspmeta";
  public static final String FILE_WSPDEF = ".wspdef";

  protected final String fCode;
  protected final String fTitle;
  protected final String fWspType;
  protected final Path fFolder;
  protected Path fSrcFolder;
  protected Path fGenFolder;
  protected IHWorkspace fWorkspace;

  public FsWspDefinition(String pCode, String pTitle, String pWspType, Path pFolder) {
    fCode = pCode;
    fTitle = pTitle;
    fWspType = pWspType;
    fFolder = pFolder;
    fSrcFolder = pFolder.resolve("src");
    fGenFolder = pFolder.resolve(".gen");
  }

  /**
   * @return the workspace of pFolder, as its meta and ".wspdef" declare it.
   */
  public static FsWspDefinition readDefinition(String pCode, String pDefaultWspType, Path pFolder) throws Exception {
    WspType vType = null;
    if(Files.isRegularFile(pFolder.resolve(FILE_WSPMETA))) {
      try(InputStream vIn = Files.newInputStream(pFolder.resolve(FILE_WSPMETA))) {
        vType = WspType.parse(vIn);
      }
    }
    FsWspDefinition vDef = new FsWspDefinition(pCode, vType != null ? vType.getTitle() : null, vType != null && vType.getKey() != null ? vType.getKey() : pDefaultWspType, pFolder);
    if(Files.isRegularFile(pFolder.resolve(FILE_WSPDEF))) {
      Properties vPaths = new Properties();
      try(Reader vIn = Files.newBufferedReader(pFolder.resolve(FILE_WSPDEF))) {
        vPaths.load(vIn);
      }
      vDef.fSrcFolder = pFolder.resolve(vPaths.getProperty("src", "src"));
      vDef.fGenFolder = pFolder.resolve(vPaths.getProperty("gen", ".gen"));
    }
    return vDef;
  }

  @Override
  public ISrcNode getSrcRootGen() {
    return findNodeByUri(WspSrcUtil.GEN_URI);
  }

  @Override
  public void writeWspMeta(InputStream pWspMeta, Map<String, Object> pWspDefProps) throws Exception {
    Files.copy(pWspMeta, fFolder.resolve(FILE_WSPMETA), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Deletes the folder of the workspace (not its sources or generations kept in other folders).
   */
  @Override
  public void deleteWsp(Map<String, Object> pOptions) throws Exception {
    PathUtils.deletePath(fFolder);
  }

  @Override
  public String getWspCode() {
    return fCode;
  }

  @Override
  public String getWspTitle() {
    return fTitle != null ? fTitle : fCode;
  }

  @Override
  public boolean isIdAware() {
    return false;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public void setWorkspace(IHWorkspace pWorkspace) {
    fWorkspace = pWorkspace;
  }

  /**
   * @return the key of the workspace type in the pack manager.
   */
  public String getWspType() {
    return fWspType;
  }

  public ISrcNode findNodeByUri(String pUri) {
    return SrcFeatureIds.findNodeByRefUri(new FsWspSrcNode(this, FsWspSrcNode.LIVE, getLivePath(""), "", ""), pUri);
  }

  /**
   * @return where a live source of this uri is stored.
   */
  public Path getLivePath(String pUri) {
    if(pUri.equals(WspSrcUtil.AIR_URI) || WspSrcUtil.isAirUri(pUri))
      return fFolder.resolve(".air").resolve(pUri.substring(WspSrcUtil.AIR_URI.length()).replaceFirst("^/", ""));
    if(WspSrcUtil.isGenUri(pUri))
      return fGenFolder.resolve(pUri.substring(WspSrcUtil.GEN_URI.length()).replaceFirst("^/", ""));
    return fSrcFolder.resolve(pUri.replaceFirst("^/", ""));
  }

  /**
   * @return the entry of this uri in an area (trash, history or meta).
   */
  public Path getKeyedPath(String pArea, String pUri) {
    return fFolder.resolve(pArea).resolve(URLEncoder.encode(pUri.isEmpty() ? "/" : pUri, StandardCharsets.UTF_8));
  }

  /**
   * @return the uri of an entry of an area.
   */
  public static String getKeyUri(Path pEntry) {
    String vUri = URLDecoder.decode(pEntry.getFileName().toString(), StandardCharsets.UTF_8);
    return vUri.equals("/") ? "" : vUri;
  }

  public DirectoryStream<Path> listArea(String pArea) throws IOException {
    Path vArea = fFolder.resolve(pArea);
    Files.createDirectories(vArea);
    return Files.newDirectoryStream(vArea);
  }

  /**
   * Moves the entries of a source and its descendants to another uri, or deletes them if pToUri is
   * null.
   */
  public void moveKeyed(String pArea, String pFromUri, String pToUri) throws IOException {
    try(DirectoryStream<Path> vEntries = listArea(pArea)) {
      for(Path vEntry : vEntries) {
        String vUri = getKeyUri(vEntry);
        if(!vUri.equals(pFromUri) && !SrcFeatureUris.isAncestor(pFromUri, vUri))
          continue;
        if(pToUri == null) {
          PathUtils.deletePath(vEntry);
        } else {
          Path vTarget = getKeyedPath(pArea, pToUri + vUri.substring(pFromUri.length()));
          if(Files.exists(vTarget))
            PathUtils.deletePath(vTarget);
          Files.move(vEntry, vTarget, StandardCopyOption.ATOMIC_MOVE);
        }
      }
    }
  }

}
