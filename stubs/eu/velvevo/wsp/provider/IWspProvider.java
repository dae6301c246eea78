package eu.velvevo.wsp.provider;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.repos.IRepository;

/**
 * Stand-in for the workspace engine: the workspaces of one storage.
 */
public interface IWspProvider extends Iterable<IWspDefinition> {

  /**
   * @return the definition, or null if the provider has no such workspace.
   */
  IWspDefinition getWspDefinition(String pWspCode);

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
