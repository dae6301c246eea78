/*
 * Holds one universe's services in declaration order, along with its execution frames, user
 * manager and event listeners, and drives their lifecycle. startUniverse fires
 * beforeStartServices, then calls initAndLinkSvcs on every service before any startSvc.
 * stopUniverse and endThreadSession walk the services in reverse order, and a thread opened by
 * startThreadSession must be closed by endThreadSession. A failing service or listener is
 * published and the loop goes on.
 */
package eu.velvevo.core.universe;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * L'univers : ses services, dans l'ordre de leur déclaration, et son cycle de vie.
 */
public class Universe implements IUniverse.IUniverseInternal {

  public static final String EVENT_beforeStartServices = "beforeStartServices";

  /**
   * Returned by getParentUniverse; none of the lookups in this class fall back to it.
   */
  protected IUniverse fParentUniverse;

  /**
   * A synchronized LinkedHashMap keeps declaration order, which the start, stop and thread-session
   * loops rely on. Redeclaring a code replaces the service but keeps its first position.
   */
  protected Map<String, IService> fServices = Collections.synchronizedMap(new LinkedHashMap<>());

  protected Map<String, IExecFrame> fExecFrames = new ConcurrentHashMap<>();

  /**
   * Holds one bag per event code, created on the first registration for that code.
   */
  protected Map<String, SecuredBag<IUnivEventListener>> fListeners = new ConcurrentHashMap<>();

  /**
   * Is volatile, so a manager set on one thread is visible to others; getUser reads it once into a
   * local variable.
   */
  protected volatile IUserMgr fUserMgr;

  public Universe(IUniverse pParentUniverse) {
    fParentUniverse = pParentUniverse;
  }

  public IUniverse getParentUniverse() {
    return fParentUniverse;
  }

  @Override
  public IService getService(String pSvcCode) {
    return fServices.get(pSvcCode);
  }

  public List<IService> getServices() {
    // Iterating the values of a synchronized map needs its lock. Taking a copy lets callers loop
    // without holding the lock while services are being declared.
    synchronized(fServices) {
      return new ArrayList<>(fServices.values());
    }
  }

  @Override
  public void declareService(String pSvcCode, IService pService) {
    fServices.put(pSvcCode, pService);
  }

  @Override
  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  @Override
  public void setUserMgr(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  @Override
  public IUser getUser(String pAccount) {
    IUserMgr vUserMgr = fUserMgr;
    if(pAccount == null || vUserMgr == null)
      return null;
    return vUserMgr.getUser(pAccount);
  }

  /**
   * Seul un super administrateur a les permissions.
   */
  @Override
  public void checkPermission(IPermission pPermission) {
    // ThreadUser gives the user bound to the current thread. A null user is refused just like a
    // user who is not a super admin, and the error calls it an unknown user.
    IUser vUser = ThreadUser.getUser();
    if(vUser == null || !vUser.isSuperAdmin())
      throw new ScSecurityError("Permission '" + pPermission.getCode() + "' denied to " + (vUser != null ? vUser.getAccount() : "an unknown user") + ".");
  }

  /**
   * Publie l'activité en trace (Info) : type, user, puis les données d'un évènement (Object[]) ou
   * l'action et les champs annotés {@link ActLogField} d'un objet (un dialogue...).
   */
  @Override
  public void logActivity(IActLogType pType, Object pFrom) {
    Map<String, Object> vFields = new LinkedHashMap<>();
    IUser vUser = ThreadUser.getUser();
    vFields.put("user", vUser != null ? vUser.getAccount() : null);
    // Event data arrays are logged whole under datas and then dropped, so the reflection walk
    // below does not read fields of the array itself.
    if(pFrom instanceof Object[]) {
      vFields.put("datas", Arrays.asList((Object[]) pFrom));
      pFrom = null;
    }
    if(pFrom instanceof IDialog)
      vFields.put("cdAction", ((IDialog) pFrom).getCdAction());
    // Walks from the concrete class up to Object, so annotated members of superclasses are read
    // too. Because putIfAbsent keeps the first value, the keys user, datas and cdAction win, and a
    // subclass's value wins over a superclass member with the same key.
    for(Class<?> vClass = pFrom != null ? pFrom.getClass() : null; vClass != null; vClass = vClass.getSuperclass()) {
      try {
        for(Field vField : vClass.getDeclaredFields()) {
          ActLogField vAnnot = vField.getAnnotation(ActLogField.class);
          if(vAnnot != null && vField.trySetAccessible())
            vFields.putIfAbsent(vAnnot.value(), vField.get(pFrom));
        }
        for(Method vMethod : vClass.getDeclaredMethods()) {
          ActLogField vAnnot = vMethod.getAnnotation(ActLogField.class);
          if(vAnnot != null && vMethod.getParameterCount() == 0 && vMethod.trySetAccessible())
            vFields.putIfAbsent(vAnnot.value(), vMethod.invoke(pFrom));
        }
      } catch(Exception e) {
        LogMgr.publishException(e, "Activity fields of '%s' unreadable.", vClass.getName());
      }
    }
    LogMgr.publishTrace("Activity '%s' : %s", ILogMsg.LogType.Info, pType.getCode(), JsonSerializer.stringify(vFields));
  }

  @Override
  public IExecFrame getExecFrame(String pCode) {
    return fExecFrames.get(pCode);
  }

  @Override
  public void declareExecFrame(String pCode, IExecFrame pExecFrame) {
    fExecFrames.put(pCode, pExecFrame);
  }

  @Override
  public void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener) {
    // computeIfAbsent creates the bag atomically, so concurrent first registrations for the same
    // code share one bag.
    fListeners.computeIfAbsent(pCodeEvent, k -> new SecuredBag<>()).addOnce(pListener);
  }

  @Override
  public void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pOptions) {
    SecuredBag<IUnivEventListener> vListeners = fListeners.get(pCodeEvent);
    if(vListeners == null)
      return;
    // A failing listener is published and the remaining listeners still run; this universe is
    // passed to each listener as the event's universe.
    for(IUnivEventListener vListener : vListeners.asFrozenList()) {
      try {
        vListener.onUniverseEvent(pCodeEvent, pFrom, this, pOptions);
      } catch(Exception e) {
        LogMgr.publishException(e, "Universe event '%s' failed in a listener.", pCodeEvent);
      }
    }
  }

  @Override
  public void startThreadSession() {
    // Opens services in declaration order. An exception here propagates and leaves later services
    // unopened, whereas endThreadSession keeps going after a failure.
    for(IService vSvc : getServices()) {
      if(vSvc instanceof IThreadSession)
        ((IThreadSession) vSvc).startThreadSession();
    }
  }

  @Override
  public void endThreadSession() {
    List<IService> vServices = getServices();
    // Uses reverse order, so a service opened after another is closed before it; each failure to
    // close is published and the others still close.
    for(int i = vServices.size() - 1; i >= 0; i--) {
      if(vServices.get(i) instanceof IThreadSession) {
        try {
          ((IThreadSession) vServices.get(i)).endThreadSession();
        } catch(Exception e) {
          LogMgr.publishException(e, "Ending the thread session of service '%s' failed.", vServices.get(i).getSvcCode());
        }
      }
    }
  }

  /**
   * Démarre l'univers chargé : évènement beforeStartServices, puis initAndLinkSvcs() de chaque
   * service, puis startSvc(). L'échec d'un service est publié et n'arrête pas les autres.
   */
  public void startUniverse() {
    // Listeners run before any service is initialised, with the universe as the source.
    fireUniverseEvent(EVENT_beforeStartServices, this);
    List<IService> vServices = getServices();
    // Every service is initialised before any is started, and a service whose init failed is still
    // started.
    for(IService vSvc : vServices) {
      try {
        vSvc.initAndLinkSvcs();
      } catch(Exception e) {
        LogMgr.publishException(e, "Init of service '%s' failed.", vSvc.getSvcCode());
      }
    }
    for(IService vSvc : vServices) {
      try {
        vSvc.startSvc();
      } catch(Exception e) {
        LogMgr.publishException(e, "Start of service '%s' failed.", vSvc.getSvcCode());
      }
    }
  }

  /**
   * Arrête les services, dans l'ordre inverse de leur déclaration.
   */
  public void stopUniverse() {
    List<IService> vServices = getServices();
    // Stops services in reverse declaration order; for example, services A, B and C stop as C, B,
    // A.
    for(int i = vServices.size() - 1; i >= 0; i--) {
      try {
        vServices.get(i).stopSvc();
      } catch(Exception e) {
        LogMgr.publishException(e, "Stop of service '%s' failed.", vServices.get(i).getSvcCode());
      }
    }
  }

}
