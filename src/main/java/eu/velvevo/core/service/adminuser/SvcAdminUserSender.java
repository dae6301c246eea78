/*
 * Renders the outcome of an admin-user dialog as an HTTP response, with the output chosen by the
 * dialog's action code. A dialog error is always answered with a 500 before any action is looked
 * at. Otherwise each branch sets a content type, opens a UTF-8 writer and serializes users through
 * UserUtils.fillUserProps. The fields to write come from a data collector that the service builds
 * from the "fields" request parameter. Exceptions raised while writing set status 500 and are
 * logged instead of rethrown, and the writer is closed in a finally block on every path.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminUserSender extends SenderHttpResponseBase{

  /**
   * Shared instance: the class declares no instance fields, so one object can serve every request.
   */
  public final static SvcAdminUserSender SINGLETON = new SvcAdminUserSender();

  @Override
  public void xSendDialogResult (IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {

    // The cast assumes the dialog was produced by the admin-user service; any other dialog type
    // throws ClassCastException here.
    SvcAdminUserDialog vDialog = (SvcAdminUserDialog)pDialog;
    if(vDialog.getError() != null){
      sendError500(vDialog.getError(), pResp);
    }else{
      String vCdAction = pDialog.getCdAction();
      if("CurrentUser".equals(vCdAction)){
        pResp.setContentType("application/json; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try{
          // CurrentUser writes the user's properties as the top-level JSON value, whereas Display
          // and the update actions nest them under a "user" key.
          UserUtils.fillUserProps(vDialog.getCurrentUser(), new JsonSerializer(vWriter), vDialog.getService().buildDatasCollectorCurrentUser(pReq.getParameter("fields")));
        }catch(Exception e){
          pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          LogMgr.publishException(e);
        }finally{
          vWriter.close();
        }
      }else if("Display".equals(vCdAction)){
        pResp.setContentType("application/json; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try{
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.startObject();
          IUser vUser = vDialog.getCurrentUser();
          // With no current user the body is just an empty object {}.
          if(vUser != null){
            vJsonWriter.key("user");
            UserUtils.fillUserProps(vUser, vJsonWriter, vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields")));
          }
          vJsonWriter.endObject();
        }catch(Exception e){
          pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          LogMgr.publishException(e);
        }finally{
          vWriter.close();
        }
      }else if("DisplaySet".equals(vCdAction)){
        pResp.setContentType("application/json; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try{
          // One collector is built for the whole set and reset before each user, so each entry is
          // filled from a cleared collector rather than one still holding the previous user's
          // data.
          IDatasCollector vCollector = vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields"));
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.startObject();
          // Each map key becomes a JSON key and a null user becomes a JSON null, e.g.
          // {"u1":{...},"u2":null}.
          for(Map.Entry<String, IUser> vEntry : vDialog.getUsers().entrySet()){
            vJsonWriter.key(vEntry.getKey());
            if(vEntry.getValue() != null){
              vCollector.resetDatas();
              UserUtils.fillUserProps(vEntry.getValue(), vJsonWriter, vCollector);
            }else{
              vJsonWriter.valNull();
            }
          }
          vJsonWriter.endObject();
        }catch(Exception e){
          pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          LogMgr.publishException(e);
        }finally{
          vWriter.close();
        }
      }else if("List".equals(vCdAction) || "Drop".equals(vCdAction)){
        // format=xon selects XonSerializer with a text/xml content type; both serializers receive
        // the same calls, so the document structure is the same in either format.
        boolean vXon = "xon".equals(pReq.getParameter("format"));
        pResp.setContentType(vXon ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try{
          String vOptionsStr = pReq.getParameter("options");
          // Options arrive as a CDM object parsed into a map; known entries are removed from it as
          // they are consumed.
          Map<String, Object> vOptions = vOptionsStr != null ? (Map)CdmObjectBuilder.parseCdm(vOptionsStr) : null;
          IJsonSerializer vJsonWriter = vXon ? new XonSerializer(vWriter) : new JsonSerializer(vWriter);
          vJsonWriter.startObject();
          Iterator<IUser> vList = null;
          IUsersBrowser vUsersBrowser = vDialog.getService().getUserMgr().getAdapted(IUsersBrowser.class);
          // If the user manager cannot be adapted to IUsersBrowser, vList stays null and the
          // response is {} with no userList key.
          if(vUsersBrowser != null){
            if(vOptions != null){
              String vFirstChars = (String)vOptions.remove("firstChars");
              String vFilterType = (String)vOptions.remove("filterType");
              String[] vFilterGroupsMembers = ObjectConverter.getStringList(vOptions.remove("filterGroupsMembers"));
              // firstChars takes precedence and runs a prefix search, optionally narrowed by type
              // and groups; without it, type or group filters run alone; with none of them, every
              // user is listed. An unknown filterType makes valueOf throw, which ends in the 500
              // handler.
              if(vFirstChars != null){
                IUser.EUserType vType = vFilterType != null ? IUser.EUserType.valueOf(vFilterType) : null;
                vList = vUsersBrowser.listUsersStartWith(vFirstChars, vType, vFilterGroupsMembers, true);
              }else{
                if(vFilterType != null || vFilterGroupsMembers != null){
                  IUser.EUserType vType = vFilterType != null ? IUser.EUserType.valueOf(vFilterType) : null;
                  vList = vUsersBrowser.listUsers(vType, vFilterGroupsMembers, true);
                }
              }
            }
            if(vList == null) vList = vUsersBrowser.listAllUsers();
          }
          if(vList != null){
            // Without options the limit is 0; any value of 0 or less takes the unbounded branch
            // below.
            int vMaxResults = vOptions != null ? ObjectConverter.getInt(vOptions.remove("maxResults")) : 0;
            IDatasCollector vCollector = vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields"));
            vJsonWriter.key("userList");
            if(vMaxResults > 0){
              vJsonWriter.startArray();
              int vCount = 0;
              while(vList.hasNext()){
                // With maxResults 2 and three users, two are written, the third makes hasNext
                // true, vCount becomes -1 and "more":true is added after the array; with exactly
                // two users the loop ends normally and no "more" key appears.
                if(vMaxResults == vCount){
                  vCount = -1;
                  break;
                }
                IUser vUser = vList.next();
                vCollector.resetDatas();
                UserUtils.fillUserProps(vUser, vJsonWriter, vCollector);
                vCount++;
              }
              vJsonWriter.endArray();
              if(vCount == -1){
                vJsonWriter.key("more").valBoolean(true);
              }
            }else{
              vJsonWriter.startArray();
              while(vList.hasNext()){
                vCollector.resetDatas();
                UserUtils.fillUserProps(vList.next(), vJsonWriter, vCollector);
              }
              vJsonWriter.endArray();
            }
          }
          vJsonWriter.endObject();
        }catch(Exception e){
          pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          LogMgr.publishException(e);
        }finally{
          vWriter.close();
        }
      }else if("UpdateCurrentUser".equals(vCdAction) || "Create".equals(vCdAction) || "Update".equals(vCdAction)){
        pResp.setContentType("application/json; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try{
          JsonSerializer vJson = new JsonSerializer(vWriter);
          vJson.startObject();
          // A null update exception means the update succeeded, so the refreshed current user is
          // returned; otherwise "error" is written, plus "msg" when the dialog carries one.
          IUsersUpdater.UserException vExc = vDialog.getUserUpdateException();
          if(vExc == null){
            vJson.key("user");
            UserUtils.fillUserProps(vDialog.getCurrentUser(), vJson, vDialog.getService().buildDatasCollectorCurrentUser(pReq.getParameter("fields")));
          }else{
            vJson.key("error");
            vExc.writeJson(vJson);
            if(vDialog.getUserUpdateMsg() != null){
              vJson.key("msg");
              vDialog.getUserUpdateMsg().writeJson(vJson);
            }
          }
          vJson.endObject();
        }catch(Exception e){
          pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          LogMgr.publishException(e);
        }finally{
          vWriter.close();
        }
      }else{
        // Any other action code is reported as a 500 whose message names the action.
        sendError500(new LogMsg("Dialog unknown : "+vCdAction), pResp);
      }
    }
  }

}
