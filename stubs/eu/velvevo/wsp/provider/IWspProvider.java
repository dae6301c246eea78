package eu.velvevo.wsp.provider;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the workspace engine: the workspaces of one storage.
 */
public interface IWspProvider extends Iterable<IWspDefinition> {

  /**
   * @return the definition, or null if the provider has no such workspace.
   */
  IWspDefinition getWspDefinition(String pWspCode);

  /**
   * @param pParams "code" (else made from "title"), "title".
   * @return the new workspace, with the meta pWspMeta.
   */
  IWspDefinition createWsp(Map<String, Object> pParams, InputStream pWspMeta, Object pOptions) throws Exception;

}
