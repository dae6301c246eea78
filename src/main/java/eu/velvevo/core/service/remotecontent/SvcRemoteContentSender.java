/*
 * Writes the MigrateUrls and CheckReachableUrls results as a UTF-8 JSON array and writes nothing
 * for other actions. Any failure sets status 500 and publishes the exception instead of
 * propagating it.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcRemoteContentSender extends SenderHttpResponseBase {
	public static final SvcRemoteContentSender SINGLETON = new SvcRemoteContentSender();

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog)pDialog;
		try{			
			String vCdAction = vDialog.getCdAction();
			if(vCdAction.equals(SvcRemoteContentDialog.CDACTION_MigrateUrls)){
				pResp.setContentType("application/json; charset=UTF-8");
				try(Writer vWriter = getWriterUTF8(pResp)){
					IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
					// The array order matches the submitted urls parameter.
					vJsonWriter.valArray(vDialog.getMigratedUrls());
				}
			}else if(vCdAction.equals(SvcRemoteContentDialog.CDACTION_CheckReachableUrls)){
				pResp.setContentType("application/json; charset=UTF-8");
				try(Writer vWriter = getWriterUTF8(pResp)){
					IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
					vJsonWriter.valArray(vDialog.getReachableUrls());
				}				
			}
		}catch(Exception e){
			pResp.setStatus(500);
			LogMgr.publishException(e);
		}
	}

}
