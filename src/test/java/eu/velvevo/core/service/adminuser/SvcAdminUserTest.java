/*
 * Starts a TestServer on the shipped config and drives the adminUser service through one chain of
 * calls, signed in by HTTP basic. The calls cover the current user, create, update, a nick
 * conflict, a self update, display, lists in JSON and xon form, and drop. The calls depend on each
 * other: bob is created, changed, found by nick and finally dropped. The answers are compared as
 * whole strings, so key order and omitted fields matter.
 */
package eu.velvevo.core.service.adminuser;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin-user service of the shipped universe over HTTP, signed in by HTTP basic.
 */
public class SvcAdminUserTest {

  @TempDir
  Path fDataRoot;

  /**
   * props and options carry JSON in the query string, so they are URL-encoded as UTF-8.
   */
  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  @Test
  void usersAreAdministeredOverHttp() throws Exception {
    // try-with-resources closes the server, stopping Jetty and clearing dataRoot, even when an
    // assertion fails.
    try (TestServer vServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG)) {
      // Without credentials the anonymous user; wrong credentials are refused.
      assertEquals("{\"account\":\"anonymous\",\"isAnonymous\":true}", vServer.get("/svc/adminUser?fields=account,isAnonymous,isSuperAdmin").body());
      // A wrong password gives 401 with a Basic challenge instead of the anonymous user.
      HttpResponse<String> vRefused = vServer.get("/svc/adminUser", "admin", "bad");
      assertEquals(401, vRefused.statusCode());
      assertTrue(vRefused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
      // Only fields that were asked for appear; isSuperAdmin was asked for above too, yet the
      // anonymous answer left it out.
      assertEquals("{\"account\":\"admin\",\"isSuperAdmin\":true}", vServer.get("/svc/adminUser?cdaction=CurrentUser&fields=account,isSuperAdmin", "admin", "admin").body());

      String vProps = enc("{\"lastName\":\"Martin\",\"password\":\"bPw\",\"nickNames\":[\"bobby\"]}");
      // The password is set but never returned; the keys follow the order of the fields parameter.
      assertEquals("{\"user\":{\"account\":\"bob\",\"nickNames\":[\"bobby\"],\"lastName\":\"Martin\"}}", vServer.get("/svc/adminUser?cdaction=Create&param=bob&fields=account,nickNames,lastName&props=" + vProps, "admin", "admin").body());
      assertEquals("{\"user\":{\"account\":\"bob\",\"email\":\"b@x.org\"}}", vServer.get("/svc/adminUser?cdaction=Update&param=bob&fields=account,email&props=" + enc("{\"email\":\"b@x.org\"}"), "admin", "admin").body());
      // A nick that is an account is refused.
      assertEquals("{\"error\":{\"type\":\"NickConflictException\",\"nick\":\"bob\"},\"msg\":{\"type\":\"Error\",\"msg\":\"Nick name bob already used.\"}}",
        vServer.get("/svc/adminUser?cdaction=Create&param=carl&props=" + enc("{\"nickNames\":[\"bob\"]}"), "admin", "admin").body());
      // A user updates his names, not his rights.
      assertEquals("{\"user\":{\"account\":\"bob\",\"firstName\":\"Bob\"}}", vServer.get("/svc/adminUser?cdaction=UpdateCurrentUser&fields=account,firstName,isSuperAdmin&props=" + enc("{\"firstName\":\"Bob\",\"isSuperAdmin\":true}"), "bob", "bPw").body());

      // Display finds bob by his nick bobby.
      assertEquals("{\"user\":{\"account\":\"bob\",\"firstName\":\"Bob\"}}", vServer.get("/svc/adminUser?cdaction=Display&param=bobby&fields=account,firstName", "admin", "admin").body());
      // DisplaySet answers for each account, with null for the unknown zed.
      assertEquals("{\"bob\":{\"account\":\"bob\"},\"zed\":null}", vServer.get("/svc/adminUser?cdaction=DisplaySet&accounts=bob,zed&fields=account", "admin", "admin").body());
      // firstChars "a" matches admin and anonymous; maxResults 1 keeps admin only and adds "more":
      // true.
      assertEquals("{\"userList\":[{\"account\":\"admin\"}],\"more\":true}", vServer.get("/svc/adminUser?cdaction=List&fields=account&options=" + enc("{\"firstChars\":\"a\",\"maxResults\":1}"), "admin", "admin").body());
      // format=xon gives the same data as elements: o for an object, a for an array, s for a
      // string, with the key in k.
      assertEquals("<o><a k=\"userList\"><o><s k=\"account\">bob</s><s k=\"lastName\">Martin</s></o></a></o>",
        vServer.get("/svc/adminUser?cdaction=List&format=xon&fields=account,lastName&options=" + enc("{\"filterType\":\"user\",\"firstChars\":\"b\"}"), "admin", "admin").body());
      // Drop answers with the users that remain.
      assertEquals("{\"userList\":[{\"account\":\"admin\"},{\"account\":\"anonymous\"}]}", vServer.get("/svc/adminUser?cdaction=Drop&accounts=bob&fields=account", "admin", "admin").body());
      // Once bob is dropped, his credentials are refused.
      assertEquals(401, vServer.get("/svc/adminUser", "bob", "bPw").statusCode());
    }
  }

}
