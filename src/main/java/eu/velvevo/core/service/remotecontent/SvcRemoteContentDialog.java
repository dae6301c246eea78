/*
 * Runs one of three service actions, selected by cdAction and defaulting to MigrateUrls, on
 * parameters the reader set beforehand, and stores the results in fields for the sender. The
 * reader and sender singletons are the defaults when the exec frame declares none. A GetContent
 * page result takes precedence over any sender.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SvcRemoteContentDialog extends SvcDialogBase {

	public static final String CDACTION_MigrateUrls = "MigrateUrls";
	public static final String CDACTION_CheckReachableUrls = "CheckReachableUrls";
	public static final String CDACTION_GetContent = "GetContent";

	protected Map<String, Object> fParamRequest;
	protected List<String> fParamUrls;
	protected List<String> fMigratedUrls;
	/**
	 * One entry per input URL, in the same order as fParamUrls.
	 */
	protected Boolean[] fReachableUrls;
	/**
	 * When set, getDialogResult returns this in place of any sender.
	 */
	protected Object fPageResult;

	public SvcRemoteContentDialog(SvcRemoteContent pService) {
		super(pService);
	}

	public List<String> getParamUrls() {
		return fParamUrls;
	}

	public void setParamUrls(List<String> pUrls) {
		fParamUrls = pUrls;
	}

	public Map<String, Object> getParamRequest() {
		return fParamRequest;
	}

	public void setParamRequest(Map<String, Object> pParamRequest) {
		fParamRequest = pParamRequest;
	}

	@Override
	public SvcRemoteContent getService() {
		return (SvcRemoteContent)fService;
	}

	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcRemoteContentReader.SINGLETON;
	}

	@Override
	public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		if(fPageResult != null){
			return fPageResult;
		}
		return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcRemoteContentSender.SINGLETON;
	}

	@Override
	protected String getDefaultCdAction() {
		return CDACTION_MigrateUrls;
	}

	@Override
	protected IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		if(CDACTION_MigrateUrls.equals(vCdAction)){
			// Requires fParamUrls to have been set. The output list matches the input index by
			// index.
			fMigratedUrls = new ArrayList<String>(fParamUrls.size());
			for(int i = 0; i < fParamUrls.size(); i++){
				fMigratedUrls.add(getService().migrateUrl(fParamUrls.get(i)));
			}
		}else if(CDACTION_CheckReachableUrls.equals(vCdAction)){
			fReachableUrls = new Boolean[fParamUrls.size()];
			for(int i = 0; i < fParamUrls.size(); i++){
				// Checked with a null method, and only Boolean.TRUE counts, so a FALSE or null
				// answer becomes false.
				fReachableUrls[i] = getService().isRequestable(fParamUrls.get(i), null) == Boolean.TRUE;
			}
		}else if(CDACTION_GetContent.equals(vCdAction)){
			SendRequest vReq = new SendRequest(getService());
			fPageResult = vReq.sendRequest(fParamRequest, this);
		}else{
			// Any other action is left to the base dialog.
			vResult = super.xExecuteDialog();
		}
		return vResult;
	}

	public List<String> getMigratedUrls() {
		return fMigratedUrls;
	}

	public Boolean[] getReachableUrls() {
		return fReachableUrls;
	}

}
