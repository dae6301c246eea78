package eu.velvevo.wsp.item;

/**
 * Stand-in for the workspace engine: kinds of workspace sources.
 */
public interface IWspSrc {

  enum WspNodeType {
    item, space
  }

}
