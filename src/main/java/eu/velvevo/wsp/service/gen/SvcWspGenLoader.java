/*
 * Supplies the loader's service: each xNewService call returns a fresh SvcWspGen.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.SvcWspLoaderBase;

public class SvcWspGenLoader extends SvcWspLoaderBase {

  @Override
  protected SvcWspBase xNewService() {
    return new SvcWspGen();
  }

}
