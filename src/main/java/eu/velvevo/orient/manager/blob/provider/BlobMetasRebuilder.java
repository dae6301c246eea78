/*
 * Rebuilds the pool records from the directory tree: pool directories are looked up under the root
 * by increasing index, and each one yields a record, in the importer's binary format, of its entry
 * count and the name following its highest-numbered entry.
 */
package eu.velvevo.orient.manager.blob.provider;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BlobMetasRebuilder {

  /**
   * Reconstruit un fichier de métas de blobs à partir des dossiers de blobs existants
   * @param pArgs pBlobsRoot, pBlobMetas
   */
  public static void main(String[] pArgs) {
    try {
      new BlobMetasRebuilder().rebuildBlobMetas(Paths.get(pArgs[0]), Paths.get(pArgs[1]));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void rebuildBlobMetas(Path pBlobsRoot, Path pBlobMetas) throws Exception {
    try (OutputStream vOut = Files.newOutputStream(pBlobMetas)) {
      final StringBuilder vSb = new StringBuilder();
      int vPoolIdx = 0;
      BlobProvider.appendBlobPoolName(vPoolIdx, vSb);
      // The loop ends at the first index whose directory is missing, so pools after a gap are
      // ignored.
      for (Path vPool = pBlobsRoot.resolve(vSb.toString()); Files.isDirectory(vPool); vPool = pBlobsRoot.resolve(vSb.toString())) {
        // Comptage des entrées du pool
        final String[] vNames = vPool.toFile().list();
        // écriture du nombre d'entrées trouvées dans pBlobMetas
        BlobMetasImporter.writeCountBlob(vNames.length, vOut);

        String vMax = "";
        for (int i = 0; i < vNames.length; i++) {
          if (BlobProvider.blobNameToNumber(vMax) < BlobProvider.blobNameToNumber(vNames[i])) {
            vMax = vNames[i];
          }
        }
        vSb.setLength(0);
        vSb.append(vMax);

        // The stored last name is the highest entry name advanced by incrementBlobName from its
        // final character.
        BlobProvider.incrementBlobName(vSb, vSb.length() - 1);

        BlobMetasImporter.writeBlobName(vSb, vOut);

        // The builder held the stored name and must be emptied before the next pool name is
        // appended.
        vSb.setLength(0);
        BlobProvider.appendBlobPoolName(++vPoolIdx, vSb);
      }
    }
  }

}
