/*
 * Authenticates users against an LDAP directory, either by binding directly with a DN built from a
 * pattern or by searching for the user's entry and then rebinding as that entry. checkPassword and
 * checkAuthStamp share a per-user LdapCachedDatas stored on the UserOdb, which holds the last
 * password the directory accepted, a nanoTime-based auth stamp, the last use and refresh times and
 * a failed-attempt count. The directory is contacted only when xIsRecheckNeeded asks for it or, in
 * checkPassword, when the given password differs from the cached one. Any search setter switches
 * the mode to search, and every account goes through the regex transforms in xGetAccountForLdap
 * before it is put into a DN or filter.
 */
package eu.velvevo.userodb.authmethod.ldap;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class AuthMethodLdap extends AuthMethodBase {
	
	public static final String AUTHTYPE_LDAP = "ldap";
	
	/**
	 * Default JNDI factory; setEnvContext can replace it, as it can the provider URL and the
	 * authentication type below.
	 */
	protected String fContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	protected String fContextProviderUrl = null;
	protected String fContextSecurityAuth = "simple";
	
	protected String fLastNameAttr = "sn";
	protected String fFirstNameAttr = "givenName";
	protected String fDisplayNameAttr = "displayName";
	protected String fEmailAttr = "mail";

	/**
	 * Mode starts as DN; setSearchPattern, setSearchBaseNamePattern and setSearchScope each switch
	 * it to AUTHMODE_SEARCH for good.
	 */
	protected static final int AUTHMODE_DN = 1;
	protected static final int AUTHMODE_SEARCH = 2;
	protected int fAuthMode = AUTHMODE_DN;
	
	// Pour AUTHMODE_DN
	protected String fDnPattern = null;
	/**
	 * Applied in insertion order, each on the previous output; null means the account is used
	 * unchanged.
	 */
	protected List<TransformAccount> fTransformAccount = null;
	
	// Pour AUTHMODE_SEARCH
	protected MessageFormat fSearchPattern = null;
	/**
	 * Optional; when null the search runs with an empty base name and the found entry name is used
	 * as the full DN.
	 */
	protected MessageFormat fSearchBase = null;
	/**
	 * Bind identity for the search step, set through setEnvContext; the credential is only sent
	 * when a principal is set.
	 */
	protected String fSearchPrincipal = null;
	protected String fSearchCredential = null;
	/**
	 * Stays null until setSearchScope is called, and is passed to search as is.
	 */
	protected SearchControls fSearchControls = null;
	/**
	 * When false, finding any entry is enough to accept the login and the password is never
	 * verified.
	 */
	protected boolean fSearchCheckAuth = true;

	
	// Durée (en ms) entre deux vérifications de l'existence du compte user et de son mot de passe
	// Laisser à <0 pour jamais vérifier.
	protected long fRefreshInterval= 6*3600*1000; // 6h par défaut
	// Durée (en ms) de session utilisateur (basée sur la dernière utilisation) au delà de laquelle il faut forcer une nouvelle connexion
	// Laisser à <0 pour jamais vérifier.
	protected long fUserSessionTimeout= 2*60*1000; // 2 min par défaut
	
	/**
	 * Per-user cache shared by checkPassword, checkAuthStamp and getProperty; a non-zero
	 * fAuthStamp always comes with a non-null fCheckedPassword, since both are set together and
	 * cleared together.
	 */
	public static class LdapCachedDatas {
		protected String fCheckedPassword;
		protected long fLastRefresh;
		protected long fLastUse;
		protected long fAuthStamp;
		protected int fCountAttempts;
		
		/**
		 * The stamp is renewed only when the accepted password is new or differs from the cached
		 * one, so repeated logins with the same password keep the same stamp.
		 */
		protected void onGoodPassword(String pCheckedPassword) {
			if(fCheckedPassword == null) {
				fCheckedPassword = pCheckedPassword;
				newAuthStamp();
			} else if(!pCheckedPassword.equals(fCheckedPassword)) {
				fCheckedPassword = pCheckedPassword;
				newAuthStamp();
			}
			fCountAttempts = 0;
		}

		/**
		 * Loops because 0 is reserved to mean "no stamp" in checkAuthStamp and getProperty.
		 */
		protected void newAuthStamp() {
			fAuthStamp = 0;
			while(fAuthStamp == 0) {
				fAuthStamp = System.nanoTime();
			}
		}
		
		/**
		 * The cache is only dropped when the rejected password is the cached one; a wrong guess
		 * with another password leaves the cached login valid but still counts as an attempt.
		 */
		protected void onWrongPassword(String pCheckedPassword) {
			if(fCheckedPassword != null && fCheckedPassword.equals(pCheckedPassword)) {
				// Le mot de passe en cache n'est plus valide : on l'oublie ainsi que le stamp associé.
				fCheckedPassword = null;
				fAuthStamp = 0;
			}
			fCountAttempts++;
		}
		
	}
	
	protected static class TransformAccount {
		protected Pattern fPattern;
		protected String fReplaceBy;
		
		public TransformAccount(Pattern pPattern, String pReplaceBy) {
			fPattern = pPattern;
			fReplaceBy = pReplaceBy;
		}
	}
	
	public AuthMethodLdap(String pCode) {
		setCode(pCode);
	}
	
	@Override
	public String getAuthType() {
		return AUTHTYPE_LDAP;
	}

	@Override
	public Object updateDatas(ValueUser pValueUser, Map<String, Object> pProperties, Object pAuthMethodDatas) {
		// Nothing is stored by this method, so the incoming data is returned unchanged.
		return pAuthMethodDatas;
	}

	@Override
	public void deleteDatas(ValueUser pValueUser) {
		// Rien à faire
	}
	
	@Override
	public EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword, Object... pOptions) {
		LdapCachedDatas vDatas = pUserOdb.getAuthMethodDatas(LdapCachedDatas.class);
		if(vDatas == null) {
			vDatas = new LdapCachedDatas();
			pUserOdb.setAuthMethodDatas(vDatas);
		}
		
		// Verification du nombre de tentative de connexion
		if(!Options.isTrue(pOptions, "doNotCountAsAttempt")) {
			if(!checkAttempts(pValueUser, vDatas.fCountAttempts)) {
				vDatas.fCountAttempts = 0;
				return EInvalidAuthCause.accountDisabled;
			}
		}
		
		// Vérification de la validité du mdp
		long vNow = System.currentTimeMillis();
		// Must run before fLastUse is updated, otherwise the session-timeout test would always see
		// a fresh use.
		boolean vNeedReCheck = xIsRecheckNeeded(vDatas, vNow);
		vDatas.fLastUse = vNow;
		
		// A password different from the cached one forces a directory check, so a changed password
		// is picked up without waiting for the refresh interval.
		if(!vNeedReCheck && vDatas.fCheckedPassword != null) {
			if(!vDatas.fCheckedPassword.equals(pPassword)) {
				vNeedReCheck = true;
			}
		}
		
		if(vNeedReCheck) {
			// Set before the call, so a failed or throwing check also delays the next periodic
			// recheck.
			vDatas.fLastRefresh = vNow;
			try {
				if(fAuthMode == AUTHMODE_DN) {
					if(xCheckUserByDn(pValueUser, pPassword)) {
						vDatas.onGoodPassword(pPassword);
						return null;
					} else {
						vDatas.onWrongPassword(pPassword);
					}
				} else {
					if(xCheckUserBySearch(pValueUser, pPassword)) {
						vDatas.onGoodPassword(pPassword);
						return null;
					} else {
						vDatas.onWrongPassword(pPassword);
					}
				}
			} catch (Exception e) {
				// Connection errors give otherFailure and leave the attempt count untouched.
				LogMgr.publishException(e);
				return EInvalidAuthCause.otherFailure;
			}
		} else {
			// Cached path: compared against the last password the directory accepted, without any
			// network call.
			if(vDatas.fCheckedPassword != null && vDatas.fCheckedPassword.equals(pPassword)) {
				vDatas.onGoodPassword(pPassword);
				return null;
			}
			vDatas.onWrongPassword(pPassword);
		}
		
		return EInvalidAuthCause.invalidPassword;
	}
	

	@Override
	public EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pValueUser, long pAuthStamp) {
		LdapCachedDatas vDatas = pUserOdb.getAuthMethodDatas(LdapCachedDatas.class);
		if(vDatas == null) {
			return EInvalidAuthCause.invalidPassword; // Pas de données en cache, il faut forcer une nouvelle connexion
		}
		// 0 means no valid login is cached; any mismatch means the caller holds a stamp from an
		// older password.
		if(vDatas.fAuthStamp == 0 || vDatas.fAuthStamp != pAuthStamp) {
			return EInvalidAuthCause.invalidPassword; // Le stamp du cache ne correspond pas
		}
		long vNow = System.currentTimeMillis();
		boolean vNeedReCheck = xIsRecheckNeeded(vDatas, vNow);
		vDatas.fLastUse = vNow;
		if(vNeedReCheck) {
			vDatas.fLastRefresh = vNow;
			try {
				if(fAuthMode == AUTHMODE_DN) {
					// Rechecks with the cached password, which the invariant on LdapCachedDatas
					// guarantees is non-null here.
					if(xCheckUserByDn(pValueUser, vDatas.fCheckedPassword)) {
						return null;
					} else {
						// Clears the cached password and the stamp, so later checkAuthStamp calls
						// fail until checkPassword succeeds again.
						vDatas.onWrongPassword(vDatas.fCheckedPassword);
					}
				} else {
					if(xCheckUserBySearch(pValueUser, vDatas.fCheckedPassword)) {
						return null;
					} else {
						vDatas.onWrongPassword(vDatas.fCheckedPassword);
					}
				} 
			} catch (Exception e) {
				LogMgr.publishException(e);
				return EInvalidAuthCause.otherFailure;
			}
			return EInvalidAuthCause.invalidPassword; // permet de conclure que le mot de passe est invalide
		}
		return null;
	}

	@Override
	public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
		if(pKey == IUser.PROP_authStamp) {
			LdapCachedDatas vDatas = pUserOdb.getAuthMethodDatas(LdapCachedDatas.class);
			if(vDatas != null) {
				// Returns the current stamp boxed, or null when no login is cached.
				return vDatas.fAuthStamp != 0 ? Long.valueOf(vDatas.fAuthStamp) : null;
			}
		}
		return null;
	}
	
	@Override
	public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
		// getProperty suffit
	}
	
	
	//---------------------------------
	// Configuration
	
	public void setEnvContext(String pKey, String pValue) {
		// Only these five JNDI keys are recognised; any other key is silently ignored.
		if(pKey.equals("java.naming.factory.initial")) { //$NON-NLS-1$
			this.fContextFactory = pValue;
		} else if(pKey.equals("java.naming.provider.url")) { //$NON-NLS-1$
			this.fContextProviderUrl = pValue;
		} else if(pKey.equals("java.naming.security.authentication")) { //$NON-NLS-1$
			this.fContextSecurityAuth = pValue;
		} else if(pKey.equals("java.naming.security.principal")) { //$NON-NLS-1$
			this.fSearchPrincipal = pValue;
		} else if(pKey.equals("java.naming.security.credentials")) { //$NON-NLS-1$
			this.fSearchCredential = pValue;
		}
	}
	
	/**
	 * A negative value disables the periodic recheck in xIsRecheckNeeded.
	 */
	public void setRefreshInterval(long pRefreshInterval) {
		this.fRefreshInterval = pRefreshInterval;
	}

	public void setUserSessionTimeout(long pMs) {
		this.fUserSessionTimeout = pMs;
	}
	
	public void setDnPattern(String pDnPattern) {
		this.fDnPattern = pDnPattern;
	}
	
	/**
	 * In the pattern, {0} receives the transformed account and {1} the password, both escaped by
	 * xEscapeFilterValue.
	 */
	public void setSearchPattern(String pPattern) {
		fAuthMode = AUTHMODE_SEARCH;
		fSearchPattern = new MessageFormat(pPattern);
	}
	
	public void setSearchBaseNamePattern(String pPattern) {
		fAuthMode = AUTHMODE_SEARCH;
		this.fSearchBase = new MessageFormat(pPattern);
	}
	
	public void setSearchScope(String pScope) {
		fAuthMode = AUTHMODE_SEARCH;
		if(fSearchControls == null) {
			fSearchControls = new SearchControls();
		}
		// A null or unrecognised scope falls back to one-level.
		if (pScope == null) {
			fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} // Valeurs possible = oneLevel, subtree, object
		else if (pScope.equals("oneLevel")) {
			fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} else if (pScope.equals("subtree")) {
			fSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		} else if (pScope.equals("object")) {
			fSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
		} else {
			fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		}
	}
	
	public void setSearchCheckAuth(Boolean pVal) {
		fSearchCheckAuth = pVal;
	}
	
	public void addTransformAccount(Pattern pPattern, String pReplaceBy) {
		if (fTransformAccount == null) {
			fTransformAccount = new ArrayList<TransformAccount>();
		}
		fTransformAccount.add(new TransformAccount(pPattern, pReplaceBy));
	}

	//---------------------------------
	// Implémentation technique
	
	protected boolean xCheckUserByDn(ValueUser pValueUser, String pPassword) {
		// Only the first "{0}" is replaced; +3 skips its three characters, e.g.
		// "uid={0},ou=people" with account "jdoe" gives "uid=jdoe,ou=people".
		int vIdxUser = fDnPattern.indexOf("{0}");
		String vDn = fDnPattern.substring(0, vIdxUser) + xGetAccountForLdap(pValueUser) + fDnPattern.substring(vIdxUser+3);
		InitialDirContext vCtx;
		
		// An empty password would make the directory perform an anonymous bind.
		if(pPassword.length() == 0) {
			return false;
		}
		
		Hashtable vEnvContext = new Hashtable();
		vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fContextFactory);
		vEnvContext.put(Context.PROVIDER_URL, fContextProviderUrl);
		vEnvContext.put(Context.SECURITY_AUTHENTICATION, fContextSecurityAuth);
		vEnvContext.put(Context.SECURITY_PRINCIPAL, vDn);
		vEnvContext.put(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
		
		try {
			// Creating the context performs the bind; AuthenticationException means the
			// credentials were rejected, while other errors are rethrown and become otherFailure
			// in the callers.
			vCtx = new InitialDirContext(vEnvContext);
			vCtx.close();
			return true;
		} catch (AuthenticationException e) {
			return false;
		} catch (Exception e) {
			throw LogMgr.wrapMessage(e, "Echec à la connection LDAP.");
		}
	}

	protected boolean xCheckUserBySearch(ValueUser pValueUser, String pPassword) {
		try {
			Hashtable vEnvContext = new Hashtable();
			// The raw values feed the base-name pattern while escaped copies feed the filter, e.g.
			// account "a*b" appears in the filter as "a\2ab".
			Object[] vParams = { xGetAccountForLdap(pValueUser), pPassword };
			Object[] vFilterParams = { xEscapeFilterValue((String) vParams[0]), xEscapeFilterValue(pPassword) };
			String vSearch = fSearchPattern.format(vFilterParams);
			String vBaseName = fSearchBase != null ? fSearchBase.format(vParams) : "";
			vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fContextFactory);
			vEnvContext.put(Context.PROVIDER_URL, fContextProviderUrl);
			vEnvContext.put(Context.SECURITY_AUTHENTICATION, fContextSecurityAuth);
			if(fSearchPrincipal != null && fSearchPrincipal.length() > 0) {
				vEnvContext.put(Context.SECURITY_PRINCIPAL, fSearchPrincipal);
				if (fSearchCredential != null && fSearchCredential.length() > 0) {
					vEnvContext.put(Context.SECURITY_CREDENTIALS, fSearchCredential);
				}
			}
			
			InitialLdapContext vCtx = new InitialLdapContext(vEnvContext, null);
			try {
				NamingEnumeration vRes = vCtx.search(vBaseName, vSearch, fSearchControls);
				if (vRes != null) {
					try {
						// Only the first matching entry is considered.
						if(vRes.hasMore()) {
							if(!fSearchCheckAuth) {
								return true;
							}
							SearchResult vSearchResult = (SearchResult) vRes.next();
							// An empty password would make the directory perform an anonymous bind.
							if(pPassword.length() == 0) {
								return false;
							}
							// The entry name is relative to the search base, so the base is
							// appended, e.g. "uid=jdoe" becomes "uid=jdoe,ou=people".
							String vUserDn = vSearchResult.getName();
							if(vBaseName != null && vBaseName.length() > 0)
								vUserDn += ","+vBaseName;
							// Replaces the search identity on the same context before reconnecting
							// as the user.
							vCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, vUserDn);
							vCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
							try {
								// Reconnexion avec les identifiants de l'utilisateur trouvé pour vérifier son mot de passe
								vCtx.reconnect(null);
								return true;
							} catch (AuthenticationException e) {}
							// A rejected rebind means a wrong password; other errors fall through
							// to the outer wrapper.
							return false;
						}
					} finally {
						// Closed in finally so the enumeration is released on every return path,
						// including the early returns above.
						vRes.close();
					}
				}
				return false;
			} finally {
				if(vCtx != null) {
					vCtx.close();
				}
			}
		} catch (Exception e) {
			throw LogMgr.wrapMessage(e, "Echec à la connection LDAP.");
		}
	}

	
	/**
	 * Echappe une valeur insérée dans un filtre de recherche LDAP (RFC 4515).
	 */
	private static String xEscapeFilterValue(String pValue) {
		// Escapes the filter metacharacters, e.g. "(a)" becomes "\28a\29"; null is passed through
		// unchanged.
		if(pValue == null) return null;
		StringBuilder vBuf = new StringBuilder(pValue.length());
		for(int i = 0; i < pValue.length(); i++) {
			char vCh = pValue.charAt(i);
			switch(vCh) {
			case '\\': vBuf.append("\\5c"); break;
			case '*': vBuf.append("\\2a"); break;
			case '(': vBuf.append("\\28"); break;
			case ')': vBuf.append("\\29"); break;
			case '\0': vBuf.append("\\00"); break;
			default: vBuf.append(vCh);
			}
		}
		return vBuf.toString();
	}

	protected boolean xIsRecheckNeeded(LdapCachedDatas pDatas, long pNow) {
		if(pDatas.fCheckedPassword == null) {
			// Première visite, il faut vérifier la validité du compte
			return true;
		}
		// Example: fLastUse 1000, timeout 120000, now 121001 gives 121000 < 121001, so an idle
		// session of just over two minutes forces a recheck.
		if(fUserSessionTimeout >= 0 && pDatas.fLastUse + fUserSessionTimeout < pNow) {
			// Session expirée, il faut vérifier la validité du compte
			return true;
		}
		
		// Checked even while the session is active, so an account removed from the directory is
		// noticed within one refresh interval.
		if(fRefreshInterval >= 0 && pDatas.fLastRefresh + fRefreshInterval < pNow) {
			// Dernier recheck trop ancien, il faut vérifier la validité du compte
			return true;
		}
		return false;
	}
	
	/**
	 * Transforme le "account" d'un ValueUser en Chaine utilisable pour le Ldap (cf TransformAccount)
	 */
	protected String xGetAccountForLdap(ValueUser pValueUser) {
		// Example: a pattern "@.*$" replaced by "" turns "jdoe@corp" into "jdoe" before it is used
		// in the DN or search.
		String vAccount = pValueUser.getAccount();
		if(fTransformAccount != null) {
			for(TransformAccount vTr : fTransformAccount) {
				vAccount = vTr.fPattern.matcher(vAccount).replaceAll(vTr.fReplaceBy);
			}
		}
		return vAccount;
	}
	

}
