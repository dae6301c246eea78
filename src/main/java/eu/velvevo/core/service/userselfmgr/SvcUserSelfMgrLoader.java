/*
 * Reads the XML description of a user self-management service and builds it. The root element's
 * code attribute names the service, which is reused from the universe or created and declared
 * there, and a userMgr element sets the code of the user-manager service. Each step container
 * element opens a section recorded in fCurrentSteps. Every element inside that section becomes a
 * step instance, set up from its attributes and appended to the matching list of the service. The
 * closing tag ends the section, and elements outside any section go to the base loader.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.userselfmgr.steps.CheckCurrentPasswordStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckPasswordFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckPermissionStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckTokenStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserPropStatusStep;
import eu.velvevo.core.service.userselfmgr.steps.CopyUserFieldsStep;
import eu.velvevo.core.service.userselfmgr.steps.CreateUserMainStep;
import eu.velvevo.core.service.userselfmgr.steps.GeneratePasswordStep;
import eu.velvevo.core.service.userselfmgr.steps.GenerateTokenStep;
import eu.velvevo.core.service.userselfmgr.steps.IfStep;
import eu.velvevo.core.service.userselfmgr.steps.LoginMainStep;
import eu.velvevo.core.service.userselfmgr.steps.LogoutMainStep;
import eu.velvevo.core.service.userselfmgr.steps.SendMailStep;
import eu.velvevo.core.service.userselfmgr.steps.SetUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.UpdateUserMainStep;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SvcUserSelfMgrLoader extends SvcLoaderBase {

  private static final String TAG_loginSteps = "loginSteps";
  private static final String TAG_logoutSteps = "logoutSteps";
  private static final String TAG_checkFieldsSteps = "checkFieldsSteps";
  private static final String TAG_updateUserSteps = "updateUserSteps";
  private static final String TAG_askForUpdateSteps = "askForUpdateSteps";
  private static final String TAG_createUserSteps = "createUserSteps";
  /**
   * Maps element names to step classes; getStepsMap returns this same map, so entries added
   * through it are used by later loads.
   */
  protected static Map<String, Class<? extends IUserSelfMgrStep>> sStepsMap = new HashMap<>();

  public static Map<String, Class<? extends IUserSelfMgrStep>> getStepsMap() {
    return sStepsMap;
  }

  /**
   * A type attribute, when present, gives a fully qualified class name and takes precedence over
   * the element name; otherwise the name must be in sStepsMap, or an ScException is thrown. The
   * class needs a no-argument constructor the loader can call.
   */
  public static IUserSelfMgrStep buildStep(String pLocalName, Attributes pAttributes) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    Class<IUserSelfMgrStep> vClass;
    String vType = pAttributes.getValue("type");
    if (vType != null) {
      vClass = (Class<IUserSelfMgrStep>) Class.forName(vType);
    } else {
      vClass = (Class<IUserSelfMgrStep>) sStepsMap.get(pLocalName);
      if (vClass == null) {
        throw new ScException("Step unknown : " + pLocalName);
      }
    }
    return vClass.newInstance();
  }

  /**
   * Name of the step container being read, or null outside any container.
   */
  protected String fCurrentSteps;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          // Reuses a service already declared under this code, so a later source can add to its
          // step lists; otherwise a new service is created and declared.
          fCurrentService = (SvcUserSelfMgr) fUniverse.getService(vCode);
          if (fCurrentService == null) {
            fCurrentService = new SvcUserSelfMgr();
            fCurrentService.declareInUniverse(fUniverse, vCode);
          }
        } catch (Exception e) {
          // The failure is logged and loading goes on.
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      } else {
        // A missing code is logged, not thrown.
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas d'attribut '" + "code" + "'.");
      }
    } else if (pLocalName == "userMgr") {
      ((SvcUserSelfMgr) fCurrentService).setUserMgrSvcCd(pAttributes.getValue("svcCd"));
    } else if (pLocalName == TAG_loginSteps || pLocalName == TAG_logoutSteps || pLocalName == TAG_checkFieldsSteps || pLocalName == TAG_createUserSteps
      || pLocalName == TAG_askForUpdateSteps || pLocalName == TAG_updateUserSteps) {
      // Remembers which list the following child elements belong to.
      fCurrentSteps = pLocalName;
    } else {
      if (fCurrentSteps != null) {
        IUserSelfMgrStep vStep = buildStep(pLocalName, pAttributes);
        // The step reads its own settings from the element's attributes, with access to the
        // service, this loader and the data resolver.
        vStep.initFromXml((SvcUserSelfMgr) fCurrentService, this, fDataResolver, pAttributes);
        if (fCurrentSteps == TAG_loginSteps) {
          ((SvcUserSelfMgr) fCurrentService).addLoginStep(vStep);
        } else if (fCurrentSteps == TAG_logoutSteps) {
          ((SvcUserSelfMgr) fCurrentService).addLogoutStep(vStep);
        } else if (fCurrentSteps == TAG_checkFieldsSteps) {
          ((SvcUserSelfMgr) fCurrentService).addCheckFieldsStep(vStep);
        } else if (fCurrentSteps == TAG_createUserSteps) {
          ((SvcUserSelfMgr) fCurrentService).addCreateUserStep(vStep);
        } else if (fCurrentSteps == TAG_askForUpdateSteps) {
          ((SvcUserSelfMgr) fCurrentService).addAskForUpdateStep(vStep);
        } else if (fCurrentSteps == TAG_updateUserSteps) {
          ((SvcUserSelfMgr) fCurrentService).addUpdateUserStep(vStep);
        }
      } else {
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }

    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_loginSteps || pLocalName == TAG_logoutSteps || pLocalName == TAG_checkFieldsSteps || pLocalName == TAG_createUserSteps || pLocalName == TAG_askForUpdateSteps
      || pLocalName == TAG_updateUserSteps) {
      // Closing a container ends its section, so later elements go back to the base loader.
      fCurrentSteps = null;
    }
  }

  static {
    // Built-in step names; a type attribute can still name any other step class.
    sStepsMap.put("checkToken", CheckTokenStep.class);
    sStepsMap.put("checkCurrentPassword", CheckCurrentPasswordStep.class);
    sStepsMap.put("checkPasswordField", CheckPasswordFieldStep.class);
    sStepsMap.put("checkPermission", CheckPermissionStep.class);
    sStepsMap.put("checkUserPropStatus", CheckUserPropStatusStep.class);
    sStepsMap.put("checkUserField", CheckUserFieldStep.class);
    sStepsMap.put("copyUserFields", CopyUserFieldsStep.class);
    sStepsMap.put("createUser", CreateUserMainStep.class);
    sStepsMap.put("generatePassword", GeneratePasswordStep.class);
    sStepsMap.put("generateToken", GenerateTokenStep.class);
    sStepsMap.put("if", IfStep.class);
    sStepsMap.put("login", LoginMainStep.class);
    sStepsMap.put("logout", LogoutMainStep.class);
    sStepsMap.put("sendMail", SendMailStep.class);
    sStepsMap.put("setUserField", SetUserFieldStep.class);
    sStepsMap.put("updateUser", UpdateUserMainStep.class);
  }
}
