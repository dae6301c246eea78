package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IPage;

import eu.velvevo.core.agt.IAgent;

/**
 * Stand-in for the generation engine: the dialog of a page agent in a generation.
 */
public interface IAgtDialogPage {

  IPage getPage();

  IAgent getAgent();

  Object getParam();

  /** @return the url of the page in the destination, or null. */
  String getPageUrl();

}
