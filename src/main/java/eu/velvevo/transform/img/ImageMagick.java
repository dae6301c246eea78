package eu.velvevo.transform.img;

import java.io.File;

/**
 * Emplacement des commandes ImageMagick (convert, identify...).
 */
public class ImageMagick {

  /** Dossier des exécutables ; par défaut celui du paquet Debian. */
  protected static String sImBinFolder = "/usr/bin";

  /**
   * Process-wide setting, read by every later getCommand call.
   */
  public static void setImBinFolderPath(String pPath) {
    sImBinFolder = pPath;
  }

  /**
   * @return le chemin de la commande pCommand dans le dossier d'ImageMagick.
   */
  public static String getCommand(String pCommand) {
    // A null or empty folder yields the bare command name, with no folder prefix.
    if(sImBinFolder == null || sImBinFolder.isEmpty())
      return pCommand;
    return new File(sImBinFolder, pCommand).getPath();
  }

}
