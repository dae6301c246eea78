/*
 * Exposes one nio Path through the source-content interfaces: getAspect hands back this same
 * object for every supported aspect, so all features act on fPath directly. Metadata queries read
 * BasicFileAttributes from the path's own file-system provider and turn an IOException into a
 * sentinel value (0, -1 or null) instead of throwing. Output methods first remove a directory
 * standing at fPath or create missing parent directories. The reader and writer methods wrap the
 * byte streams and close them if the wrapping fails.
 */
package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.streams.IStreamsAspect;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.path.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Une implémentation simplifiée de la src, basée sur un Path.
 * 
 * Cette classe gère uniquement des fichiers ou dossiers de l'arborescence du Path lui-même ou de ses sous-arborescences
 * 
 * Elle ne gère ni le lock (même virtuel), ni les notifications.
 * 
 * Elle est opérationnelle (lecture, écriture, listage des enfant, delete, refresh ...)
 * 
 * Elle ne décliner aucun aspect nouveau (aspect de plus haut niveau que IBaseSrcContent)
 *  
 */
public class PathMiniSrcContent implements ISrcContent, IAccessRightsAspect, IStreamsAspect, IRefreshAspect, IFieldsProviderAspect {

  /** Le noeud lié à cette source. */
  protected Path fPath;

  /**
   * Crée une nouvelle source de fichier.
   * 
   * @param pCanonicalPath Le chemin canonique de la source.
   */
  protected PathMiniSrcContent(Path pCanonicalPath) {
    // The path is stored as given; nothing checks that it exists or is canonical.
    fPath = pCanonicalPath;
  }

  /**
   * Gestion des aspects pour les classes de bases détaillés ci-dessus.
   * 
   * @param pDefinition .
   * @return L'aspect demandé, ou null sinon.
   */
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    // Definitions are compared by reference, so only the exact TYPE constants match.
    if (pDefinition == IAccessRightsAspect.TYPE)
      return this;
    if (pDefinition == IStreamsAspect.TYPE)
      return this;
    if (pDefinition == IRefreshAspect.TYPE)
      return this;
    // A path string is offered only for paths of the default file system; a path from another
    // provider, such as a zip file system, yields null because its string is not an
    // operating-system path.
    if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE)
      return fPath.getFileSystem() == FileSystems.getDefault()
        ? fPath.toString()
        : null;
    if (pDefinition == IFieldsProviderAspect.TYPE)
      return this;

    if (pDefinition == ISrcContent.TYPE) {
      return this;
    }
    return null;
  }

  /**
   * Renvoie false si le fichier existait déjà, true s'il a été créé.
   */
  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    // If fPath is a directory, isRegularFile is false and createFile then throws
    // FileAlreadyExistsException rather than returning false.
    if (Files.isRegularFile(fPath))
      return false;
    // Parents are created first so a file can be made deep in a tree that does not exist yet.
    Files.createDirectories(fPath.getParent());
    Files.createFile(fPath);
    return true;
  }

  /**
   * Renvoie false si le dossier existait déjà, true s'il a été créé.
   */
  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    // If a regular file stands at fPath, createDirectories throws FileAlreadyExistsException.
    if (Files.isDirectory(fPath))
      return false;
    Files.createDirectories(fPath);
    return true;
  }

  /**
   * @see com.velvevo.src.ISrcContent#getContentName()
   */
  @Override
  public String getContentName() {
    return fPath.getFileName().toString();
  }

  /**
   * Renvoie la taille du fichier ou 0.
   * 
   * @see com.velvevo.src.ISrcContent#getContentSize()
   */
  @Override
  public long getContentSize() {
    try {
      // A directory and a missing or unreadable path both give 0, so size alone cannot tell an
      // empty file from an absent one.
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      if (vAttrs == null || vAttrs.isDirectory())
        return 0;
      return vAttrs.size();
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Renvoie 1 pour un fichier, 2 pour un dossier, -1 si la source n'existe pas.
   * 
   * @see com.velvevo.src.ISrcContent#getContentStatus()
   */
  @Override
  public int getContentStatus() {
    try {
      // Anything readable that is not a regular file, a directory or another special file, reports
      // 2; readAttributes follows symbolic links, so a link reports the kind of its target.
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      return vAttrs.isRegularFile()
        ? 1
        : 2;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * @see com.velvevo.src.ISrcContent#getContentType()
   */
  @Override
  public String getContentType() {
    return null;
  }

  /**
   * @see com.velvevo.src.ISrcContent#getLastModif()
   */
  @Override
  public long getLastModif() {
    try {
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      // Gives -1 when the attributes cannot be read, for example for a missing path.
      return vAttrs.lastModifiedTime().toMillis();
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * Walks the whole tree under fPath and returns the latest modification time among the root, its
   * sub-directories and its files; for a file modified at 1000 inside a directory modified at
   * 2000, the result is 2000. A plain file is visited on its own. Any exception from the walk
   * gives -1.
   */
  @Override
  public long getTreeLastModif() {
    try {
      class TreeVisitor implements FileVisitor<Path> {
        protected long fLastModif = 0;

        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
          long l = pAttrs.lastModifiedTime().toMillis();
          if (fLastModif < l) {
            fLastModif = l;
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
          // Errors while listing a directory arrive in pExc and are ignored, so the walk
          // continues.
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
          long l = pAttrs.lastModifiedTime().toMillis();
          if (fLastModif < l) {
            fLastModif = l;
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path pFile, IOException pExc) throws IOException {
          // This is a reference comparison with the outer fPath: a failure reported with that same
          // Path object gives 0, any other failure gives -1, and the walk stops either way.
          if (pFile == fPath) {
            fLastModif = 0;
          } else {
            fLastModif = -1;
          }
          return FileVisitResult.TERMINATE;
        }
      }
      TreeVisitor vVisitor = new TreeVisitor();
      Files.walkFileTree(fPath, vVisitor);
      return vVisitor.fLastModif;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * pStatusChildren : 0 = tous les enfants, 1 = fichiers seulement, sinon dossiers seulement.
   */
  @Override
  public List<String> listChildrenNames(List pListToAppend, final int pStatusChildren) {
    try {
      // A path that is not a directory returns the caller's list untouched, or the shared
      // immutable empty list; unreadable attributes return null instead.
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      if (!vAttrs.isDirectory())
        return pListToAppend != null
          ? pListToAppend
          : Collections.EMPTY_LIST;
    } catch (IOException e) {
      return null;
    }
    // Names are appended to the caller's list when one is given, and that same list is returned,
    // so repeated calls accumulate into it.
    @SuppressWarnings({
      "unchecked", "rawtypes"
    })
    List<String> vList = pListToAppend != null
      ? pListToAppend
      : new ArrayList();
    try {
      try(DirectoryStream<Path> vStream = Files.newDirectoryStream(fPath)) {
        for (Path vEntry : vStream) {
          // With status 0 no attributes are read; for 1 or any other value each entry's attributes
          // are read to test its kind, and a failure there aborts the whole scan through the catch
          // below.
          if (pStatusChildren == 0) {
            String vName = vEntry.getFileName().toString();
            if (xIsNameAllowed(vName))
              vList.add(vName);
          } else {
            BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(vEntry, BasicFileAttributes.class);
            if (pStatusChildren == 1
              ? vAttrs.isRegularFile()
              : vAttrs.isDirectory()) {
              String vName = vEntry.getFileName().toString();
              if (xIsNameAllowed(vName))
                vList.add(vName);
            }
          }
        }
      }
      return vList;
    } catch (Exception e) {
      // Scan errors are thrown, wrapped with the directory path, unlike the attribute check above,
      // which returns null.
      throw LogMgr.wrapMessage(e, "Scan directory failed : " + fPath);
    }
  }

  /**
   * Par défaut, on ne filtre rien.
   */
  protected boolean xIsNameAllowed(String pString) {
    // Every listed name passes through this hook in both branches of listChildrenNames; subclasses
    // override it to hide entries.
    return true;
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#newInputStream(boolean)
   */
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    try {
      // Returns null for a directory or a missing path, and also when opening the file fails with
      // an IOException.
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      if (!vAttrs.isRegularFile()) {
        return null;
      }
      return pEnsureBuffered
        ? new BufferedInputStream(Files.newInputStream(fPath))
        : Files.newInputStream(fPath);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#newOutputStream(boolean)
   */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    try {
      // A directory at fPath is deleted so a file can replace it; when attributes cannot be read
      // the path is treated as absent and its parent directories are created.
      // Files.newOutputStream without options then creates the file or truncates an existing one.
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      if (vAttrs.isDirectory()) {
        removeSrc();
      }
    } catch (IOException e) {
      Files.createDirectories(fPath.getParent());
    }
    return pEnsureBuffered
      ? new BufferedOutputStream(Files.newOutputStream(fPath))
      : Files.newOutputStream(fPath);
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#removeSrc()
   */
  @Override
  public boolean removeSrc() throws Exception {
    try {
      // Returns true after deletion; on failure, false is returned only if the path no longer
      // exists, otherwise the original exception propagates.
      PathUtils.deletePath(fPath);
      return true;
    } catch (Exception e) {
      if (getContentStatus() == -1) {
        return false;
      } else {
        throw e;
      }
    }
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#newOutputStreamAppend(boolean)
   */
  @Override
  public OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception {
    try {
      // Same preparation as newOutputStream, but CREATE with APPEND keeps the existing bytes and
      // writes after them, creating the file when it is missing.
      BasicFileAttributes vAttrs = fPath.getFileSystem().provider().readAttributes(fPath, BasicFileAttributes.class);
      if (vAttrs.isDirectory()) {
        removeSrc();
      }
    } catch (IOException e) {
      Files.createDirectories(fPath.getParent());
    }
    return pEnsureBuffered
      ? new BufferedOutputStream(Files.newOutputStream(fPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND))
      : Files.newOutputStream(fPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#newReader(java.lang.String)
   */
  @Override
  public Reader newReader(String pEncoding) throws Exception {
    InputStream vIn = newInputStream(false);
    if (vIn == null)
      return null;
    try {
      // The constructor throws on an unsupported encoding; the stream is closed first so the file
      // handle is not left open.
      return new InputStreamReader(vIn, pEncoding);
    } catch (Exception e) {
      vIn.close();
      throw e;
    }
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#newWriter(java.lang.String)
   */
  @Override
  public Writer newWriter(String pEncoding) throws Exception {
    OutputStream vOut = newOutputStream(false);
    if (vOut == null)
      return null;
    try {
      // Closes the stream when the encoding is rejected; the file has already been created or
      // truncated by newOutputStream at that point.
      return new OutputStreamWriter(vOut, pEncoding);
    } catch (Exception e) {
      vOut.close();
      throw e;
    }
  }

  /**
   * @see com.velvevo.src.feature.streams.IStreamsAspect#newWriterAppend(java.lang.String)
   */
  @Override
  public Writer newWriterAppend(String pEncoding) throws Exception {
    OutputStream vOut = newOutputStreamAppend(false);
    if (vOut == null)
      return null;
    try {
      // Same cleanup as newWriter, but the file keeps its content because it was opened for
      // appending.
      return new OutputStreamWriter(vOut, pEncoding);
    } catch (Exception e) {
      vOut.close();
      throw e;
    }
  }

  /**
   * Lecture seule (3) si le chemin existe sans être modifiable, sinon tous les droits (511).
   * 
   * @see com.velvevo.src.feature.rights.IAccessRightsAspect#getRights()
   */
  @Override
  public int getRights() {
    // A missing path gives 511 because notExists is true; Files.notExists also returns false when
    // existence cannot be determined, so such a path that is not writable gets 3.
    if (!Files.isWritable(fPath) && !Files.notExists(fPath)) {
      return 3;
    }
    return 511;
  }

  /**
   * @see com.velvevo.src.feature.refresh.IRefreshAspect#refresh()
   */
  @Override
  public boolean refresh() {
    // Rien à faire ici
    return true;
  }

  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    SrcFeatureAlternateUrl.fillFields(this, pFieldsToCollect);
  }
}
