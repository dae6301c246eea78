/*
 * Loads the shipped universe config over a temp dataRoot, starts it with a thread session, and
 * drives its user manager through the interfaces that getAdapted returns. The test covers creating
 * users and groups, finding a user by nick, listing and counting, group and role inheritance, and
 * the refusal of a group cycle and of a nick conflict. It also covers disabling, renaming and
 * deleting. The universe is then stopped and started again on the same dataRoot to check what
 * persisted. dataRoot is a process-wide property, so tearDown clears it and stops any universe
 * still running.
 */
package eu.velvevo.userodb;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.user.IUsersSearchByNick;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user manager of the shipped universe (UserOdbMgr on the main database).
 */
public class UserOdbMgrTest {

  @TempDir
  Path fDataRoot;

  Universe fUniverse;

  /**
   * dataRoot is set before loading, so the database is placed in the temp folder. The thread
   * session starts after the universe, and stopUniverse ends it before stopping, in the reverse
   * order.
   */
  IUserMgr startUniverse() throws Exception {
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get(TestServer.SHIPPED_CONFIG).toAbsolutePath()), null);
    fUniverse.startUniverse();
    fUniverse.startThreadSession();
    return fUniverse.getUserMgr();
  }

  void stopUniverse() {
    fUniverse.endThreadSession();
    fUniverse.stopUniverse();
    fUniverse = null;
  }

  @AfterEach
  void tearDown() {
    // A test that fails before its own stopUniverse leaves fUniverse set, and this stops that
    // universe.
    if(fUniverse != null)
      stopUniverse();
    SystemProps.setLocalProperty("dataRoot", null);
  }

  /**
   * Drains the iterator into account names in iteration order. The expected lists are in
   * alphabetical order.
   */
  static List<String> accounts(Iterator<IUser> pUsers) {
    List<String> vResult = new ArrayList<>();
    pUsers.forEachRemaining(u -> vResult.add(u.getAccount()));
    return vResult;
  }

  /**
   * The call may wrap its exception in a TunneledException. unwrap gets the cause before its class
   * is checked, and the cast cause is returned.
   */
  static <E extends Throwable> E assertFails(Class<E> pClass, Executable pCall) {
    Throwable vExc = assertThrows(Throwable.class, pCall);
    return assertInstanceOf(pClass, TunneledException.unwrap(vExc));
  }

  @Test
  void usersAndGroupsAreManagedAndKeptAcrossRestarts() throws Exception {
    IUserMgr vMgr = startUniverse();
    assertTrue(vMgr.getUser("admin").isSuperAdmin());
    assertTrue(vMgr.getAnonymousUser().isAnonymous());
    assertEquals("anonymous", vMgr.getAnonymousUser().getAccount());

    IUsersUpdater vUpd = vMgr.getAdapted(IUsersUpdater.class);
    // staff grants reader and writer. devs is in staff but refuses writer, bob is in devs and bea
    // is in staff.
    assertTrue(vUpd.createUser("staff", Map.of(IUser.PROP_userType, "group", IUser.PROP_groupName, "Staff", IUserRolable.PROP_grantedRoles, List.of("reader", "writer"))));
    assertTrue(vUpd.createUser("devs", Map.of(IUser.PROP_userType, "group", IUserGroupable.PROP_groups, List.of("staff"), IUserRolable.PROP_refusedRoles, List.of("writer"))));
    assertTrue(vUpd.createUser("bob", Map.of(IUser.PROP_lastName, "Martin", IUser.PROP_nickNames, List.of("bobby"), IUserGroupable.PROP_groups, List.of("devs"))));
    assertTrue(vUpd.createUser("bea", Map.of(IUserGroupable.PROP_groups, List.of("staff"))));
    // bobby is already bob's nick, so creating it as an account returns false.
    assertFalse(vUpd.createUser("bobby", Map.of()));

    // Finds, lists and counts.
    assertEquals("Martin", vMgr.getUser("bob").getLastName());
    assertEquals("bob", vMgr.getAdapted(IUsersSearchByNick.class).getUserByNick("bobby", false).getAccount());
    IUsersBrowser vBrowser = vMgr.getAdapted(IUsersBrowser.class);
    // With the last flag true, membership is followed through nested groups, so staff lists bea,
    // devs and bob through devs. With false, only direct members count. In both cases the group
    // itself is listed too.
    assertEquals(List.of("bea", "bob", "devs", "staff"), accounts(vBrowser.listUsers(null, new String[] { "staff" }, true)));
    assertEquals(List.of("bob", "devs"), accounts(vBrowser.listUsers(null, new String[] { "devs" }, false)));
    assertEquals(List.of("bea", "bob"), accounts(vBrowser.listUsersStartWith("b", IUser.EUserType.user, null, false)));
    assertEquals(2, vBrowser.countUsers(IUser.EUserType.group, null, false));
    assertEquals(3, vBrowser.countUsers(null, new String[] { "staff" }, true));
    IUserGroupable vBob = vMgr.getUser("bob").getAdapted(IUserGroupable.class);
    assertTrue(vBob.isInGroup("staff", true));
    // bob reaches staff only through devs, so the direct check is false.
    assertFalse(vBob.isInGroup("staff", false));
    // bob inherits reader and writer from staff, but devs refuses writer, which leaves reader.
    assertEquals(List.of("reader"), new ArrayList<>(vMgr.getUser("bob").getAdapted(IUserRolable.class).getInheritedRoles()));

    // Updates: a group cycle and a nick that is an account are refused; disabled users can't sign in.
    for(String vGroup : new String[] { "devs", "staff" }) {
      // devs is already in staff, so putting staff in devs or in itself would close a loop. The
      // log description must mention the cycle.
      RuntimeException vCycle = assertThrows(RuntimeException.class, () -> vUpd.updateUser("staff", Map.of(IUserGroupable.PROP_groups, List.of(vGroup))));
      assertTrue(LogMgr.getMessage(vCycle).getDescription().contains("cycle"));
    }
    assertFails(IUsersUpdater.NickConflictException.class, () -> vUpd.updateUser("bea", Map.of(IUser.PROP_nickNames, List.of("bob"))));
    // checkPassword returns null on success. While the account is disabled, even the right
    // password gives accountDisabled.
    assertTrue(vUpd.updateUser("bea", Map.of(IUser.PROP_password, "pw", IUser.PROP_isDisabled, true)));
    assertEquals(IUser.EInvalidAuthCause.accountDisabled, vMgr.getUser("bea").checkPassword("pw"));
    vUpd.updateUser("bea", Map.of(IUser.PROP_isDisabled, false));
    assertNull(vMgr.getUser("bea").checkPassword("pw"));

    // Renaming keeps groups and nick names; deleting a group removes it from its members.
    assertTrue(vMgr.getAdapted(IUsersRenamable.class).renameUser("bob", "robert"));
    assertNull(vMgr.getUser("bob"));
    assertEquals(List.of("devs"), vMgr.getUser("robert").getAdapted(IUserGroupable.class).getGroups());
    assertTrue(vMgr.getAdapted(IUsersRenamable.class).renameUser("devs", "team"));
    // Renaming devs to team also rewrites the group list of its members.
    assertEquals(List.of("team"), vMgr.getUser("robert").getAdapted(IUserGroupable.class).getGroups());
    vUpd.deleteUser("bea");
    assertNull(vMgr.getUser("bea"));
    // After a restart, default users are not created again, forced ones are.
    vUpd.deleteUser("admin");
    vUpd.deleteUser("anonymous");

    stopUniverse();
    vMgr = startUniverse();
    // admin stays gone, while the anonymous user exists again and is read-only.
    assertNull(vMgr.getUser("admin"));
    assertTrue(vMgr.getAnonymousUser().isReadOnly());
    IUser vRobert = vMgr.getUser("robert");
    assertEquals("Martin", vRobert.getLastName());
    assertEquals(List.of("bobby"), vRobert.getNickNames());
    assertEquals("robert", vMgr.getAdapted(IUsersSearchByNick.class).getUserByNick("bobby", false).getAccount());
    assertEquals(List.of("team"), vRobert.getAdapted(IUserGroupable.class).getGroups());
    assertTrue(vRobert.getAdapted(IUserGroupable.class).isInGroup("staff", true));
    // robert's membership of team persisted and still reaches staff through team.
    assertEquals(List.of("robert"), accounts(vMgr.getAdapted(IUsersBrowser.class).listUsers(IUser.EUserType.user, new String[] { "team" }, false)));
    vMgr.getAdapted(IUsersUpdater.class).deleteUser("team");
    assertEquals(List.of(), vMgr.getUser("robert").getAdapted(IUserGroupable.class).getGroups());
    vMgr.getAdapted(IUsersUpdater.class).deleteUser("robert");
    // Deleting robert also frees the nick bobby.
    assertNull(vMgr.getAdapted(IUsersSearchByNick.class).getUserByNick("bobby", true));
  }

}
