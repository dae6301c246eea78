/*
 * Copies the refUri, codeGen, props and extrasInfos request parameters into the dialog, which must
 * be a SvcWspGenDialog or the cast fails. An absent props or extrasInfos parameter leaves its
 * setter uncalled.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit refUri, codeGen, props (objet JSON) et extrasInfos (JSON, gardé tel quel).
 */
public class SvcWspGenReader extends ReaderParamsBase {

  public static final SvcWspGenReader SINGLETON = new SvcWspGenReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspGenDialog vDialog = (SvcWspGenDialog) pDialog;
    vDialog.setParamRefUri(pRequest.getParameter("refUri"));
    vDialog.setParamCodeGen(pRequest.getParameter("codeGen"));
    String vProps = pRequest.getParameter("props");
    if(vProps != null)
      vDialog.setParamProps((Map<String, Object>) new JsonParser().parseValue(vProps));
    String vExtras = pRequest.getParameter("extrasInfos");
    if(vExtras != null) {
      // The parsed result is thrown away: the dialog receives the original text, so extrasInfos is
      // passed on unchanged after this parse.
      new JsonParser().parseValue(vExtras);
      vDialog.setParamExtrasInfos(vExtras);
    }
  }

}
