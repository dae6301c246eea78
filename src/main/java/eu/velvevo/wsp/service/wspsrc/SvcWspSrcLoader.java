/*
 * Supplies the sources service to the loader base: each xNewService call returns a fresh
 * SvcWspSrc.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.SvcWspLoaderBase;

public class SvcWspSrcLoader extends SvcWspLoaderBase {

  @Override
  protected SvcWspBase xNewService() {
    return new SvcWspSrc();
  }

}
