/*
 * Before each test, starts a remote user server with two accounts and an UnboundID in-memory LDAP
 * directory with one person. It points the remoteUserUrl and ldapUrl properties at them and loads
 * a universe from universe-auth.xml, whose users each name an auth method. The first test checks
 * the internal method: salted password digests, a history of replaced passwords, a lockout after
 * failed checks and password lapse. The second checks basic, cas, ldapDn and ldapSearch users
 * against those servers. After each test everything is stopped and the three properties are
 * cleared.
 */
package eu.velvevo.userodb.authmethod;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.core.user.remote.RemoteUserProvider;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.userodb.struct.lib.ValuePwdHisto;

import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RemoteUserServer;

/**
 * The four auth methods of a user manager loaded from its config: intern, basic and CAS REST
 * against the remote user server stand-in, LDAP against an in-memory directory.
 */
public class AuthMethodsTest {

  /**
   * One day in milliseconds, 86,400,000. The 1000L makes the product a long.
   */
  static final long DAY = 24 * 3600 * 1000L;

  @TempDir
  Path fDataRoot;

  RemoteUserServer fRemote;
  InMemoryDirectoryServer fLdap;
  Universe fUniverse;
  IUserMgr fMgr;
  IUsersUpdater fUpd;

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the server take a free port, and getUrl then gives its address.
    fRemote = new RemoteUserServer(0, Map.of("rob", "rPw", "carla", "cPw"));
    InMemoryDirectoryServerConfig vConfig = new InMemoryDirectoryServerConfig("dc=example,dc=org");
    vConfig.addAdditionalBindCredentials("cn=Directory Manager", "dmPw");
    // The LDAP listener binds to loopback only, on a free port read back by getListenPort.
    vConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    fLdap = new InMemoryDirectoryServer(vConfig);
    fLdap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
    fLdap.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
    // lea's entry, with password lPw, is the only person in the directory.
    fLdap.add("dn: uid=lea,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: lea", "cn: Lea", "sn: Dupont", "userPassword: lPw");
    fLdap.startListening();
    // All three properties are set before the universe loads, so its config can read them.
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    SystemProps.setLocalProperty("remoteUserUrl", fRemote.getUrl());
    SystemProps.setLocalProperty("ldapUrl", "ldap://127.0.0.1:" + fLdap.getListenPort());
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get("src/test/resources/userodb/universe-auth.xml").toAbsolutePath()), null);
    fUniverse.startUniverse();
    fUniverse.startThreadSession();
    fMgr = fUniverse.getUserMgr();
    fUpd = fMgr.getAdapted(IUsersUpdater.class);
  }

  @AfterEach
  void stop() {
    fUniverse.endThreadSession();
    fUniverse.stopUniverse();
    fLdap.shutDown(true);
    fRemote.close();
    for(String vKey : new String[] { "dataRoot", "remoteUserUrl", "ldapUrl" })
      SystemProps.setLocalProperty(vKey, null);
  }

  /**
   * Takes properties as alternating name and value pairs, so pProps needs an even length.
   * createUser must return true.
   */
  void create(String pAccount, Object... pProps) {
    Map<String, Object> vProps = new HashMap<>();
    for(int i = 0; i < pProps.length; i += 2)
      vProps.put((String) pProps[i], pProps[i + 1]);
    assertTrue(fUpd.createUser(pAccount, vProps));
  }

  /**
   * null means the password is accepted. The same password with an extra x must be refused as
   * invalidPassword.
   */
  void assertRightAndWrong(String pAccount, String pPassword) {
    assertNull(fMgr.getUser(pAccount).checkPassword(pPassword));
    assertEquals(EInvalidAuthCause.invalidPassword, fMgr.getUser(pAccount).checkPassword(pPassword + "x"));
  }

  @SuppressWarnings("unchecked")
  @Test
  void internPasswordsAreSaltedLimitedLapsedAndKept() {
    create("ann", IUser.PROP_password, "a1");
    IUser vAnn = fMgr.getUser("ann");
    PasswordHasher vHasher = new PasswordHasher();
    // The test rebuilds the digest itself from the account, the creation date and a pepper suffix,
    // hashed with SC_SHA512. The stored digest must match it byte for byte.
    vHasher.setHashRules("account;creationDate;suffix=pepper;method=SC_SHA512");
    byte[] vA1 = vHasher.digestPassword("a1", "ann", (Long) vAnn.getExtendedProperty(UserAbstract.PROP_userCreationDt));
    assertArrayEquals(vA1, (byte[]) vAnn.getExtendedProperty(UserAbstract.PROP_digestPwd));
    assertRightAndWrong("ann", "a1");

    // The history keeps the last two replaced passwords.
    for(String vPwd : new String[] { "a2", "a3", "a4" })
      fUpd.updateUser("ann", Map.of(IUser.PROP_password, vPwd));
    ValueList<ValuePwdHisto> vHisto = (ValueList<ValuePwdHisto>) fMgr.getUser("ann").getExtendedProperty(UserAbstract.PROP_pwdHisto);
    // a1, a2 and a3 were replaced, but only the last two are kept, the older first, so entry 0 is
    // a2.
    assertEquals(2, vHisto.size());
    assertArrayEquals(vHasher.digestPassword("a2", "ann", (Long) vAnn.getExtendedProperty(UserAbstract.PROP_userCreationDt)), vHisto.get(0).getDigestPwd());
    assertNull(fMgr.getUser("ann").checkPassword("a4"));

    // Two wrong passwords in a row disable the account for offFor, the right one included.
    fMgr.getUser("ann").checkPassword("bad");
    fMgr.getUser("ann").checkPassword("bad");
    // While the lockout lasts, even the right password a4 is refused.
    assertEquals(EInvalidAuthCause.accountDisabled, fMgr.getUser("ann").checkPassword("a4"));
    long vEnd = (Long) fMgr.getUser("ann").getExtendedProperty(IUser.PROP_disabledEndDt);
    // The disabled end must lie between 50 and 60 s after now, so the lockout here lasts at most a
    // minute.
    assertTrue(fMgr.getUser("ann").isDisabled() && vEnd > System.currentTimeMillis() + 50_000 && vEnd <= System.currentTimeMillis() + 60_000);

    // Passwords older than a day lapse, but for the excluded category; an end date in the past too.
    long vOld = System.currentTimeMillis() - 2 * DAY;
    // old gets a prebuilt digest of o1 with creation date 1 and a password date two days back.
    create("old", UserAbstract.PROP_digestPwd, PasswordHasher.exportHashPassword(vHasher.digestPassword("o1", "old", 1L)), UserAbstract.PROP_userCreationDt, 1L, IUser.PROP_pwdDt, vOld);
    assertEquals(EInvalidAuthCause.obsoletPassword, fMgr.getUser("old").checkPassword("o1"));
    // bot is the same but in the robot category, which the lapse rule excludes.
    create("bot", IUser.PROP_categ, "robot", UserAbstract.PROP_digestPwd, PasswordHasher.exportHashPassword(vHasher.digestPassword("o1", "bot", 1L)), UserAbstract.PROP_userCreationDt, 1L, IUser.PROP_pwdDt, vOld);
    assertNull(fMgr.getUser("bot").checkPassword("o1"));
    // bot2 is a robot whose password end date is still a day ahead, so it passes.
    create("bot2", IUser.PROP_categ, "robot", UserAbstract.PROP_digestPwd, PasswordHasher.exportHashPassword(vHasher.digestPassword("o1", "bot2", 1L)), UserAbstract.PROP_userCreationDt, 1L, IUser.PROP_pwdDt, vOld, IUser.PROP_pwdEndDt, System.currentTimeMillis() + DAY);
    assertNull(fMgr.getUser("bot2").checkPassword("o1"));
    // ended has a fresh password, but its end date passed a second ago.
    create("ended", IUser.PROP_password, "e1", IUser.PROP_pwdEndDt, System.currentTimeMillis() - 1000);
    assertEquals(EInvalidAuthCause.obsoletPassword, fMgr.getUser("ended").checkPassword("e1"));
  }

  @Test
  void remoteAndLdapMethodsCheckPasswordsOnTheirServers() throws Exception {
    // The basic and cas users check rob and carla against the remote server's accounts.
    create("rob", "authMethod", "basic");
    assertRightAndWrong("rob", "rPw");
    // Checks flagged as no attempt don't disable the account.
    fMgr.getUser("rob").checkPassword("bad", "doNotCountAsAttempt", true);
    assertNull(fMgr.getUser("rob").checkPassword("rPw"));
    create("carla", "authMethod", "cas");
    assertRightAndWrong("carla", "cPw");
    assertNull(fMgr.getUser("carla").checkPassword("cPw"));
    // The cas method keeps the ticket-granting ticket from the server in the remoteToken property.
    assertTrue(((String) fMgr.getUser("carla").getExtendedProperty(RemoteUserProvider.PROP_remoteToken)).startsWith("TGT-"));
    create("lea", "authMethod", "ldapDn");
    assertRightAndWrong("lea", "lPw");
    // A password changed in the directory gets a new auth stamp: the old one is refused.
    long vStamp = (Long) fMgr.getUser("lea").getExtendedProperty(IUser.PROP_authStamp);
    fLdap.modify("uid=lea,ou=people,dc=example,dc=org", new Modification(ModificationType.REPLACE, "userPassword", "lPw2"));
    assertNull(fMgr.getUser("lea").checkPassword("lPw2"));
    assertEquals(EInvalidAuthCause.invalidPassword, fMgr.getUser("lea").checkAuthStamp(vStamp));
    create("lea@example.org", "authMethod", "ldapSearch");
    assertRightAndWrong("lea@example.org", "lPw2");
    create("nobody@example.org", "authMethod", "ldapSearch");
    // No entry matches nobody, so even lea's old password is refused as invalidPassword.
    assertEquals(EInvalidAuthCause.invalidPassword, fMgr.getUser("nobody@example.org").checkPassword("lPw"));
  }

}
