package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du dialogue : "params" en JSON (référence de record "#c:p" ou identifiant, liste de
 * références, ou {"cluster":"...","offset":"0","limit":"10"}, options des vérifications), sinon le
 * paramètre principal comme référence.
 */
public class SvcAdminOdbReader extends ReaderParamsBase {

  public static final SvcAdminOdbReader SINGLETON = new SvcAdminOdbReader();

  public static final String PARAM_params = "params";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog) pDialog;
    String vParams = pRequest.getParameter(PARAM_params);
    // The JSON "params" parameter wins. Without it, the main param string becomes the props, which
    // the dialog reads as a single record reference.
    vDialog.setParamProps(vParams != null ? new JsonParser().parseValue(vParams) : vDialog.getParam());
  }

}
