/*
 * Loads the shipped universe on a temporary data root, parses a hand-written item type declaring
 * three generator modules, and checks what ModuleGen and its loader make of them. The type is
 * parsed with xLoadTypeParse and each module is then linked with wLinkModules, and the compile
 * problems are read only after both steps have run. The generator of gen_x is popped, freed and
 * popped again to show how the module pools it and what freeMemory does to the pool. Finally a
 * context is built on a sub-item of a site, and agents are resolved through it by reference.
 */
package eu.velvevo.wsp.module.gen;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.web.WebGenerator;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.AgentDom;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generator modules read by ModuleGenLoader in an item type of the shipped repository's workspace:
 * the rules on their code and class, their pool of generators, the context of an item.
 */
public class ModuleGenTest {

  /**
   * Temporary root, set as the dataRoot property before the universe loads, so the workspace
   * sources of this test live under it.
   */
  @TempDir
  Path fDataRoot;

  @AfterEach
  void clear() {
    // dataRoot is a process-wide local property; clearing it after each test keeps a later test
    // from reusing this deleted temporary root.
    SystemProps.setLocalProperty("dataRoot", null);
  }

  static String text(Exception pException) {
    // Turns the framework message attached to the exception into plain text, so the assertions can
    // search it for an expected sentence.
    return LogMgr.getMessage(pException).readAsTextFormat(false);
  }

  @Test
  void loadPoolAndContext() throws Exception {
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    // The shipped configuration path is made absolute and normalized before it is handed to
    // PathMiniFactory.newNodeFromNormalizedPath.
    Universe vUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get(TestServer.SHIPPED_CONFIG).toAbsolutePath().normalize()), null);
    // The workspace is cast to the file-system kind because the ItemType constructor below takes
    // an HWorkspaceFs.
    HWorkspaceFs vWsp = (HWorkspaceFs) ((IRepositoryHandler) vUniverse.getService("repos")).getRepository().getWsp("main", true);
    // Common start of each module element, naming the loader under test and a publishFiles folder;
    // each use appends its own code and attributes.
    String vGen = "<module type='" + ModuleGenLoader.class.getName() + "' publishFiles='/pub' ";
    Path vDef = fDataRoot.resolve("t.xml");
    // Each declaration carries a flaw: the code 'web', the class no.Such for gen_x, and
    // java.lang.String as the generator class of gen_y.
    Files.writeString(vDef, "<itemType>" + vGen + "code='web'/>" + vGen + "code='gen_x' classGenerator='no.Such' title='X'><agtBag kind='append' alias='sub'/></module>"
        + vGen + "code='gen_y' classGenerator='java.lang.String'/></itemType>");
    ItemType vType = new ItemType(vWsp, "/t.xml", vDef.toFile());
    vType.xLoadTypeParse(vType);
    for(IHModule vModule : vType.getModules())
      vModule.wLinkModules();
    // The problem codes are compared as an ordered list, in the order getCompilProblems returns
    // them.
    assertEquals("[system.gen.codeerror, system.gen.generatornotfound, system.gen.classerror]", vType.getCompilProblems().stream().map(pPb -> pPb.getCode()).collect(Collectors.toList()).toString());

    ModuleGen vModule = (ModuleGen) vType.getModule("gen_x");
    // The generator code is the module code without its gen_ prefix, so 'gen_x' gives 'x', and the
    // title comes from the title attribute.
    assertEquals("x|X", vModule.getGeneratorCode() + "|" + vModule.getGeneratorTitle());
    // Even with the unknown classGenerator, the popped generator is a WebGenerator.
    IGenerator vGenerator = vModule.popStaticGenerator(vWsp);
    assertTrue(vGenerator instanceof WebGenerator);
    // A freed generator goes back to the module's pool, so the next pop returns that same
    // instance.
    vModule.freeGenerator(vGenerator);
    assertSame(vGenerator, vModule.popStaticGenerator(vWsp));
    vModule.freeGenerator(vGenerator);
    // freeMemory(10) reports 200000 here and drops the pooled generator, so the next pop returns a
    // new instance.
    assertEquals(200000, vModule.freeMemory(10));
    assertNotSame(vGenerator, vModule.popStaticGenerator(vWsp));
    // The generator class of gen_y is String, so the pop fails with a ClassCastException whose
    // message names the generator code y.
    assertTrue(text(assertThrows(ClassCastException.class, () -> ((ModuleGen) vType.getModule("gen_y")).popStaticGenerator(vWsp))).contains("Generator y is not a static generator."));

    // Sources of workspace main are files under dataRoot/wsps/main/src, so writing this file
    // creates the item /s.site without going through a service.
    Files.createDirectories(fDataRoot.resolve("wsps/main/src"));
    Files.writeString(fDataRoot.resolve("wsps/main/src/s.site"), "<site><part id='p1'><page url='a'/></part></site>");
    // The context targets the sub-item whose id is p1 inside the site item.
    IContext vContext = vModule.createContext(vWsp.hGetItemDef("/s.site"), "p1", null);
    ICtxAdapterAgtProvider vProvider = vContext.getAdapted(ICtxAdapterAgtProvider.class);
    // The agtBag alias 'sub' declared on gen_x resolves the reference 'sub;' to the part element
    // picked by the sub-item id.
    assertEquals("part", ((AgentDom) vProvider.getAgtPrincByRef(() -> "sub;", vContext)).getElement().getLocalName());
    // The root generation reference resolves to the document element of the site.
    assertEquals("site", ((AgentDom) vProvider.getAgtPrincByRef(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, vContext)).getElement().getLocalName());
    assertSame(vUniverse, vContext.getUniverse());
    // A sub-item id that is absent from the site makes createContext throw.
    assertTrue(text(assertThrows(Exception.class, () -> vModule.createContext(vWsp.hGetItemDef("/s.site"), "p2", null))).contains("Id subItem 'p2' not found"));
  }

}
