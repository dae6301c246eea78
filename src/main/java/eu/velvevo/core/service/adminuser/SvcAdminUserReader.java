/*
 * Fills a SvcAdminUserDialog from a servlet request: props is parsed as CDM into a map, and
 * accounts is split into a list of account names.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit props (les propriétés d'un user, map CDM) et accounts (comptes séparés par des virgules).
 */
public class SvcAdminUserReader extends ReaderParamsBase {

  public static final SvcAdminUserReader SINGLETON = new SvcAdminUserReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // The cast fails for any other dialog type, so this reader serves only SvcAdminUserDialog.
    SvcAdminUserDialog vDialog = (SvcAdminUserDialog) pDialog;
    String vProps = pRequest.getParameter("props");
    // Without props the dialog's map is left unchanged; a CDM value that is not a map fails the
    // cast with a ClassCastException.
    if(vProps != null)
      vDialog.setParamProps((Map<String, Object>) CdmObjectBuilder.parseCdm(vProps));
    vDialog.setParamAccounts(ObjectConverter.getStringList(pRequest.getParameter("accounts")));
  }

}
