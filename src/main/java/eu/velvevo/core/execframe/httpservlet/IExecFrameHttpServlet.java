package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.execframe.IExecFrame;

/**
 * Cadre d'exécution servant les dialogues par HTTP : /&lt;code du service&gt;?cdaction=...
 */
public interface IExecFrameHttpServlet extends IExecFrame {

  /**
   * Name of the request parameter that selects the action to run, as in /<service
   * code>?cdaction=...
   */
  String PARAM_cdAction = "cdaction";

  String PARAM_param = "param";

  /**
   * @return le connecteur qui lie les requêtes à leur session, ou null.
   */
  HttpAuthConnector getAuthConnector();

}
