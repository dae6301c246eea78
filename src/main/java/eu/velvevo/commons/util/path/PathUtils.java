/*
 * Static helpers for file trees and path strings: a recursive copy and a recursive delete built on
 * Files.walkFileTree, an atomic move retried a set number of times, a modification-time lookup, an
 * emptiness test, a search for an unused sibling name, and two recursive renderers that join path
 * names with "/". Checked exceptions from the tree walks and the renderers are rethrown through
 * TunneledException.wrap, so callers need no throws clause. The copy keeps a stack of target
 * directories that the visitor's pre- and post-directory callbacks push and pop in step with the
 * walk.
 */
package eu.velvevo.commons.util.path;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class PathUtils {

  /**
   * Copie le fichier ou l'arbre pFrom vers pTo.
   * @param pFrom le fichier ou dossier à copier
   * @param pTo la cible de la copie
   */
  public static void copyPath(final Path pFrom, final Path pTo, final CopyOption ... pOptions) {
    try {
      // The last entry of vStack is always the target directory for whatever is being visited;
      // seeding it with pTo makes the source root map onto pTo itself.
      ArrayList<Path> vStack = new ArrayList<>();
      vStack.add(pTo);
      Files.walkFileTree(pFrom, new FileVisitor<Path>() {
        @SuppressWarnings("synthetic-access")
        protected List<Path> fParents = vStack;

        @SuppressWarnings("synthetic-access")
        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
          // A file resolves its name against the top of the stack: copying /a to /b puts
          // /a/x/f.txt at /b/x/f.txt, because /b/x was pushed when /a/x was entered; a plain-file
          // pFrom is copied to pTo.resolve(its name).
          Files.copy( pFile, fParents.get(fParents.size()-1).resolve(pFile.getFileName()), pOptions);
          return FileVisitResult.CONTINUE;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
          // The root pushes nothing and is copied to pTo, while each subdirectory first pushes
          // parentTarget/name so that both it and its children land under that new entry.
          if (!pDir.equals(pFrom))
            fParents.add(fParents.get(fParents.size()-1).resolve(pDir.getFileName()));
          // le dossier racine est copié vers pTo, les sous-dossiers dans leur parent
          Files.copy(pDir, fParents.get(fParents.size()-1), pOptions);
          return FileVisitResult.CONTINUE;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
          // Keeping size above one leaves pTo at the bottom, so the root's post-visit pops nothing
          // while every subdirectory undoes its own push.
          if (fParents.size() > 1)  fParents.remove(fParents.size()-1);
          if(pExc == null)
            return FileVisitResult.CONTINUE;
          throw pExc;
        }

        @Override
        public FileVisitResult visitFileFailed(Path pFile, IOException pExc) throws IOException {
          throw pExc;
        }
      });
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Supprime le fichier ou l'arbre
   */
  public static void deletePath(Path pPath) {
    try {
      // Files are removed as they are visited and each directory only in postVisitDirectory, after
      // its contents, because Files.delete refuses a non-empty directory; a failure stops the walk
      // and leaves what was already deleted gone.
      Files.walkFileTree(pPath, new FileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
          Files.delete(pFile);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
          if(pExc == null) {
            Files.delete(pDir);
            return FileVisitResult.CONTINUE;
          }
          throw pExc;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
          return FileVisitResult.CONTINUE;
       }

        @Override
        public FileVisitResult visitFileFailed(Path pFile, IOException pExc) throws IOException {
          throw pExc;
        }
      });
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Makes up to pTries attempts: with pTries = 3 it tries, sleeps 2 ms, tries, sleeps 3 ms, tries,
   * then throws; pTries of 1 or less gives a single attempt.
   */
  public static void replacePath(Path pFrom, Path pTarget, int pTries) {
    int vTry = 1;
    for(;;) {
      try {
        Files.move(pFrom, pTarget, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        return;
      } catch (Exception e) {
        // The test uses the count before incrementing, so the sleep that follows lasts one
        // millisecond more than the number of failed attempts.
        if (vTry++ >= pTries)
          throw LogMgr.wrapMessage(e, "Move failed after "+pTries+" tries.");
      }
      try {
        Thread.sleep(vTry);
      } catch (InterruptedException e) {
        // Pas grave
        Thread.interrupted();
      }
    }
  }

  /**
   * Returns epoch milliseconds, or -1 on any failure such as a missing file, so a caller cannot
   * tell which failure occurred.
   */
  public static long getLastModif(Path pPath, LinkOption... pOptions) {
    try {
      return Files.readAttributes(pPath, BasicFileAttributes.class, pOptions).lastModifiedTime().toMillis();
    } catch (Exception e) {
      return -1;
    }
  }

  public static boolean isDirEmpty(Path pPath) throws IOException {
    // Only the first entry is fetched, and try-with-resources closes the stream; a path that is
    // not a directory makes newDirectoryStream throw.
    try(DirectoryStream<Path> vStreamE = Files.newDirectoryStream(pPath)) {
      return !vStreamE.iterator().hasNext();
    }
  }

  /**
   * Essaie d'ajouter des "_1" "_2" etc, jusqu'à ce qu'on trouve un nom non utilisé
   */
  public static Path varyFileName(Path pPath) throws IOException {
    String vName = pPath.getFileName().toString();
    // Splitting at the first dot keeps multi-part extensions together: "a.tar.gz" yields
    // "a_1.tar.gz", "a_2.tar.gz" and so on, while "README" yields "README_1". The count starts at
    // 1, so pPath itself is never returned.
    int vPoint = vName.indexOf('.');
    String vPrefix;
    String vSuffix;
    if(vPoint >= 0) {
      vPrefix = vName.substring(0, vPoint) + "_";
      vSuffix = vName.substring(vPoint);
    } else {
      vPrefix = vName + "_";
      vSuffix = "";
    }
    Path vTarget;
    int vCount = 1;
    do {
      vTarget = pPath.resolveSibling(vPrefix + Integer.toString(vCount++) + vSuffix);
    } while(Files.exists(vTarget));
    return vTarget;
  }

  /**
   * Fournit une forme portable du path. (séparateur "/", jamais en absolu)
   * @param pPath le path
   * @return la forme portable du path
   */
  public static String toPathFormat(Path pPath) {
    // The buffer size is a guess of 15 characters per name element.
    return toPathFormat(pPath, new StringBuilder(pPath.getNameCount() * 15)).toString();
  }

  public static Appendable toPathFormat(Path pPath, Appendable pOut) {
    try {
      // Parents are written first, so the relative path x/y/z is emitted as "x", "/", "y", "/",
      // "z" whatever the platform separator.
      if(pPath.getParent() != null) {
        toPathFormat(pPath.getParent(), pOut);
        pOut.append('/');
      }
      pOut.append(pPath.getFileName().toString());
      return pOut;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Fournit une forme portable du path. (séparateur "/", jamais en absolu)
   * @param pPath le path
   * @return la forme url du path
   */
  public static String toUrlFormat(Path pPath) {
    return toUrlFormat(pPath, new StringBuilder()).toString();
  }

  public static Appendable toUrlFormat(Path pPath, Appendable pOut) {
    try {
      if(pPath.getParent() != null) {
        toUrlFormat(pPath.getParent(), pOut);
        pOut.append('/');
      }
      // Each name goes through HUrl.hEncodeParam with UTF-8 separately, while the slashes between
      // names are appended as they are.
      pOut.append(HUrl.hEncodeParam(pPath.getFileName().toString(), "UTF-8"));
      return pOut;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
