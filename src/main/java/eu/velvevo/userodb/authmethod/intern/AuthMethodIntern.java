/*
 * Checks passwords against a digest stored on the ValueUser, computed by a PasswordHasher from the
 * password, the account and the user's creation date. updateDatas either rehashes a new password,
 * pushing the previous digest into a bounded history and restamping pwdDt, or imports an existing
 * digest. checkPassword counts failed attempts and caches the last accepted password in
 * AuthInternDatas on the UserOdb. checkAuthStamp accepts a stamp only if it equals pwdDt, the
 * value getProperty reports as the auth stamp. Both checks finish in checkLapsingPwd, which
 * reports expiry from an explicit end date or a configured lapsing delay.
 */
package eu.velvevo.userodb.authmethod.intern;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValuePwdHisto;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

public class AuthMethodIntern extends AuthMethodBase {
  
  public static final String AUTHTYPE_INTERN = "intern";
  
  /**
   * Password lifetime in milliseconds counted from pwdDt; zero or negative disables lapsing.
   */
  protected long fPwdLapsingDelay;
  
  /**
   * Users whose category fully matches this pattern are exempt from lapsing; null exempts nobody.
   */
  protected Pattern fPwdLapsingExcludeCateg;
  
  /**
   * History size limit; zero or negative clears any stored history on the next password change.
   */
  protected int fMaxPwdHistoEntries;
  
  protected PasswordHasher fPwdHasher = new PasswordHasher();
  
  public AuthMethodIntern(String pCode) {
    setCode(pCode);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
   // Exposes the hasher so callers can hash with the same rules as this method.
   if(pInterface == PasswordHasher.class) {
     return (T)fPwdHasher;
   }
   return super.getAdapted(pInterface);
  }
  
  @Override
  public String getAuthType() {
    return AUTHTYPE_INTERN;
  }

  /**
   * Returns the incoming datas unchanged unless a new digest is set. In that case it returns null,
   * dropping the cached last accepted password held in AuthInternDatas.
   */
  public Object updateDatas(ValueUser pUser, Map<String, Object> pProperties, Object pAuthMethodDatas) {
    AuthInternDatas vDatas = (AuthInternDatas)pAuthMethodDatas;
    
    if(pProperties.containsKey(IUser.PROP_password)) {
      //Si le mot de passe a changé
      byte[] vDigestPassword = fPwdHasher.digestPassword(pProperties.get(IUser.PROP_password).toString(), pUser.getAccount(), pUser.getCreationDt());
      
      byte[] vOldDigest = pUser.getDigestPwd();
      
      // Same digest as stored: neither the digest nor pwdDt change, so existing auth stamps stay
      // valid; only an explicit end date is applied.
      if(vOldDigest != null && Arrays.equals(vOldDigest, vDigestPassword)) {
        //Le nouveau mot de passe est le même que celui de l'user
        if(pProperties.containsKey(IUser.PROP_pwdEndDt)) {
          //On doit mettre a jour l'article de pwdEnd même si le pwd ne change pas!
          pUser.setPwdEndDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdEndDt)));
        }
      } else {
        if(fMaxPwdHistoEntries > 0) {
          if(vOldDigest != null) {
            ValueList<ValuePwdHisto> vHistos = pUser.getPwdHistos();
            if(vHistos == null) {
              vHistos = new ValueList<ValuePwdHisto>(pUser);
              pUser.setPwdHistos(vHistos);
            }
            // Drops the oldest entries at index 0 until one slot is free. With a limit of 3 and 3
            // entries, one is removed and the new entry brings the list back to 3.
            while(vHistos.size() >= fMaxPwdHistoEntries) {
              vHistos.remove(0);
            }
            // Each history entry pairs the old digest with the date it was set.
            vHistos.add(new ValuePwdHisto(vOldDigest, pUser.getPwdDt()));
          }
        } else {
          pUser.setPwdHistos(null);
        }
        
        pUser.setDigestPwd(vDigestPassword);        
        // A new pwdDt changes the auth stamp, so stamps issued for the old password no longer pass
        // checkAuthStamp.
        pUser.setPwdDt(System.currentTimeMillis());
        pUser.setPwdEndDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdEndDt)));
        
        vDatas = null;        
      }
      
    } else {
      //Limitation connue: comme on n'a pas le mot de passe il n'est pas possible de déterminer si le mot de passe a été changé
      if(pProperties.containsKey(IUser.PROP_pwdEndDt)) {
        pUser.setPwdEndDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdEndDt)));
      }     
      //Cas de chargement d'un mot de passe existant (import depuis une autre base)
      if(pProperties.containsKey(UserAbstract.PROP_digestPwd)) {
        
        // Import path: the digest arrives already hashed and is only converted, not rehashed. The
        // creation date is imported with it because it is one of the hash inputs.
        byte[] vDigest = PasswordHasher.importHashPassword(pProperties.get(UserAbstract.PROP_digestPwd));
        pUser.setDigestPwd(vDigest);
        
        Object vUserCreationDt = pProperties.get(UserAbstract.PROP_userCreationDt);
        if(vUserCreationDt != null) {
          pUser.setCreationDt(ObjectConverter.getLong(vUserCreationDt));
        }
        // The current time is given as the default when no pwdDt is supplied.
        pUser.setPwdDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdDt), System.currentTimeMillis()));
        
        vDatas = null;
      }
    }
    
    return vDatas;    
  }
  
  @Override
  public void deleteDatas(ValueUser pValueUser) {
    pValueUser.setDigestPwd(null);
    // An end date of 0 means checkLapsingPwd sees no explicit expiry.
    pValueUser.setPwdEndDt(0);
  }
  
  @Override
  public IUser.EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pUser, String pPassword, Object... pOptions) {
    
    AuthInternDatas vDatas = pUserOdb.getAuthMethodDatas(AuthInternDatas.class);
    if(vDatas == null) {
      vDatas = new AuthInternDatas();
      pUserOdb.setAuthMethodDatas(vDatas);
    }
    
    // Attempts are limited and counted only when the doNotCountAsAttempt option is not set.
    boolean vCountAsAttempt = !Options.isTrue(pOptions, "doNotCountAsAttempt");
    if (vCountAsAttempt) {      
      if (!checkAttempts(pUser, vDatas.fCountAttempts)) {
        vDatas.fCountAttempts = 0;
        return IUser.EInvalidAuthCause.accountDisabled;    
      }
    }
   
    // Repeating the last accepted password skips hashing, but expiry is still checked every time.
    if(vDatas.fCheckedPassword != null && pPassword.equals(vDatas.fCheckedPassword)) {
      //Si l'on n'a déjà testé ce password, on ne recommence pas, on renvoi directement le résultat.
      return checkLapsingPwd(pUser);
    }
    
    byte[] vDigestPassword = pUser.getDigestPwd();
    try {
      // The account from pUserOdb and the user's creation date must match the inputs used by
      // digestPassword for a correct password to pass.
      if(fPwdHasher.compareDigestPassword(pPassword, pUserOdb.getAccount(), pUser.getCreationDt(), vDigestPassword)) {
        vDatas.fCheckedPassword = pPassword;
        if(vCountAsAttempt) {
          vDatas.fCountAttempts = 0;
        }
        return checkLapsingPwd(pUser);
      } else {
        if(vCountAsAttempt) {
          vDatas.fCountAttempts++;
        }
      }
    } catch(Exception ex) {
      // Hashing errors are logged and reported as otherFailure without changing the attempt
      // counter.
      LogMgr.publishException(ex);
      return IUser.EInvalidAuthCause.otherFailure;
    }
    return IUser.EInvalidAuthCause.invalidPassword;    
  }
  
  @Override
  public IUser.EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pUser, long pAuthStamp) {
    
    // The auth stamp is the pwdDt value, so it stays valid until the password changes and pwdDt is
    // restamped.
    if(pUser.getPwdDt() == pAuthStamp) {
      return checkLapsingPwd(pUser);
    }
    return IUser.EInvalidAuthCause.invalidPassword;
  }

  /**
   * Returns null while the password is still valid. Example: pwdDt 1000, delay 500 and now 1600
   * give 1500 < 1600, so the result is obsoletPassword. A pwdDt of 0 skips every check, as does
   * having neither an end date nor lapsing enabled.
   */
  protected IUser.EInvalidAuthCause checkLapsingPwd(ValueUser pUser) {
    long vPwdDt = pUser.getPwdDt();
    if(vPwdDt > 0) {
      long vEndPwdDt = pUser.getPwdEndDt();
      if(vEndPwdDt > 0 || isLapsingPwdEnabled(pUser)) {
        long vNow = System.currentTimeMillis();
        if(vEndPwdDt > 0 && vEndPwdDt < vNow) {
          return IUser.EInvalidAuthCause.obsoletPassword;
        }
        if(isLapsingPwdEnabled(pUser) && vPwdDt + fPwdLapsingDelay < vNow) {
          return IUser.EInvalidAuthCause.obsoletPassword;
        }
      }
    }    
    return null;
  }
  
  protected boolean isLapsingPwdEnabled(ValueUser pUser) {
    // L'obsolescence des mots de passe est paramétré
    if(fPwdLapsingDelay <= 0) {
      return false;
    }
    // Les catégories d'utilisateurs correspondant au filtre sont exclues.
    if(fPwdLapsingExcludeCateg != null) {
      String vCateg = pUser.getCateg();
      // A missing category is matched as an empty string, so the pattern still decides.
      if(vCateg == null) {
        vCateg = "";
      }
      return !fPwdLapsingExcludeCateg.matcher(vCateg).matches();
    }
    return true;
  }

  @Override
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // pwdDt and pwdEndDt are written unless explicitly turned off. The digest, creation date and
    // history are written only when explicitly requested.
    if(!Options.isFalse(pOptions, IUser.PROP_pwdDt)) {
      pSerializer.key(IUser.PROP_pwdDt).valNumber(pValueUser.getPwdDt());
    }   
    if(!Options.isFalse(pOptions, IUser.PROP_pwdEndDt)) {
      pSerializer.key(IUser.PROP_pwdEndDt).valNumber(pValueUser.getPwdEndDt());
    }   
    if(Options.isTrue(pOptions, UserAbstract.PROP_digestPwd)) {
      pSerializer.key(UserAbstract.PROP_digestPwd).valString(PasswordHasher.exportHashPassword(pValueUser.getDigestPwd()));
    }
    if(Options.isTrue(pOptions, UserAbstract.PROP_userCreationDt)) {
      pSerializer.key(UserAbstract.PROP_userCreationDt).valNumber(pValueUser.getCreationDt());
    }
    if(Options.isTrue(pOptions, UserAbstract.PROP_pwdHisto) && pValueUser.getPwdHistos() != null) {
      pSerializer.key(UserAbstract.PROP_pwdHisto).val(pValueUser.getPwdHistos());
    }
  }
  
  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    if(pKey == IUser.PROP_pwdDt) {
      return pValueUser.getPwdDt();
    } else if(pKey == IUser.PROP_authStamp) {
      // A pwdDt of 0 means no password date and is reported as no stamp.
      return pValueUser.getPwdDt() != 0 ? pValueUser.getPwdDt() : null;
    } else if(pKey == UserAbstract.PROP_userCreationDt) {
      return pValueUser.getCreationDt();
    } else if(pKey == UserAbstract.PROP_digestPwd) {
      return pValueUser.getDigestPwd();
    } else if(pKey == UserAbstract.PROP_pwdHisto) {
      return pValueUser.getPwdHistos();
    }
    return null;
  }
  
  @Override
  public IUser.EPropertyStatus getPropertyStatus(String pKey) {
    // The password is always updatable here; other keys fall back to the base status.
    if(pKey == IUser.PROP_password) {
      return IUser.EPropertyStatus.updatable;
    }
    return super.getPropertyStatus(pKey);
  }
  
  public void setEncryptPasswordSalt(String pEncrypt) {
    fPwdHasher.setHashRules(pEncrypt);
  }
  
  public void setMaxPwdHistoEntries(int pMaxPwdHistoEntries) {
    fMaxPwdHistoEntries = pMaxPwdHistoEntries;
  }
  
  public void setPwdLapsingDelay(long pPwdLapsing) {
    fPwdLapsingDelay = pPwdLapsing;
  }
  
  public void setPwdLapsingExcludeCateg(Pattern pPwdLapsingExcludeCateg) {
    fPwdLapsingExcludeCateg = pPwdLapsingExcludeCateg;
  }
}
