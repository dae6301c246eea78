/*
 * Fills the dialog's parameters from servlet request parameters according to its cdAction, parsing
 * each value with CdmObjectBuilder.parseCdmOrJson. GetContent reads the "request" parameter as a
 * map, and MigrateUrls and CheckReachableUrls read "urls" as a list. Other actions leave the
 * dialog untouched. The casts are unchecked, so the parsed elements are not verified to be
 * strings.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcRemoteContentReader extends ReaderParamsBase {
	public static final SvcRemoteContentReader SINGLETON = new SvcRemoteContentReader();
	public static final String PARAM_urls = "urls";

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
		SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog)pDialog;
		if(vDialog.getCdAction().equals(SvcRemoteContentDialog.CDACTION_GetContent)){
			vDialog.setParamRequest((Map)CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("request")));
		}else if(vDialog.getCdAction().equals(SvcRemoteContentDialog.CDACTION_MigrateUrls) ||
				vDialog.getCdAction().equals(SvcRemoteContentDialog.CDACTION_CheckReachableUrls)
				){
			String vUrls = pRequest.getParameter(PARAM_urls);
			vDialog.setParamUrls((List<String>)CdmObjectBuilder.parseCdmOrJson(vUrls));
		}
	}

}
