/*
 * Sends one plain-text mail over SMTP, with the host and port read at init time. The recipient is
 * the resolved to attribute or, when that attribute is absent, the processed user's email. resolve
 * fills each ${name} placeholder from the user props to write first, then from dialog variables,
 * so a token or password set by an earlier step can be mailed. A missing address or a
 * MessagingException is thrown as an exception.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

/**
 * &lt;sendMail smtpHost="..." smtpPort="25" from="..." to="..." subject="..." body="..."/&gt; :
 * envoie un mail par SMTP, par défaut au mail du user traité. Dans to, subject et body, ${nom} est
 * un champ à écrire du user (${token}...), sinon une variable du dialogue (${user:account}...).
 */
public class SendMailStep extends USMStepBase {

  /**
   * Group 1 captures the text between ${ and the first }; for example, ${user:account} gives
   * user:account.
   */
  protected static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

  protected Properties fSmtpProps = new Properties();
  protected String fFrom;
  protected String fTo;
  protected String fSubject;
  protected String fBody;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    // An empty to attribute resolves to an empty string and throws below; it does not fall back to
    // the user's email.
    String vTo = fTo != null ? resolve(fTo, pDialog) : vUser != null ? vUser.getEmail() : null;
    if(vTo == null || vTo.isEmpty())
      throw LogMgr.newException("No mail address to send to for '%s'.", vUser != null ? vUser.getAccount() : null);
    try {
      MimeMessage vMessage = new MimeMessage(Session.getInstance(fSmtpProps));
      vMessage.setFrom(new InternetAddress(fFrom));
      // InternetAddress.parse accepts a comma-separated list, so a resolved to can name several
      // recipients.
      vMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(vTo));
      vMessage.setSubject(resolve(fSubject, pDialog), "UTF-8");
      vMessage.setText(resolve(fBody, pDialog), "UTF-8");
      Transport.send(vMessage);
    } catch(MessagingException e) {
      throw LogMgr.wrapMessage(e, "Sending the mail to '%s' failed.", vTo);
    }
    return true;
  }

  protected String resolve(String pText, SvcUserSelfMgrDialog pDialog) {
    if(pText == null)
      return "";
    Map<String, Object> vUserProps = pDialog.getOrCreateUserProps();
    Matcher vMatcher = VAR.matcher(pText);
    StringBuilder vBuf = new StringBuilder();
    while(vMatcher.find()) {
      // A user prop that is present with a null value wins over a dialog variable of the same name
      // and resolves to an empty string.
      Object vValue = vUserProps.containsKey(vMatcher.group(1)) ? vUserProps.get(vMatcher.group(1)) : pDialog.getVar(vMatcher.group(1));
      // quoteReplacement keeps any $ and \ in the values literal. For example, the body "Code:
      // ${token}" with token abc gives "Code: abc".
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(vValue != null ? vValue.toString() : ""));
    }
    return vMatcher.appendTail(vBuf).toString();
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fSmtpProps.put("mail.smtp.host", FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("smtpHost"), pParentHandler.getContext()));
    fSmtpProps.put("mail.smtp.port", FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("smtpPort"), pParentHandler.getContext()));
    fFrom = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("from"), pParentHandler.getContext());
    fTo = pAttributes.getValue("to");
    fSubject = pAttributes.getValue("subject");
    fBody = pAttributes.getValue("body");
  }

}
