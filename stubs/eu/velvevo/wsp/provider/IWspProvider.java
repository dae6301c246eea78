package eu.velvevo.wsp.provider;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.repos.IRepository;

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

  /**
   * For a provider whose workspaces the repository does not load itself.
   * 
   * @param pLoad true to load the workspace if it is not loaded yet.
   * @return the workspace, or null if unknown (or not loaded while pLoad is false).
   */
  default IHWorkspace getWsp(IRepository pRepository, String pWspCode, boolean pLoad) throws Exception {
    return null;
  }

}
