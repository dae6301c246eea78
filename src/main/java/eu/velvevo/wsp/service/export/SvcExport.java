/*
 * Export service that creates SvcExportDialog instances and, while services are linked, prepares a
 * SendRequest bound to the universe's "remoteContent" service. The module code used to build a
 * scar is a shared static value.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Collections;

public class SvcExport extends SvcWspBase{

	static public String sCodeModuleExport = "export";
	protected IServiceData fCodeModuleExport = IServiceData.NULL;
	protected SendRequest fSendContent;

	public SvcExport(){}

	public SendRequest getSendContent(){
		return fSendContent;
	}

	@Override
	public ISvcDialog newDialog() {
		return new SvcExportDialog(this);
	}

	@Override
	public void initAndLinkSvcs() {
		super.initAndLinkSvcs();
		// Without a "remoteContent" service no SendRequest is made, and getSendContent returns
		// null.
		final IService vSvc = getUniverse().getService("remoteContent");
		if (vSvc != null){
			fSendContent = new SendRequest();
			// The request gets the remote content service only when it implements
			// ISvcRemoteContent.
			if (vSvc instanceof ISvcRemoteContent) fSendContent.setSvcRemoteContent((ISvcRemoteContent) vSvc);
			final IUrlSecurityCtrl vUrlCtrl = vSvc.getAdapted(IUrlSecurityCtrl.class);
			// The URL check list then holds exactly the one control adapted from the service.
			if (vUrlCtrl != null) fSendContent.setUrlSecurityCtrls(Collections.singletonList(vUrlCtrl));
		}
	}

	/**
	 * Retourne le nom du module utilisé pour créer le scar
	 */
	public String getCodeModuleExport(IDialog pDialog) throws Exception {
		// The dialog is ignored: every call returns the static, so reassigning it changes the
		// result for all instances.
		return sCodeModuleExport;
	}





}
