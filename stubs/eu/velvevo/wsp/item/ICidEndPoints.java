package eu.velvevo.wsp.item;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.ConcurrentModificationException;

/**
 * Stand-in for the workspace engine: the end points (manifest url and properties in JSON) where a
 * source is published, with a counter of updates (mvcc) for optimistic concurrency.
 */
public interface ICidEndPoints {

  ISrcAspectDef<ICidEndPoints> TYPE = new SrcAspectDef<>(ICidEndPoints.class);

  int countCidEndPoints();

  String getCidManifestUrl(int pIdx);

  String getCidProperties(int pIdx);

  int getMvcc();

  /**
   * @param pIdx the count appends, else the end point at pIdx is replaced (removed if pManifestUrl
   *          is null).
   * @throws ConcurrentModificationException if pCurrentMvcc is outdated.
   */
  void updateCidEndPoint(int pIdx, int pCurrentMvcc, String pManifestUrl, String pProperties) throws ConcurrentModificationException;

}
