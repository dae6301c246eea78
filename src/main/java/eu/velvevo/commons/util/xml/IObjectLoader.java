package eu.velvevo.commons.util.xml;

/**
 * Un handler SAX qui construit un objet à partir du fragment lu.
 */
public interface IObjectLoader<O> extends IFragmentSaxHandler {

  /**
   * BeanLoader reads this right after initSaxHandlerForElement, before any child is parsed.
   */
  O getLoadedObject();

}
