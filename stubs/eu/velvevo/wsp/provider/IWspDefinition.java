package eu.velvevo.wsp.provider;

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

}
