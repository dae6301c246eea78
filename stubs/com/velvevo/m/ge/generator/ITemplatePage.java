package com.velvevo.m.ge.generator;

import com.velvevo.m.ge.agent.IAgtDialogPage;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Stand-in for the generation engine: what produces a kind of page, declared by a page agent.
 */
public interface ITemplatePage {

  /**
   * @param pAttributes the attributes of the declaration.
   * @return the handler of the children of the declaration, or null.
   */
  ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception;

  /** @return the extension added to the url of the page, or null. */
  String getExtFileName(IAgtDialogPage pDialog);

  void producePage(IAgtDialogPage pDialogPage) throws Exception;

}
