/*
 * Writes the dialog's outcome as one JSON object after adding any cookies the dialog asks for.
 * CheckFreeAccount answers with accountFree, and every other action answers with result; details
 * and error are added when present, and the error is also published to the log.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pose les cookies du dialogue et répond en JSON : {"accountFree":true} pour CheckFreeAccount,
 * sinon {"result":"...","details":{champ:cause...},"error":"..."}.
 */
public class SvcUserSelfMgrSender extends SenderHttpResponseBase {

  public static final SvcUserSelfMgrSender SINGLETON = new SvcUserSelfMgrSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcUserSelfMgrDialog vDialog = (SvcUserSelfMgrDialog) pDialog;
    // Cookies travel as headers, so they are added before the body writer is opened.
    if(vDialog.hasCookiesToSet()) {
      for(Cookie vCookie : vDialog.getCookiesToSet())
        pResp.addCookie(vCookie);
    }
    // Set before the writer is obtained so the UTF-8 charset applies to the body.
    pResp.setContentType("application/json; charset=UTF-8");
    try (Writer vWriter = getWriterUTF8(pResp)) {
      IJsonSerializer vJson = new JsonSerializer(vWriter).startObject();
      if(SvcUserSelfMgrDialog.CDACTION_CheckFreeAccount.equals(vDialog.getCdAction()))
        vJson.key("accountFree").valBoolean(vDialog.isAccountFree());
      else
        vJson.key("result").valString(vDialog.getMainResult());
      // details is written for any action, CheckFreeAccount included.
      if(vDialog.getSecondaryResults() != null)
        vJson.key("details").val(vDialog.getSecondaryResults());
      if(vDialog.getError() != null) {
        // The full error goes to the log, while the client receives only its text form.
        LogMgr.publishMessage(vDialog.getError());
        vJson.key("error").valString(vDialog.getError().readAsTextFormat(false));
      }
      vJson.endObject();
    }
  }

}
