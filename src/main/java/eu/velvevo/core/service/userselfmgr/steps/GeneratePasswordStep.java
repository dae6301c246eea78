/*
 * Builds a random password of fLength characters drawn from CHARS with a SecureRandom. It puts the
 * password in the user props to write under fField, where later steps such as sendMail and
 * updateUser read it.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.security.SecureRandom;

import org.xml.sax.Attributes;

/**
 * &lt;generatePassword field="password" length="12"/&gt; : un mot de passe aléatoire dans les champs
 * à écrire du user (et pour sendMail : ${password}).
 */
public class GeneratePasswordStep extends USMStepBase {

  /**
   * Holds 56 characters; each position of the password picks one of them uniformly through
   * nextInt(CHARS.length()).
   */
  protected static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  /**
   * Is shared by all instances and threads, since the field is static.
   */
  protected static final SecureRandom sRandom = new SecureRandom();

  protected String fField;
  protected int fLength;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    StringBuilder vPassword = new StringBuilder();
    // A length of zero or less gives an empty password; with the default of 12, the password has
    // 12 characters.
    for(int i = 0; i < fLength; i++)
      vPassword.append(CHARS.charAt(sRandom.nextInt(CHARS.length())));
    pDialog.getOrCreateUserProps().put(fField, vPassword.toString());
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vField = pAttributes.getValue("field");
    fField = vField != null ? vField : IUser.PROP_password;
    // Without a length attribute, the value falls back to 12, the default passed to getInt;
    // without a field attribute, the password goes to IUser.PROP_password.
    fLength = ObjectConverter.getInt(pAttributes.getValue("length"), 12);
  }

}
