/*
 * Validates one request prop against an optional regular expression and an optional requirement,
 * then passes the text to checkValue for subclass checks such as password length. Each failure
 * records the field and its cause as a secondary result and stops with invalidField.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * &lt;checkUserField field="account" pattern="..." required="true"/&gt; : le champ des props de
 * la requête, s'il est requis ou donné, doit suivre le motif. Sinon invalidField (missing ou
 * invalid).
 */
public class CheckUserFieldStep extends USMStepBase {

  /**
   * Null when the field attribute is absent; CheckPasswordFieldStep fills a default after calling
   * this initFromXml.
   */
  protected String fField;
  protected Pattern fPattern;
  protected boolean fRequired;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vValue = pDialog.getParamProps().get(fField);
    // An empty string counts as missing; an absent optional field skips both the pattern and
    // checkValue.
    if(vValue == null || vValue.toString().isEmpty())
      return fRequired ? stopInvalidField(pDialog, fField, "missing") : true;
    // matches requires the whole value to fit; e.g. the pattern [a-z]+ rejects "abc1" with cause
    // invalid.
    if(fPattern != null && !fPattern.matcher(vValue.toString()).matches())
      return stopInvalidField(pDialog, fField, "invalid");
    return checkValue(pDialog, vValue.toString());
  }

  /**
   * Hook for subclasses, reached only with a non-empty value that passed the pattern; returning
   * false must come from a stop call so a result is set.
   */
  protected boolean checkValue(SvcUserSelfMgrDialog pDialog, String pValue) {
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fField = pAttributes.getValue("field");
    fPattern = ObjectConverter.getPattern(pAttributes.getValue("pattern"));
    fRequired = Options.isTrue(pAttributes.getValue("required"));
  }

}
