/*
 * Manages the files of a database directory: extension tests decide which files belong to the db,
 * moveDbFiles relocates them with rollback, and a checksum file named by sPathCheckSumDb records a
 * CRC32 per db file. saveDbCheckSum writes that file into the db directory and copies it into each
 * blob directory. checkDbCheckSum later requires every copy to be byte-identical and the recorded
 * values to match a fresh buildDbCheckSum, and empties every copy when the check passes. Both
 * checksum operations are timed through the registered ChronoPoint constants.
 */
package eu.velvevo.orient.tools.dump;

import com.orientechnologies.orient.core.memory.OMemoryWatchDog;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class DbFiles {

  /**
   * Moves each db file, plus .otx temp files and the checksum file on request, from pFromDir into
   * pToDir, stopping at the first rename that still fails after moveFile's retries; files already
   * moved are then renamed back, and whether that rollback succeeds is ignored. pFromDir must be a
   * readable directory, since File.listFiles returns null otherwise and the loop would throw.
   */
  public static boolean moveDbFiles(File pFromDir, File pToDir, boolean pIncludeTempFiles, boolean pIncludeCheckSumDb) {
    ArrayList<File> vFilesMoved = new ArrayList<File>();
    boolean vOk = true;
    for (File vFile : pFromDir.listFiles()) {
      if (isDbFile(vFile.getPath(), pIncludeTempFiles) || (pIncludeCheckSumDb && isDbFileCheckSum(vFile.getPath()))) {
        if (!moveFile(vFile, new File(pToDir, vFile.getName()))) {
          vOk = false;
          break;
        } else {
          vFilesMoved.add(vFile);
        }
      }
    }
    // When the checksum file is not moved, any copy already in pToDir is deleted so the target
    // keeps no checksum describing other files; this runs before the rollback, on success and
    // failure alike.
    if (!pIncludeCheckSumDb) {
      File vCheckSum = new File(pToDir,sPathCheckSumDb);
      if (vCheckSum.isFile()) {
        vCheckSum.delete();        
      }
    }
    if (!vOk) {
      // rollback des fichiers déjà déplacé
      for (File vFile : vFilesMoved) {
        moveFile(new File(pToDir, vFile.getName()), vFile);
      }
    }
    return vOk;
  }

  /**
   * Tests only the suffix of whatever string is given, a full path or a bare name; for example
   * "x/data.otx" counts only when pIncludeTempFile is true, while "x/data.ocf" always counts.
   */
  public static boolean isDbFile(String pFileName, boolean pIncludeTempFile) {
    if (pIncludeTempFile) {
      if (pFileName.endsWith(".otx")) {
        return true;
      }
    }
    return isDbFileOrientHeaders(pFileName) || pFileName.endsWith(".ocf");
  }

  public static boolean isDbFileOrientHeaders(String pFileName) {
    return pFileName.endsWith(".ocl") || pFileName.endsWith(".och") || pFileName.endsWith(".oda") || pFileName.endsWith(".odh");
  }

  public static boolean isDbFileBlobsMetas(String pFileName) {
    return pFileName.endsWith(sBlobsMetasExt);
  }
  
  /**
   * Suffix tested by isDbFileBlobsMetas; it is not among the extensions isDbFile accepts, so such
   * files are neither moved by moveDbFiles nor checksummed.
   */
  public static String sBlobsMetasExt = ".blobsmetas";

  //  SPECIFIQUE SCENARI  ---------------------------------------------------------------------------------------------------

  public static final ChronoPoint CHRONO_checkDbCheckSum = ChronoMgr.register(DbFiles.class.getName() + ".checkDbCheckSum", null, true);
  public static final ChronoPoint CHRONO_saveDbCheckSum = ChronoMgr.register(DbFiles.class.getName() + ".saveDbCheckSum");

  /**
   * This name matches none of the db extensions, so buildDbCheckSum never checksums the checksum
   * file itself.
   */
  public static String sPathCheckSumDb = "_checkSumDb.txt";

  public static boolean isDbFileCheckSum(String pFileName) {
    return pFileName.endsWith(sPathCheckSumDb);
  }

  /**
   * Records the current checksums as key=value lines in UTF-8, the TreeMap keeping the lines in a
   * stable key order, then copies the file byte for byte into each blob directory so
   * checkDbCheckSum can compare the copies with Arrays.equals. Failures are logged, not thrown,
   * and the db copy is then deleted so no partial file stays in pDbDir.
   */
  public static void saveDbCheckSum(Path pDbDir, List<Path> pBlobDirs) {
    long vT = CHRONO_saveDbCheckSum.begin();
    Path vTsInDb = null;
    List<Path> vTsInBlobs = null;
    try {
      TreeMap<String, String> vCheckDatas = new TreeMap<String, String>();
      buildDbCheckSum(pDbDir.toFile(), vCheckDatas);

      // Files.newOutputStream without options creates the file or truncates an existing one, so a
      // previous checksum is replaced.
      vTsInDb = pDbDir.resolve(sPathCheckSumDb);
      OutputStream vOut = Files.newOutputStream(vTsInDb);
      try {
        Writer vWriter = new OutputStreamWriter(new BufferedOutputStream(vOut), "UTF-8");
        for (Map.Entry<String, String> vEntry : vCheckDatas.entrySet()) {
          vWriter.write(vEntry.getKey());
          vWriter.write('=');
          vWriter.write(vEntry.getValue());
          vWriter.write('\n');
        }
        // Closing the writer flushes the buffered bytes; the finally only makes sure the raw
        // stream is closed when writing fails.
        vWriter.close();
      } finally {
        vOut.close();
      }

      if (pBlobDirs != null) {
        vTsInBlobs = new ArrayList<>();
        for (Path vFolderBlob : pBlobDirs) {
          Path vTs = vFolderBlob.resolve(sPathCheckSumDb);
          Files.copy(vTsInDb, vTs, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Store Db checkSum failed");
      if (vTsInDb != null) {
        try {
          Files.deleteIfExists(vTsInDb);
        } catch (IOException e1) {
          LogMgr.publishException(e1);
        }
      }
      if (vTsInBlobs != null) {
        for (Path vPath : vTsInBlobs) {
          try {
            Files.deleteIfExists(vPath);
          } catch (IOException e1) {
            LogMgr.publishException(e1);
          }
        }
      }
    }
    CHRONO_saveDbCheckSum.end(vT);
  }

  /**
   * Removes the checksum file from the db directory and from each given blob directory, ignoring
   * missing files; any I/O failure is rethrown through TunneledException.wrap, unlike
   * saveDbCheckSum, which only logs.
   */
  public static void deleteDbCheckSum(Path pDbDir, List<Path> pBlobDirs) {
    try {
      Files.deleteIfExists(pDbDir.resolve(sPathCheckSumDb));
      if (pBlobDirs != null) {
        for (Path vFolderBlob : pBlobDirs) {
          Files.deleteIfExists(vFolderBlob.resolve(sPathCheckSumDb));
        }
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Check the checksums for files in db and blobs against the current files.
   * 
   * @param pDbDir The directory containing the db files.
   * @param pBlobDirs The directories of the blobsStores (if any)
   * @param pLogErrors If result is {@link Boolean#FALSE}, this appendable contains the motive of failure.
   * @return <code>true</code> if the check is ok; <code>null</code> if there isn't a db check sum or the check failed with an error; <code>false</code> otherwise.
   */
  public static Boolean checkDbCheckSum(Path pDbDir, List<Path> pBlobDirs, Appendable pLogErrors) {
    long vT = CHRONO_checkDbCheckSum.begin();
    try {
      Path vTsInDb = pDbDir.resolve(sPathCheckSumDb);
      if (Files.notExists(vTsInDb))
        return null;
      
      // Lire le contenu de la db
      byte[] vDatas = Files.readAllBytes(vTsInDb);
      
      // Comparer ce contenu avec celui des blobStore
      List<Path> vTsInBlobs = null;
      // Each blob directory must hold a copy byte-identical to the db one; the first missing or
      // different copy returns FALSE at once, before any file is checksummed.
      if (pBlobDirs != null) {
        vTsInBlobs = new ArrayList<>();
        for (Path vBlobFolder : pBlobDirs) {
          Path vTsInBlobFolder = vBlobFolder.resolve(sPathCheckSumDb);
          vTsInBlobs.add(vTsInBlobFolder);
          if (Files.notExists(vTsInBlobFolder)) {
            pLogErrors.append("CheckSumDb file not found in blobs : " + vTsInBlobs + '\n');
            return Boolean.FALSE;
          }
          byte[] vDatasInBlobFolder = Files.readAllBytes(vTsInBlobFolder);
          if (!Arrays.equals(vDatas, vDatasInBlobFolder)) {
            pLogErrors.append("CheckDumDb are not the same in db (" + vTsInDb + ") and in blobs (" + vTsInBlobs + ")\n");
            return Boolean.FALSE;
          }
        }
      }
      
      // Comparer le contenu de la db avec les fichiers existants réellement.
      Boolean vResult = Boolean.TRUE;
      // Each stored key is removed from the freshly built map, so what remains afterwards are
      // entries present now but absent from the record. Keys starting with '_' (the two
      // timestamps) are removed without being compared. A line without '=' makes substring throw,
      // which ends in the catch and returns null.
      Map<String, String> vCurrentDatas = new HashMap<String,String>();
      buildDbCheckSum(pDbDir.toFile(), vCurrentDatas);
      BufferedReader vReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(vDatas)));
      String vLine = vReader.readLine();
      while(vLine != null) {
        int vSep = vLine.indexOf('=');
        String vK = vLine.substring(0,vSep);
        String vV = vCurrentDatas.remove(vK);
        if (!vK.startsWith("_")) {
          if (vV == null) {
            pLogErrors.append(("File not found in current Db : " + vK + '\n'));
            vResult = Boolean.FALSE;
          } else if (!vV.regionMatches(false, 0, vLine, vSep +1, vV.length())) {
            pLogErrors.append(("Checksum is different for file : " + vK + " current=" + vV + '\n'));
            vResult = Boolean.FALSE;
          }
        }
        vLine = vReader.readLine();
      }
      // Checking goes on after a mismatch so pLogErrors lists every difference. Anything left here
      // is a db file present now but not recorded, because the timestamps were already removed by
      // their own stored lines.
      if (vCurrentDatas.size() >  0) {
        pLogErrors.append(("New file(s) found in current db : " + vCurrentDatas.keySet() + '\n'));
        vResult = Boolean.FALSE;
      }
      
      // Si le contrôle est ok, vider tous les fichiers de checksum
      if(vResult) {
        // On success every copy is truncated to zero bytes rather than deleted, so a later call
        // finds the file, reads no lines and reports every fresh entry, timestamps included, as
        // new, returning FALSE until saveDbCheckSum runs again.
        Files.newOutputStream(vTsInDb).close();
        if (vTsInBlobs != null) {          
          for (Path vPath : vTsInBlobs) {
            Files.newOutputStream(vPath).close();
          }
        }
      }
      return vResult;
    } catch (Exception e) {
      // Any I/O or parsing failure is logged and falls through to return null; the finally ends
      // the timing on every exit, the early returns included.
      LogMgr.publishException(e, "Db checkSum failed");
    } finally {
      CHRONO_checkDbCheckSum.end(vT);
    }
    return null;
  }

  /**
   * Fills pOutput with two timestamp entries, a formatted local time with zone offset and the raw
   * epoch milliseconds, plus one entry per db file in pDbDir (temp .otx files excluded) whose
   * value is its CRC32 in lowercase hex without leading zeros; a CRC of 255 is stored as "ff". The
   * two timestamps come from separate System.currentTimeMillis calls.
   */
  protected static void buildDbCheckSum(File pDbDir, Map<String, String> pOutput) throws IOException {
    // infos fonctionnelles
    Date vDate = new Date(System.currentTimeMillis());
    long vTime = vDate.getTime();
    pOutput.put("_timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date(System.currentTimeMillis())));
    pOutput.put("_timestampSystem", Long.toString(vTime));
    // CheckSums files
    File[] vFiles = pDbDir.listFiles();
    // One CRC32 instance and one pooled 64 KiB buffer serve all files; reset is required before
    // each file, or the previous file's bytes would feed into the next value.
    Checksum vCheckSum = new CRC32();
    byte[] vBytes = PoolBuffers.popBytes64k();
    for (File vFile : vFiles) {
      if (isDbFile(vFile.getName(), false)) {
        vCheckSum.reset();
        InputStream vIn = new FileInputStream(vFile);
        try {
          // read returns -1 only at end of stream, which ends the loop; a count of 0 adds nothing
          // to the checksum.
          int vCount = vIn.read(vBytes);
          while (vCount >= 0) {
            vCheckSum.update(vBytes, 0, vCount);
            vCount = vIn.read(vBytes);
          }
        } finally {
          vIn.close();
        }
        pOutput.put(vFile.getName(), Long.toString(vCheckSum.getValue(), 16));
      }
    }
  }

  /**
   * File.renameTo signals failure only by returning false, so the rename is retried up to 50
   * times, calling OMemoryWatchDog.freeMemoryForResourceCleanup(100) between attempts; false means
   * every attempt failed.
   */
  protected static boolean moveFile(File pFrom, File pTo) {
    for (int i = 0; i < 50; i++) {
      if (pFrom.renameTo(pTo))
        return true;
      OMemoryWatchDog.freeMemoryForResourceCleanup(100);
    }
    return false;
  }

}
