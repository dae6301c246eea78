/*
 * Stores blobs by content: a stream hashes everything written with a pooled message digester (by
 * default SHA-256), keeps small content in a pooled memory buffer and spills to a new file only
 * when the buffer fills. On close it looks the digest up, first in the pending transaction deltas
 * and then, under the database lock, in the stored index, so an existing blob path can be reused
 * instead of a new file. Reference counts per digest and path are applied straight to the stored
 * value tree outside a transaction, or collected as signed deltas that onTxCommit merges in. Files
 * written but never referenced are trashed after commit, rollback or close, and a check stage
 * compares a rebuilt in-memory index with the stored one.
 */
package eu.velvevo.orient.manager.blob.impl;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.serialization.OBase64Utils;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckManagerAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.utils.DbListenerAbstract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

// LATER n'utiliser une instance de hashMap que si le hash est suffisamment peuplé (pour éviter la surcharge mémoire)
// LATER compresser le fichier s'il fait plus d'un Ko?
public class BlobDbMgr extends DbListenerAbstract implements IBlobDbMgr, ICheckManagerAdapter {
  // Un pool de digester
  public static String sDigestAlgorithm = "SHA-256";
  /**
   * Upper bound on pooled digesters: freeMd drops any digester returned beyond this count, while
   * popMd creates a new one whenever the pool is empty, so the cap limits retained objects, not
   * concurrent users.
   */
  public static int sPoolMdMaxSize = 64;
  protected static ArrayList<MessageDigest> sPoolMd = new ArrayList<MessageDigest>(sPoolMdMaxSize);

  /**
   * Pops from the end of the list, which avoids shifting elements, and resets the digester because
   * it may still hold state from a previous user. A missing algorithm is rethrown unchecked as
   * ScException.
   */
  protected static MessageDigest popMd() {
    synchronized (sPoolMd) {
      if (!sPoolMd.isEmpty()) {
        MessageDigest vMd = sPoolMd.remove(sPoolMd.size() - 1);
        vMd.reset();
        return vMd;
      } else {
        try {
          return MessageDigest.getInstance(sDigestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
          throw new ScException(e);
        }
      }
    }
  }

  /**
   * The caller must stop using the digester after this call; reset is deferred to the next popMd.
   */
  protected static void freeMd(MessageDigest pMd) {
    synchronized (sPoolMd) {
      if (sPoolMd.size() < sPoolMdMaxSize)
        sPoolMd.add(pMd);
    }
  }

  /**
   * Borrows a digester only to read its output size (32 bytes for SHA-256) and returns it straight
   * away.
   */
  public static int getDigestLength() {
    MessageDigest vMd = popMd();
    int vResult = vMd.getDigestLength();
    freeMd(vMd);
    return vResult;
  }

  protected BlobStMgr fStManager;
  protected IDatabase fDatabase;
  /**
   * Null outside transactions; created lazily by incrementRef or decrementRef inside one. Each
   * digest maps to a chain of per-path entries whose counters are signed deltas, not totals.
   */
  protected Map<BlobIndexKey, BlobIndexValue> fTransactionEntries;

  /**
   * Paths of files written by close and not yet referenced; the first reference removes a path,
   * and garbageNewBlobs trashes whatever is left.
   */
  protected Set<String> fNewBlobs = new HashSet<String>();

  public BlobDbMgr(BlobStMgr pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    // Registration makes this instance receive the rollback, begin and close callbacks below.
    fDatabase.registerListener(this);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // The check adapter is this manager itself, while rebuild work is delegated to the storage
    // manager; any other interface yields null.
    if (pInterface == ICheckManagerAdapter.class) {
      return (T) this;
    } else if (pInterface == IRebuildManagerAdapter.class) {
      return (T) fStManager;
    }
    return null;
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }

  @Override
  public BlobStMgr getStorageManager() {
    return fStManager;
  }

  @Override
  public InputStream getInputStream(String pBlobPath) throws IOException {
    return fStManager.getInputStream(pBlobPath);
  }

  @Override
  public long getLength(String pBlobPath) {
    return fStManager.getLength(pBlobPath);
  }

  public File getFile(String pPath) {
    return fStManager.getFile(pPath);
  }

  @Override
  public IBlobBuilder newBlob() throws IOException {
    // Each builder is single use: get the stream, write, close it, then read the path and digest.
    return new BlobBuilder();
  }

  /**
   * fBlobPath is set by createFile when a file is made and replaced by the existing path when
   * dedupe finds a duplicate, so it is only final once the stream is closed.
   */
  public class BlobBuilder implements IBlobBuilder {
    protected BlobOutput fOutput;
    protected String fBlobPath;
    protected byte[] fBlobDigest;

    /**
     * Content stays in fBuf until it no longer fits; only then is a file created, so a small
     * duplicate blob never touches the disk.
     */
    public class BlobOutput extends OutputStream {
      protected MessageDigest fDigest;
      protected boolean fIsClosed = false;
      protected byte[] fBuf;
      protected int fLenBuf;
      protected File fFile;
      protected OutputStream fSubOut;

      /**
       * Both the digester and the buffer are borrowed here and handed back only by close.
       */
      public BlobOutput() {
        fDigest = popMd();
        fBuf = PoolBuffers.popBytes64k();
      }

      @Override
      public void write(byte[] pB) throws IOException {
        write(pB, 0, pB.length);
      }

      /**
       * With a buffer of length N, the buffer is spilled when fLenBuf reaches N-1, so single-byte
       * writes never keep more than N-1 bytes buffered.
       */
      @Override
      public void write(int pB) throws IOException {
        fDigest.update((byte) pB);
        if (fLenBuf + 1 < fBuf.length) {
          fBuf[fLenBuf++] = (byte) pB;
        } else {
          freeBuf();
          fBuf[fLenBuf++] = (byte) pB;
        }
      }

      /**
       * The digest always covers every byte, whichever path the data then takes. A chunk at least
       * as large as the buffer spills pending bytes and goes straight to the file; a smaller one
       * spills only if it does not fit, e.g. buffer 100, fLenBuf 90, pLen 20: 90 bytes are written
       * out and the 20 land at offset 0.
       */
      @Override
      public void write(byte[] pB, int pOff, int pLen) throws IOException {
        fDigest.update(pB, pOff, pLen);
        if (pLen >= fBuf.length) {
          freeBuf();
          fSubOut.write(pB, pOff, pLen);
        } else {
          if (pLen > fBuf.length - fLenBuf) {
            freeBuf();
          }
          System.arraycopy(pB, pOff, fBuf, fLenBuf, pLen);
          fLenBuf += pLen;
        }
      }

      /**
       * The first spill creates the file through createFile, which also sets fBlobPath; from then
       * on fSubOut is open until close or dedupe closes it, and a non-null fBlobPath tells dedupe
       * that content is on disk.
       */
      protected void freeBuf() throws IOException {
        if (fSubOut == null) {
          fFile = createFile();
          fSubOut = new FileOutputStream(fFile);
        }
        if (fLenBuf > 0) {
          fSubOut.write(fBuf, 0, fLenBuf);
        }
        fLenBuf = 0;
      }

      @Override
      public void flush() throws IOException {
        // Before any spill there is no file, and flushing does not force one to be created.
        if (fSubOut != null) {
          freeBuf();
          fSubOut.flush();
        }
      }

      @Override
      public void close() throws IOException {
        // Repeated closes are no-ops, so the digest, dedupe and pooled resources are handled
        // exactly once.
        if (fIsClosed)
          return;

        // The digester is returned before the lookups because only the finished digest is needed
        // from here on.
        fBlobDigest = fDigest.digest();
        freeMd(fDigest);
        fDigest = null;

        // Vérification avant de créer un nouveau blob si ce n'est pas un doublon
        final BlobIndexKey vKey = new BlobIndexKey(fBlobDigest);
        // Vérification déjà faite ici, plus rapide si ce n'est pas un doublon
        if (!dedupe(vKey, fTransactionEntries)) {
          // Vérification réelle dans la callback, exécutée dans le lock
          Boolean vFileCreated = (Boolean) fDatabase.callInLock(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
              // The stored tree is consulted only in this second pass, under the lock, after the
              // cheaper look at the pending transaction map found nothing.
              Map<BlobIndexKey, BlobIndexValue> vTree = fStManager.getValueTree().getPojo();
              if (!dedupe(vKey, vTree)) {
                // fIsClosed can already be true when full-content dedupe completed and closed the
                // file to compare it and found no match; the file is then complete and must not be
                // spilled again.
                if (!fIsClosed) {
                  // Pas de doublons, on crée un nouveau fichier
                  freeBuf();
                  fSubOut.close();
                  fSubOut = null;
                  fIsClosed = true;
                }
                // Recorded as new so that, if no reference is ever taken, garbageNewBlobs trashes
                // it.
                fNewBlobs.add(fBlobPath);
                return Boolean.TRUE;
              } else {
                fIsClosed = true;
                return Boolean.FALSE;
              }
            }
          }, false);
          // The callback result is unboxed here; the add event is dispatched only for a newly
          // created file.
          if (vFileCreated) // Appelé en dehors du lock
            fStManager.dispatchAddBlob(fFile);
        } else
          fIsClosed = true;
        // Reached on every close path, so the pooled buffer is always given back, and fBuf is
        // nulled so this stream cannot reuse it.
        PoolBuffers.freeBytes(fBuf);
        fBuf = null;
      }

      /**
       * Walks the chain of paths stored under one digest; a null map means no transaction deltas
       * exist yet. In digest-only mode the first entry is taken as the duplicate; otherwise each
       * entry is compared by content and a mismatch moves to the next. On a match fBlobPath
       * becomes the existing path, which getBlobPath then returns.
       */
      protected boolean dedupe(BlobIndexKey pKey, Map<BlobIndexKey, BlobIndexValue> pMap) throws IOException {
        if (pMap == null)
          return false;
        BlobIndexValue vEntryValue = pMap.get(pKey);
        while (vEntryValue != null) {
          if (fStManager.isCheckOnlyDigestOnDedupe()) {
            // Comparaison par simple digest
            if (fBlobPath != null) {
              // Le blob existe déjà sur disque -> on le supprime et on dira à l'AppliBlobMgr d'utiliser le path
              // déjà en base
              if (!fIsClosed) {
                // In this branch the file is closed without spilling the buffered tail, since its
                // content is replaced by the existing blob.
                fSubOut.close();
                fSubOut = null;
                fIsClosed = true;
              }
              fStManager.dedupeBlobs(fBlobPath, vEntryValue.getPath());
            } else {
              // Le blob n'existe pas encore -> n'écrit pas le fichier
              fStManager.dedupeBlobs(fBuf, fLenBuf, vEntryValue.getPath());
            }
            fBlobPath = vEntryValue.getPath();
            return true;
          } else {
            // Doublon si le digest et le contenu sont identiques
            if (fBlobPath != null) {
              // Le blob existe déjà sur disque -> on compare les 2 fichiers
              if (!fIsClosed) {
                // Content comparison needs the complete file, so the buffered tail is written out
                // before closing it.
                freeBuf();
                fSubOut.close();
                fSubOut = null;
                fIsClosed = true;
              }
              if (isBlobEquals(fBlobPath, vEntryValue.getPath())) {
                // On supprime fBlobPath et on dira à l'AppliBlobMgr d'utiliser le path déjà en base
                fStManager.dedupeBlobs(fBlobPath, vEntryValue.getPath());
                fBlobPath = vEntryValue.getPath();
                return true;
              }
            } else { // Le blob n'existe pas encore
              // Compare le buffer en cours au fichier de la base
              if (isBlobEquals(fBuf, fLenBuf, vEntryValue.getPath())) {
                // On n'écrit pas le fichier et on dira à l'AppliBlobMgr d'utiliser le path déjà en base
                fStManager.dedupeBlobs(fBuf, fLenBuf, vEntryValue.getPath());
                fBlobPath = vEntryValue.getPath();
                return true;
              }
            }
          }
          // Several paths can share one digest, so the next path in the chain is tried after a
          // content mismatch.
          vEntryValue = vEntryValue.fNext;
        }
        return false;
      }

      public boolean isClosed() {
        return fIsClosed;
      }
    }

    @Override
    public OutputStream getOutputStream() {
      // Created lazily and reused, so repeated calls return the same stream and the pooled
      // resources are borrowed once.
      if (fOutput == null) {
        fOutput = new BlobOutput();
      }
      return fOutput;
    }

    @Override
    public String getBlobPath() {
      // Throws until close has run, because dedupe may still swap the path.
      if (fOutput == null || !fOutput.isClosed()) { throw LogMgr.newException("Blob path can't be read before the stream filled and closed."); }
      return fBlobPath;
    }

    @Override
    public byte[] getBlobDigest() {
      if (fOutput == null || !fOutput.isClosed()) { throw LogMgr.newException("Blob path can't be read before the stream filled and closed."); }
      return fBlobDigest;
    }

    protected File createFile() {
      // Setting fBlobPath here is what marks the content as being on disk for dedupe.
      fBlobPath = fStManager.newPath();
      File vFile = fStManager.getFile(fBlobPath);
      boolean vRetry = false;
      while (true) {
        try {
          File vParent = vFile.getParentFile();
          if (!vParent.isDirectory())
            vParent.mkdirs();
          vFile.createNewFile();
          break;
        } catch (IOException e) {
          // Only an open-file limit error gets one retry, after a GC, a 500 ms pause and a
          // warning; a second failure or any other error is rethrown wrapped in TunneledException.
          if (!vRetry && e.getMessage().startsWith("Too many open files")) {
            // Un seul nouvel essai après un GC pour libérer les fichiers ouverts
            System.gc();
            try {
              Thread.sleep(500);
            } catch (Exception e2) {}
            LogMgr.publishException(e, "GC launched to cleanup opened files.", ILogMsg.LogType.Warning);
            vRetry = true;
          } else
            throw TunneledException.wrap(e);
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }
      return vFile;
    }
  }

  @Override
  public void incrementRef(String pPath, byte[] pDigest) {
    BlobIndexKey vKey = new BlobIndexKey(pDigest);
    if (fDatabase.isInTransaction()) {
      // Transaction -> on met en mémoire et c'est le onTxCommit qui flushera les données dans l'index
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<BlobIndexKey, BlobIndexValue>();
      }
      BlobIndexValue vRootValue = fTransactionEntries.get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        // The new entry is prepended to the chain already stored under this digest and becomes the
        // new root.
        fTransactionEntries.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
      } else {
        vPathValue.incrementRef();
      }
    } else {
      // Modifie directement l'index !
      ValueTree<BlobIndexKey, BlobIndexValue> vValueTree = fStManager.getValueTree();
      BlobIndexValue vRootValue = vValueTree.getPojo().get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        if (!fNewBlobs.remove(pPath)) {
          // Blob qui n'est pas nouveau : on le sort de la corbeille
          fStManager.untrashBlob(pPath);
        }
        vValueTree.getPojo().put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
      } else {
        vPathValue.incrementRef();
        // The root is put back even though the counter was changed in place, and then the record
        // is saved.
        vValueTree.getPojo().put(vKey, vRootValue);
      }
      vValueTree.getMainRecord().save();
    }
  }

  @Override
  public void decrementRef(String pPath, byte[] pDigest) {
    BlobIndexKey vKey = new BlobIndexKey(pDigest);
    if (fDatabase.isInTransaction()) {
      // Transaction -> on met en mémoire et c'est le onTxCommit qui flushera les données dans l'index
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<BlobIndexKey, BlobIndexValue>();
      }
      BlobIndexValue vRootValue = fTransactionEntries.get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        fTransactionEntries.put(vKey, new BlobIndexValue(pPath, -1, vRootValue));
      } else {
        vPathValue.decrementRef();
      }
    } else {
      // Modifie directement l'index !
      ValueTree<BlobIndexKey, BlobIndexValue> vValueTree = fStManager.getValueTree();
      BlobIndexValue vRootValue = vValueTree.getPojo().get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        // Rien à décompter, comme dans onTxCommit
        LogMgr.publishTrace("Decremented blob ref without commited entries ? path : %s", ILogMsg.LogType.Warning, pPath);
      } else {
        if (vPathValue.decrementRef() <= 0) {
          vRootValue = vRootValue.removePath(pPath);
          if (vRootValue == null)
            vValueTree.getPojo().remove(vKey);
          else
            vValueTree.getPojo().put(vKey, vRootValue);
          fStManager.trashBlob(vPathValue.getPath());
        } else {
          vValueTree.getPojo().put(vKey, vRootValue);
        }
      }
      vValueTree.getMainRecord().save();
    }
  }

  /**
   * Compares two stored blobs byte by byte; differing file sizes return false without opening
   * either file. Exceptions are rethrown wrapped in TunneledException.
   */
  protected boolean isBlobEquals(String pPath1, String pPath2) {
    try {
      File vF1 = fStManager.getFile(pPath1);
      File vF2 = fStManager.getFile(pPath2);
      long vLen = vF1.length();
      if (vLen != vF2.length())
        return false;
      byte[] vB1 = PoolBuffers.popBytes64k();
      byte[] vB2 = PoolBuffers.popBytes64k();
      InputStream vI1 = new FileInputStream(vF1);
      try {
        InputStream vI2 = new FileInputStream(vF2);
        try {
          int vRead1 = vI1.read(vB1);
          int vRead2 = vI2.read(vB2);
          while (true) {
            if (vRead1 == vRead2) {
              for (int i = 0; i < vRead1; i++) {
                if (vB1[i] != vB2[i])
                  return false;
              }
              // A read that returned the full length ends the loop without waiting for end of
              // stream, e.g. two 10-byte files are read once each and compared.
              if (vRead1 < 0 || vRead1 == vLen) { // on sait que les 2 fichiers font la même taille
                break;
              } else {
                vRead1 = vI1.read(vB1);
                vRead2 = vI2.read(vB2);
              }
            } else {
              if (vRead1 >= 0 && vRead1 != vLen)
                vRead1 = vI1.read(vB1, vRead1, vB1.length - vRead1);
              if (vRead2 >= 0 && vRead2 != vLen)
                vRead2 = vI2.read(vB2, vRead2, vB2.length - vRead2);
            }
            if (vRead1 < 0 && vRead2 < 0) {
              break;
            }
          }
        } finally {
          vI2.close();
        }
      } finally {
        vI1.close();
      }
      PoolBuffers.freeBytes(vB1);
      PoolBuffers.freeBytes(vB2);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return true;
  }

  /**
   * Same comparison with one side held in memory; the lengths are compared first, as in the file
   * variant.
   */
  protected boolean isBlobEquals(byte pContent[], int pContentLength, String pPath2) {
    try {
      File vF2 = fStManager.getFile(pPath2);
      long vLen = pContentLength;
      if (vLen != vF2.length())
        return false;
      byte[] vB2 = PoolBuffers.popBytes64k();
      InputStream vI2 = new FileInputStream(vF2);
      try {
        int vRead2 = vI2.read(vB2);
        while (true) {
          if (pContentLength == vRead2) {
            for (int i = 0; i < pContentLength; i++) {
              if (pContent[i] != vB2[i])
                return false;
            }
            // When the file was read in one chunk equal to the content length, the comparison is
            // complete.
            if (pContentLength == vLen) { // on sait que les 2 fichiers font la même taille
              break;
            } else {
              vRead2 = vI2.read(vB2);
            }
          } else if (vRead2 >= 0 && vRead2 != vLen)
            vRead2 = vI2.read(vB2, vRead2, vB2.length - vRead2);
          if (vRead2 < 0) {
            break;
          }
        }
      } finally {
        vI2.close();
      }
      PoolBuffers.freeBytes(vB2);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return true;
  }

  /**
   * Merges each digest's chain of deltas into the stored tree: a positive delta on an unknown path
   * claims or untrashes it and prepends an entry, a known path gets the delta added, and a
   * negative delta that brings a count to zero or below removes the path and trashes the file. A
   * zero delta changes nothing. All digests are saved with one save of the main record.
   */
  protected void onTxCommit() {
    if (fTransactionEntries != null) {
      ValueTree<BlobIndexKey, BlobIndexValue> vValueTree = fStManager.getValueTree();
      for (Map.Entry<BlobIndexKey, BlobIndexValue> vEntry : fTransactionEntries.entrySet()) {
        BlobIndexKey vKey = vEntry.getKey();
        BlobIndexValue vTransRootValue = vEntry.getValue();
        BlobIndexValue vCommitedRootValue = vValueTree.getPojo().get(vKey);
        BlobIndexValue vTransPathValue = vTransRootValue;
        while (vTransPathValue != null) {
          BlobIndexValue vCommitedPathValue = vCommitedRootValue != null ? vCommitedRootValue.searchPath(vTransPathValue.getPath()) : null;
          int vOffset = vTransPathValue.getRefCounter();
          if (vOffset > 0) {
            if (vCommitedPathValue == null) {
              if (!fNewBlobs.remove(vTransPathValue.getPath())) {
                // Blob qui n'est pas nouveau : on le sort de la corbeille
                fStManager.untrashBlob(vTransPathValue.getPath());
              }
              // The local root is updated so later paths of the same chain are searched against
              // it.
              vCommitedRootValue = new BlobIndexValue(vTransPathValue.getPath(), vOffset, vCommitedRootValue);
            } else {
              vCommitedPathValue.addToRefCounter(vOffset);
            }
          } else if (vOffset < 0) {
            if (vCommitedPathValue == null) {
              // normalement, cette ligne n'est pas possible
              LogMgr.publishTrace("Decremented blob ref without commited entries ? path : %s", ILogMsg.LogType.Warning, vTransPathValue.getPath());
            } else {
              if (vCommitedPathValue.addToRefCounter(vOffset) <= 0) {
                vCommitedRootValue = vCommitedRootValue.removePath(vCommitedPathValue.getPath());
                fStManager.trashBlob(vCommitedPathValue.getPath());
              }
            }
          }
          vTransPathValue = vTransPathValue.getNext();
        }
        // An emptied chain removes the digest key instead of storing null.
        if (vCommitedRootValue != null)
          vValueTree.getPojo().put(vKey, vCommitedRootValue);
        else
          vValueTree.getPojo().remove(vKey);
      }
      vValueTree.getMainRecord().save();

      fTransactionEntries.clear();
    }
    // Runs even when no deltas were recorded, so the next transaction starts with a fresh map and
    // unreferenced new files are trashed.
    fTransactionEntries = null;
    garbageNewBlobs();
  }

  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    fTransactionEntries = null;
    garbageNewBlobs();
  }

  @Override
  public void onBeforeTxBegin(ODatabase pDatabase) {}

  @Override
  public void onClose(ODatabase pDatabase) {
    garbageNewBlobs();
  }

  /**
   * Each path still in the set never received a reference, so its file is trashed; the set is then
   * emptied.
   */
  protected void garbageNewBlobs() {
    if (fNewBlobs.size() == 0)
      return;
    for (String vPath : fNewBlobs) {
      fStManager.trashBlob(vPath);
    }
    fNewBlobs.clear();
  }

  /**
   * LATER à améliorer. Idée faire l'implementation en utilisant le générateur de requete pour profiter des requetes par lot. Sinon créer 2 index,
   * un en mode debug qui contiennent tous les digest et pathes utilisés pendant un check, et lors du check, synchroniser ces deux index (lorsqu'on
   * a une differrence la compléter à partir de l'autre). Pb : seuls les referents sur les digest sont comparés, pas le details de la clé
   * d'utilisation (pathe + bd)
   */
  @Override
  public void checkManager(CheckDb pCheckProcess, IDbManager pManager) {
    // Two stages: preCheckManagers installs an empty TreeMap keyed by this manager, which
    // checkIncrementRef fills; any other stage merge-walks that map against the stored tree. The
    // walk relies on both maps iterating in ascending key order.
    if (pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.preCheckManagers) {
      // Collecte les digests d'indexs en mémoire
      pCheckProcess.getCurrentDatas().put(this, new TreeMap<BlobIndexKey, BlobIndexValue>());
    } else {
      Appendable vReport = pCheckProcess.getReport();
      TreeMap<BlobIndexKey, BlobIndexValue> vTreeInMem = (TreeMap<BlobIndexKey, BlobIndexValue>) pCheckProcess.getCurrentDatas().get(this);
      Map<BlobIndexKey, BlobIndexValue> vTree = fStManager.getValueTree().getPojo();
      Iterator<Map.Entry<BlobIndexKey, BlobIndexValue>> vItInMem = vTreeInMem.entrySet().iterator();
      Iterator<Map.Entry<BlobIndexKey, BlobIndexValue>> vIt = vTree.entrySet().iterator();
      Map.Entry<BlobIndexKey, BlobIndexValue> vEntryInMem = null, vEntry = null;

      // vEntryInMem and vEntry hold the current unconsumed entry of each side; null means advance
      // that iterator.
      while (vEntryInMem != null || vItInMem.hasNext()) {
        if (vEntryInMem == null) {
          vEntryInMem = vItInMem.next();
        }
        // The stored side is exhausted, so each remaining in-memory path is reported missing and
        // its file is checked.
        if (vEntry == null && !vIt.hasNext()) {
          // Références des digests manquants (non commités) dans l'index
          for (BlobIndexValue vVal = vEntryInMem.getValue(); vVal != null; vVal = vVal.fNext) {
            try {
              vReport.append("BlobRef missing in current index : ").append(vVal.getPath()).append("\n");
              if (!getFile(vVal.getPath()).isFile())
                vReport.append("Blob missing : ").append(vVal.getPath()).append("\n");
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
          vEntryInMem = null;
        } else {
          if (vEntry == null) {
            vEntry = vIt.next();
          }
          // Equal keys compare contents, a smaller in-memory key is absent from the store, and a
          // larger one means the stored key went unused, so only the stored side advances.
          int vCompare = vEntryInMem.getKey().compareTo(vEntry.getKey());
          if (vCompare == 0) {
            // Le digests sont bien identiques -> compare le contenu
            BlobIndexValue vValInMem = vEntryInMem.getValue();
            BlobIndexValue vVal = vEntry.getValue();
            // With one path on each side, a path mismatch is reported with both digests in Base64;
            // otherwise counters and file presence are checked.
            if (vValInMem.countPaths() == 1 && vVal.countPaths() == 1) {
              if (!vValInMem.getPath().equals(vVal.getPath())) {
                try {
                  vReport.append("BlobRef digest and path are not in synch. In mem path : ").append(vValInMem.getPath());
                  vReport.append(" stored path : ").append(vVal.getPath());
                  vReport.append(" in mem digest : ").append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fDigest));
                  vReport.append(" stored digest : ").append(OBase64Utils.encodeBytes(vEntry.getKey().fDigest));
                  vReport.append("\n");
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              } else {
                if (vValInMem.getRefCounter() != vVal.getRefCounter()) {
                  try {
                    vReport.append("BlobRef counter stored : ").append(Integer.toString(vVal.getRefCounter()));
                    vReport.append(" inMem : ").append(Integer.toString(vValInMem.getRefCounter()));
                    vReport.append(" for path : ").append(vVal.getPath()).append("\n");
                  } catch (Exception e) {
                    LogMgr.publishException(e);
                  }
                }
                if (!getFile(vValInMem.getPath()).isFile()) {
                  try {
                    vReport.append("Blob missing : ").append(vVal.getPath()).append("\n");
                  } catch (Exception e) {
                    LogMgr.publishException(e);
                  }
                }
              }
            } else {
              // With several paths, every stored path after the head is compared by content with
              // the head. The lists count as equal when sizes match and each in-memory path
              // appears among the stored ones, e.g. stored [a, b] and in-memory [b, a].
              try {
                ArrayList<String> vPaths = new ArrayList<String>();
                vPaths.add(vVal.getPath());
                BlobIndexValue vValNext = vVal.getNext();
                while (vValNext != null) {
                  vPaths.add(vValNext.getPath());
                  if (!isBlobEquals(vVal.getPath(), vValNext.getPath())) {
                    vReport.append("BlobRef : multiple paths for the same digest, but different contents:");
                    vReport.append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fDigest));
                    vReport.append(" paths: ").append(vVal.getPath()).append(" - ").append(vValNext.getPath());
                    vReport.append("\n");
                  }
                  vValNext = vValNext.getNext();
                }
                boolean vListsEquals = (vValInMem.countPaths() == vVal.countPaths()) && vPaths.contains(vValInMem.getPath());
                vValNext = vValInMem.getNext();
                while (vListsEquals && vValNext != null) {
                  vListsEquals = vPaths.contains(vValNext.getPath());
                  vValNext = vValNext.getNext();
                }
                if (!vListsEquals) {
                  vReport.append("BlobRef paths are not in synch for the same digest: ");
                  vReport.append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fDigest));
                  vReport.append(" inMem:");
                  while (vValInMem != null) {
                    vReport.append(" ").append(vValInMem.getPath());
                    vValInMem = vValInMem.getNext();
                  }
                  vReport.append(" inIndex:");
                  while (vVal != null) {
                    vReport.append(" ").append(vVal.getPath());
                    vVal = vVal.getNext();
                  }
                  vReport.append("\n");
                }
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            // Both sides are consumed after a matched key.
            vEntry = null;
            vEntryInMem = null;
          } else if (vCompare < 0) {
            // Références des digests manquants (non commités) dans l'index
            for (BlobIndexValue vVal = vEntryInMem.getValue(); vVal != null; vVal = vVal.fNext) {
              try {
                vReport.append("BlobRef missing in current index : ").append(vVal.getPath()).append("\n");
                if (!getFile(vVal.getPath()).isFile())
                  vReport.append("Blob missing : ").append(vVal.getPath()).append("\n");
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            vEntryInMem = null;
          } else {
            // Références des digests qui ne sont plus utilisés
            for (BlobIndexValue vVal = vEntry.getValue(); vVal != null; vVal = vVal.fNext) {
              try {
                vReport.append("BlobRef in current index never used : ").append(vVal.getPath()).append("\n");
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            vEntry = null;
          }
        }
      }
      // Références des digests qui ne sont plus utilisés (au-delà du dernier digest en mémoire)
      while (vEntry != null || vIt.hasNext()) {
        if (vEntry == null) {
          vEntry = vIt.next();
        }
        for (BlobIndexValue vVal = vEntry.getValue(); vVal != null; vVal = vVal.fNext) {
          try {
            vReport.append("BlobRef in current index never used : ").append(vVal.getPath()).append("\n");
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
        vEntry = null;
      }
    }
  }

  /**
   * Counts one reference into the map installed at preCheckManagers, which must have run first; a
   * path new to a digest is prepended with count 1.
   */
  @SuppressWarnings("unchecked")
  public void checkIncrementRef(CheckDb pCheckProcess, String pPath, byte[] pDigest) {
    TreeMap<BlobIndexKey, BlobIndexValue> vTree = (TreeMap<BlobIndexKey, BlobIndexValue>) pCheckProcess.getCurrentDatas().get(this);

    BlobIndexKey vKey = new BlobIndexKey(pDigest);
    BlobIndexValue vRootValue = vTree.get(vKey);
    BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
    if (vPathValue == null) {
      vTree.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
    } else {
      vPathValue.incrementRef();
    }
  }
}
