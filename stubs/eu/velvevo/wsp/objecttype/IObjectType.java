package eu.velvevo.wsp.objecttype;

/**
 * Stand-in for the workspace engine's object (item) type.
 */
public interface IObjectType {

  interface IObjectTypeInternal extends IObjectType {
  }

}
