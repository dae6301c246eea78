/*
 * Checks two ways of loading item types. The first test writes two pack descriptors under the
 * temporary dataRoot before the shipped universe loads, so that the pack manager scans them. The
 * pack with framework max 3.9 registers no resource key, while the one with max 4.2 registers its
 * types folder. The test then loads the shipped type /file.xml and expects the workspace to return
 * the same instance on a second lookup. The second test parses a hand-written definition without a
 * workspace and reads back its roles hook module, its bdp settings and its four validation rules.
 */
package eu.velvevo.wsp.objecttype;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.roles.SimpleRolesHook;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.module.roleshook.ModuleRolesHook;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

/**
 * The repository of the shipped universe loads its pack manager (PackMgrLoader) and the item types
 * of its workspace type (ItemTypeSaxHandler, ModuleRolesHookLoader); the rules of the item type
 * definitions.
 */
public class WspTypesLoadingTest {

  @TempDir
  Path fDataRoot;

  /** A hook loader named by hookType. */
  public static class HookLoader extends FragmentSaxHandlerBase implements IObjectLoader<IUserRolesHook>, IUserRolesHook {
    /**
     * Set from the hookName attribute of the module element; the test reads it back to prove that
     * the element reached this loader.
     */
    String fName;

    @Override
    public IUserRolesHook getLoadedObject() {
      // The loader is also the hook, so the object it loads is itself and keeps the parsed name.
      return this;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      // Reads hookName from whichever element starts; for the module element of the test this
      // gives 'h1'.
      fName = pAttributes.getValue("hookName");
      return true;
    }
  }

  @AfterEach
  void clear() {
    // dataRoot is process-wide, so it is cleared so that it does not leak into later tests.
    SystemProps.setLocalProperty("dataRoot", null);
  }

  /**
   * Writes packs/<name>/packdesc.xml with a framework range from 3.0 to pMax and one resource key;
   * its url types/ resolves to packs/<name>/types.
   */
  void pack(String pName, String pMax, String pKey) throws Exception {
    Files.createDirectories(fDataRoot.resolve("packs/" + pName));
    Files.writeString(fDataRoot.resolve("packs/" + pName + "/packdesc.xml"),
        "<packdesc version='4.0'><framework min='3.0' max='" + pMax + "'/><resList><res key='" + pKey + "' url='types/'/></resList></packdesc>");
  }

  @Test
  void shippedRepositoryLoadsPacksAndItemTypes() throws Exception {
    // Must be set before the universe loads, so that the repository scans the packs written under
    // this root.
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    pack("old", "3.9", "oldType");
    pack("new", "4.2", "newType");
    Universe vUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get(TestServer.SHIPPED_CONFIG).toAbsolutePath().normalize()), null);
    IRepository vRepos = ((IRepositoryHandler) vUniverse.getService("repos")).getRepository();
    IPackMgr vPackMgr = vRepos.getPackMgr();
    // The key base resolves to the shipped wsptypes folder of the webapp; both sides are
    // canonicalized because the relative path depends on the working directory.
    assertEquals(new File("src/main/webapp/WEB-INF/wsptypes/base").getCanonicalFile(), vPackMgr.getResFolder("base").getCanonicalFile());
    assertEquals(fDataRoot.resolve("packs/new/types").toFile(), vPackMgr.getResFolder("newType"));
    // The pack whose framework max is 3.9 contributes no key, so its key resolves to null.
    assertNull(vPackMgr.getResFolder("oldType"));

    ItemType vType = ((HWorkspaceFs) vRepos.getWsp("main", true)).getOrLoadItemType("/file.xml");
    // The shipped file type gives signature 'file', content status 1 and the save module code
    // 'save'.
    assertEquals("file|1|save", vType.fItemTypeSgn + "|" + vType.fContentStatus + "|" + vType.fCdModuleSave);
    assertTrue(((ModuleRolesHook) vType.getModule("rolesHook")).getHook() instanceof SimpleRolesHook);
    // A second lookup returns the very same ItemType, so the workspace keeps loaded types rather
    // than parsing the definition again.
    assertSame(vType, ((HWorkspaceFs) vRepos.getWsp("main", false)).getOrLoadItemType("/file.xml"));
  }

  @Test
  void itemTypeDefinition() throws Exception {
    Path vDef = fDataRoot.resolve("t.xml");
    // A module naming ModuleRolesHookLoader with hookType set to HookLoader, and a bdp block with
    // one rule of each of four kinds plus a bare pb element between them.
    Files.writeString(vDef, "<itemType><module type='eu.velvevo.wsp.module.roleshook.ModuleRolesHookLoader' code='hook' hookType='" + HookLoader.class.getName()
        + "' hookName='h1'/><bdp classSignature='sgn' contentStatus='folder'><identification codeModule='id'/><renommage codeModule='ren'/>"
        + "<validAttrParent espace='sp' code='c.xml'/>"
        + "<validAttrIfNull nm='title'><pb typ='error' cd='noTitle' msg='m'>No <b>title</b>.</pb></validAttrIfNull><pb typ='ignored'/>"
        + "<validAttrMatchSgn regexpNm='r.*' regexpSgn='s.*'/>"
        + "<validAttrCompareParam nm='p' op='equals' attrToCompare='a'><pb typ='warning'>first</pb></validAttrCompareParam></bdp></itemType>");
    // A null workspace is enough to parse a definition read straight from a file.
    ItemType vType = new ItemType(null, "/t.xml", vDef.toFile());
    vType.xLoadTypeParse(vType);
    // The roles hook loader hands the module element to HookLoader, so the hook carries the
    // hookName h1.
    assertEquals("h1", ((HookLoader) ((ModuleRolesHook) vType.getModule("hook")).getHook()).fName);
    // contentStatus 'folder' is stored as 2, and the identification and renommage elements give
    // the identification and rename module codes.
    assertEquals("sgn|2|id|ren", vType.fItemTypeSgn + "|" + vType.fContentStatus + "|" + vType.fCdModuleIdentif + "|" + vType.fCdModuleRename);
    // The bare pb between the rules adds no rule, so four rules remain, in document order.
    assertEquals(4, vType.fValidLinks.size());
    // The parent rule joins espace and code into the uri /sp/c.xml.
    assertEquals("/sp/c.xml", ((ItemType.ValidPtrParent) vType.fValidLinks.get(0)).fRefUri);
    ItemType.ValidPtrIfNull vIfNull = (ItemType.ValidPtrIfNull) vType.fValidLinks.get(1);
    // The markup inside pb is flattened to its text, so 'No <b>title</b>.' becomes 'No title.'.
    assertEquals("title|error|noTitle|m|No title.", vIfNull.fNm + "|" + vIfNull.fPbType + "|" + vIfNull.fPbCode + "|" + vIfNull.fPbMsg + "|" + vIfNull.fPbContent);
    // regexpSgn is compiled into a pattern, so 'sx' matches 's.*'.
    assertTrue(((ItemType.ValidPtrMatchSgn) vType.fValidLinks.get(2)).fRegexSgn.matcher("sx").matches());
    ItemType.ValidPtrCompareParam vCompare = (ItemType.ValidPtrCompareParam) vType.fValidLinks.get(3);
    // attrToCompare is stored as fAttrToMatch, and a pb without cd or msg still keeps its type and
    // text.
    assertEquals("equals|a|warning|first", vCompare.fOp + "|" + vCompare.fAttrToMatch + "|" + vCompare.fPbType + "|" + vCompare.fPbContent);

    Files.writeString(vDef, "<itemType><module type='no.Such'/></itemType>");
    ItemType vBroken = new ItemType(null, "/t.xml", vDef.toFile());
    // An unknown module class makes the parse throw, with a message naming the 'module' element.
    assertTrue(assertThrows(Exception.class, () -> vBroken.xLoadTypeParse(vBroken)).getMessage().contains("'module'"));
  }

}
