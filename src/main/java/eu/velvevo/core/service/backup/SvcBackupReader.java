/*
 * Fills a backup dialog from the HTTP request: options is parsed as a JSON object, and withCatchUp
 * is read as a boolean.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit les paramètres options (objet JSON) et withCatchUp.
 */
public class SvcBackupReader extends ReaderParamsBase {

  public static final SvcBackupReader SINGLETON = new SvcBackupReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcBackupDialog vDialog = (SvcBackupDialog) pDialog;
    String vOptions = pRequest.getParameter("options");
    // The parsed JSON is cast unchecked to a map; when the parameter is absent, the options stay
    // unset.
    if(vOptions != null)
      vDialog.setParamOptions((Map<String, Object>) new JsonParser().parseValue(vOptions));
    // parseBoolean gives false for an absent parameter or any text other than "true" in any case.
    vDialog.setParamWithCatchUp(Boolean.parseBoolean(pRequest.getParameter("withCatchUp")));
  }

}
