/*
 * Supplies the history service to the loader base: each xNewService call returns a fresh
 * SvcHistory.
 */
package eu.velvevo.wsp.service.history;

import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.SvcWspLoaderBase;

public class SvcHistoryLoader extends SvcWspLoaderBase {

  @Override
  protected SvcWspBase xNewService() {
    return new SvcHistory();
  }

}
