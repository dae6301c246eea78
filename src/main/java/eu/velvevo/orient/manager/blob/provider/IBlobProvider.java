package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;

import java.nio.file.Path;
import java.util.List;

/**
 * Emplacement des fichiers de blobs : attribue les chemins des nouveaux blobs et résout un chemin
 * en fichier.
 */
public interface IBlobProvider {

  /** Usage des dossiers racines listés : occupation disque ou sommes de contrôle des sauvegardes. */
  enum ERootFolderUsage {
    consumption, checkSumDb
  }

  void startProvider(BlobStMgr pBlobStMgr);

  /**
   * Returns a path that getBlob and deleteBlobPath later accept; a provider that creates no blobs
   * may throw instead.
   */
  String newBlobPath();

  /**
   * @return true si le chemin est de ce provider et son fichier supprimé.
   */
  boolean deleteBlobPath(String pPath);

  /**
   * @return le fichier du chemin, null si le chemin n'est pas de ce provider.
   */
  Path getBlob(String pPath);

  /** Écrit sur disque l'état du provider. */
  void forceSynch();

  /**
   * @return null si les données sont saines, sinon la gravité des messages ajoutés à pMsgs.
   */
  ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs);

  /**
   * @return pList (créée si null et s'il y a un dossier à ajouter) complétée des dossiers racines.
   */
  List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage);

  /**
   * Releases the provider but keeps its files; deleteProvider removes them.
   */
  void closeProvider();

  /** Ferme le provider et supprime ses fichiers. */
  void deleteProvider();

}
