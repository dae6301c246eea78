/*
 * Workspace generation service that creates SvcWspGenDialog instances and reports a
 * shared-generation flag that starts false. While services are linked it prepares a SendRequest
 * from the universe's "remoteContent" service, if one exists.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Collections;

public class SvcWspGen extends SvcWspBase{

	protected boolean fSharedGen = false;
	protected SendRequest fSendContent;
	
	public SvcWspGen(){}
	
	public boolean isSharedGen(){
		return fSharedGen;
	}
	
	public SendRequest getSendContent(){
		return fSendContent;
	}

	@Override
	public ISvcDialog newDialog() {
		return new SvcWspGenDialog(this);
	}	
	
	@Override
	public void initAndLinkSvcs() {
		super.initAndLinkSvcs();
		// Without this service fSendContent stays null.
		final IService vSvc = getUniverse().getService("remoteContent");
		if (vSvc != null){
			fSendContent = new SendRequest();
			// The remote content service is attached only when it implements ISvcRemoteContent.
			if (vSvc instanceof ISvcRemoteContent) fSendContent.setSvcRemoteContent((ISvcRemoteContent) vSvc);
			final IUrlSecurityCtrl vUrlCtrl = vSvc.getAdapted(IUrlSecurityCtrl.class);
			// A URL security control, if the service adapts to one, becomes the request's only
			// check.
			if (vUrlCtrl != null) fSendContent.setUrlSecurityCtrls(Collections.singletonList(vUrlCtrl));
		}
	}

}
