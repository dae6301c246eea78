/*
 * Opens a UNO bridge to a LibreOffice that is listening on a socket, and keeps its remote
 * component context and its Desktop as a component loader. The constructor builds a local
 * bootstrap context and resolves the socket URL to the remote context. It then creates the Desktop
 * service through the remote service manager. isAlive queries that same remote context, so a
 * caller can tell when the bridge has died.
 */
package eu.velvevo.transform.od.impl;

import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Connexion UNO à un LibreOffice lancé en écoute :
 * soffice --headless --accept="socket,host=127.0.0.1,port=2002;urp;"
 */
public class OoConnection {

  protected XComponentContext fRemoteContext;

  protected XComponentLoader fComponentLoader;

  public OoConnection(String pHost, int pPort) throws Exception {
    XComponentContext vLocalContext = Bootstrap.createInitialComponentContext(null);
    XUnoUrlResolver vResolver = UnoUrlResolver.create(vLocalContext);
    Object vContext = vResolver.resolve("uno:socket,host=" + pHost + ",port=" + pPort + ";urp;StarOffice.ComponentContext");
    fRemoteContext = UnoRuntime.queryInterface(XComponentContext.class, vContext);
    Object vDesktop = fRemoteContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", fRemoteContext);
    fComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, vDesktop);
  }

  public XComponentLoader getComponentLoader() {
    return fComponentLoader;
  }

  /**
   * @return false si LibreOffice ne répond plus (pont fermé).
   */
  public boolean isAlive() {
    try {
      // Any RuntimeException raised through the bridge is taken to mean LibreOffice is gone.
      return fRemoteContext.getServiceManager() != null;
    } catch(RuntimeException e) {
      return false;
    }
  }

}
