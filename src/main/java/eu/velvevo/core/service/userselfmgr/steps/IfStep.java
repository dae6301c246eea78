package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import org.xml.sax.Attributes;

/**
 * &lt;if var="user:email" value="..."&gt;&lt;then&gt;...&lt;/then&gt;&lt;else&gt;...&lt;/else&gt;&lt;/if&gt; :
 * les étapes de then si la variable du dialogue vaut value (sans value : si elle est renseignée,
 * et pas false), sinon celles de else.
 */
public class IfStep extends USMStepParent {

  protected String fVar;
  protected String fValue;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vVar = pDialog.getVar(fVar);
    // With value, the variable is compared as text, so a null variable matches only value "null".
    // Without value, the test fails only for null, Boolean.FALSE or an empty string; the text
    // "false" passes.
    boolean vTest = fValue != null ? fValue.equals(String.valueOf(vVar)) : vVar != null && !Boolean.FALSE.equals(vVar) && !"".equals(vVar);
    // An absent then or else child simply runs no steps for that branch.
    return executeChildrenStep(vTest ? "then" : "else", pDialog);
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fVar = pAttributes.getValue("var");
    fValue = pAttributes.getValue("value");
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
  }

}
