/*
 * Loads the export service through the shared workspace-service loader and creates an SvcExport.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.SvcWspLoaderBase;

public class SvcExportLoader extends SvcWspLoaderBase {

  @Override
  protected SvcWspBase xNewService() {
    return new SvcExport();
  }

}
