/*
 * Writes the HTTP response for the backup-in-place dialog. For GetBackupStates it serializes the
 * service's previous and last sessions as a JSON object with start time, end time and final error
 * when present. For StartBackup it answers status 500 when the session just started is no longer
 * pending, that is when locking failed or was stopped. EndBackup gets no output from this class.
 */
package eu.velvevo.core.service.backupinplace;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cette classe est chargée de sérialiser au format JSON les informations de statut
 * 
 * @see SvcBackupInPlaceDialog
 *
 */
public class SvcBackupInPlaceSender extends SenderHttpResponseBase {

  /**
   * Returned by the dialog as its result when the exec frame declares no other sender.
   */
  public static final SvcBackupInPlaceSender SINGLETON = new SvcBackupInPlaceSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcBackupInPlaceDialog vDialog = (SvcBackupInPlaceDialog) pDialog;
    SvcBackupInPlace vSvc = vDialog.getService();
    if(vDialog.getCdAction().equals(SvcBackupInPlaceDialog.CDACTION_GetBackupStates)) {
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      vJsonWriter.startObject();

      // Omitted from the JSON until a second session has been started.
      BackupInPlaceSession vPreviousSession = vSvc.getPreviousBackup();
      if(vPreviousSession != null) {
        vJsonWriter.key("previous").startObject();
        vJsonWriter.key("started").valNumber(vPreviousSession.getStarted());
        // A session only becomes previous once it is no longer pending, so this end time is always
        // set.
        vJsonWriter.key("finished").valNumber(vPreviousSession.getEnded());
        if(vPreviousSession.getFinalError() != null) {
          vJsonWriter.key("error");
          vPreviousSession.getFinalError().writeJson(vJsonWriter);
        }
        vJsonWriter.endObject();
      }

      BackupInPlaceSession vLastSession = vSvc.getLastSession();
      if(vLastSession != null) {
        vJsonWriter.key("last").startObject();
        vJsonWriter.key("started").valNumber(vLastSession.getStarted());
        long vEnded = vLastSession.getEnded();
        // The end time is -1 while pending, so "finished" and "error" appear only for an ended
        // session.
        if(vEnded > 0L) {
          vJsonWriter.key("finished").valNumber(vLastSession.getEnded());
          if(vLastSession.getFinalError() != null) {
            vJsonWriter.key("error");
            vLastSession.getFinalError().writeJson(vJsonWriter);
          }
        }
        vJsonWriter.endObject();
      }
      vJsonWriter.endObject();
      vWriter.close();  

    } else if (vDialog.getCdAction().equals(SvcBackupInPlaceDialog.CDACTION_StartBackup)) {
      // A successful lock leaves the session pending, so only a failed or stopped start gets the
      // 500 status.
      if (!vSvc.getLastSession().isPending()) {
        sendSimpleStatus(500, pResp);
      }
    }
  }

  protected void writeError(HttpServletResponse pResp, IJsonSerializer pJson, int pCode, String pMsg) throws Exception {
    pResp.setStatus(pCode);
    pJson.startObject();
    pJson.key("status").valNumber(pCode);
    pJson.key("error").valString(pMsg);
    pJson.endObject();
  }
}
