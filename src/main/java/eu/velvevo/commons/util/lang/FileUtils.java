package eu.velvevo.commons.util.lang;

import java.io.File;
import java.nio.file.Files;

public class FileUtils {

  /**
   * Supprime le fichier ou l'arbre, sans erreur s'il n'existe pas.
   * @return false si un fichier n'a pu être supprimé.
   */
  public static boolean deleteFiles(File pFile) {
    boolean vOk = true;
    // A symbolic link is deleted itself; the content of its target is never listed or removed.
    File[] vChildren = Files.isSymbolicLink(pFile.toPath()) ? null : pFile.listFiles();
    if(vChildren != null)
      for(File vChild : vChildren)
        vOk &= deleteFiles(vChild);
    // A file that is already gone counts as deleted. Any child failure makes the result false.
    return (pFile.delete() || !pFile.exists()) && vOk;
  }

}
