package eu.velvevo.wsp.provider;

/**
 * Stand-in for the workspace engine: the workspaces of one storage.
 */
public interface IWspProvider extends Iterable<IWspDefinition> {

  /**
   * @return the definition, or null if the provider has no such workspace.
   */
  IWspDefinition getWspDefinition(String pWspCode);

}
