package eu.velvevo.wsp.provider;

import com.velvevo.src.ISrcNode;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the workspace engine: the definition of a workspace of a provider.
 */
public interface IWspDefinition {

  String getWspCode();

  String getWspTitle();

  /**
   * @return true if sources can be referred to by id.
   */
  boolean isIdAware();

  /**
   * @return the root of the generations of the workspace.
   */
  ISrcNode getSrcRootGen();

  /**
   * Replaces the meta of the workspace.
   *
   * @param pWspDefProps the properties of its type (IRepository.parseWspType).
   */
  void writeWspMeta(InputStream pWspMeta, Map<String, Object> pWspDefProps) throws Exception;

  void deleteWsp(Map<String, Object> pOptions) throws Exception;

}
