/*
 * Builds a model pack from a root generation agent, writing each part into its own subfolder of
 * the destination root. xGenerate runs the phases in order: SS and WSPTYPE, then ES, then GEN and
 * BS for every generator. It then either zips everything into a .wsppack with a packdesc.xml or,
 * in test mode, deploys the output into a test universe and starts an external test application.
 * The shared field fPhase decides how createPage, resolveDestPath2DestUri and
 * resolveDestUri2DestUrl map paths, and fCurrentGenerator gives the folder used in the GEN and BS
 * phases. Written content passes through a Localizer. In normal builds an ExportLoc handler
 * collects the localizable texts into an xliff file. xPrepareGen must run first, because it builds
 * the root dialog, the chrome code and the generator list that every later step reads.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.core.Localizer;
import com.velvevo.l10n.dictionaries.AgregatedDictionary;
import com.velvevo.l10n.dictionaries.MultiUriSourceDictionary;
import com.velvevo.l10n.handlers._ChainHandlerBase;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.l10n.xliff.Xliff2MultiUriSourceDicBuilder;
import com.velvevo.l10n.xliff.XliffCreator;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.builder.xpath.dom.ZXPathBuildBsBindings;
import com.velvevo.m.builder.xpath.dom.ZXPathBuildGUID;
import com.velvevo.m.builder.xpath.dom.ZXPathEncodeNameOd;
import com.velvevo.m.builder.xpath.dom.ZXPathGetAxisSuffix;
import com.velvevo.m.builder.xpath.dom.ZXPathListGenerators;
import com.velvevo.m.builder.xpath.dom.ZXPathListModelsFromGenerators;
import com.velvevo.m.builder.xpath.dom.ZXPathListXmlFromBuffer;
import com.velvevo.m.co.donnee.HADonneeMgr;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.WUniversHandle;
import com.velvevo.m.co.xpath.dom.ZXPathFilterInlineLoc;
import com.velvevo.m.ge.agent.IAgentNavigable;
import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.base.DestLockException;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.m.ge.generator.base.Page;
import com.velvevo.s.co.transform.HTransformParams;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.fs.basic.FsBasicFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;
import org.apache.xpath.NodeSet;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.InputStreamByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.stream.chars.WriterClob;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgentLinker;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.transform.util.ProcessPipeStream;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wsp.res.impl.ResMgrStatic;
import eu.velvevo.wsp.service.gen.SvcWspGenDialog;
import eu.velvevo.wspfs.FsWspProvider;
import eu.velvevo.wspodb.wsp.OdbWspProvider;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Generator for a whole model; the GeneratorStatic base drives page stacking and destination
 * handling, and this class adds phase-based routing, packing and test deployment.
 */
public class HModelGenerator extends GeneratorStatic {

  /**
   * Phase codes stored in fPhase; resolveDestUri2DestUrl compares against the literal values 10,
   * 20, 30, 40 and 50, so renumbering these constants would desynchronize that method.
   */
  public static final int PHASE_SS = 10;
  public static final int PHASE_ES = 20;
  public static final int PHASE_BS = 30;
  public static final int PHASE_GEN = 40;
  public static final int PHASE_WSPTYPE = 50;   
  /**
   * DEPLOY is set by xLaunchTest just before starting the test process, PACKMAKE by xMakeWspPack;
   * neither is accepted by createPage or resolveDestPath2DestUri, which throw for them.
   */
  public static final int PHASE_DEPLOY = 60;
  public static final int PHASE_PACKMAKE = 70;

  /**
   * Compared case-insensitively with the "mode" property in xPrepareGen; "launchTest" also turns
   * on test mode but skips the generation phases.
   */
  public static final String MODE_TEST = "test";
  public static final String MODE_LAUNCHTEST = "launchTest";

  /**
   * buildES and skipGenerators are read from the context properties, testContext from the
   * generator properties; saveStorableGenProps persists all three.
   */
  protected static final String OPTIONTEST_BUILD_ES = "buildES";
  protected static final String OPTIONTEST_SKIP_GENERATORS = "skipGenerators";
  protected static final String OPTIONTEST_TESTCONTEXT = "testContext";
  /**
   * Either of these test contexts makes isTestDb true and sends xLaunchTest down the database
   * branch; any other value uses the filesystem workspace branch.
   */
  protected static final String TESTCONTEXT_CHAINDB = "testCDb";
  protected static final String TESTCONTEXT_SERVERDB = "testSDb";

  /**
   * Destination path prefix that redirects a page or resource into the bs folder.
   * resolveDestPath2DestUri honours it in every phase except ES, and createPage honours it in the
   * SS, BS and GEN phases.
   */
  protected static final String ALIASDESTPATH_INBS = "inbs:";

  /**
   * Generator property expected to hold a List of ISrcNode; xInitDictionaries ignores any other
   * value.
   */
  public static final String PROP_XLIFFSOURCES = "xliffSources";

  /**
   * Subfolder names given to hCreateWsp under the test root when xLaunchTest creates a filesystem
   * test workspace.
   */
  public static String sNameFolderContent = "sources";
  public static String sNameFolderGen = "~gen";

  /**
   * Files ending with this extension are parsed as dictionaries in xLoadDictionary, and
   * ExportLoc.export gives its output file this extension.
   */
  public static String sXliffExtension = ".xlf";  

  /**
   * getDestOneStreamName and getDestOneStream return the first child of the destination root whose
   * name ends with this extension.
   */
  public static final String EXTENSION_PACK = ".wsppack";

  /**
   * Settings for the launched test application; xLaunchTest passes each through
   * SystemPropsParser.replaceProps, so placeholders in braces are expanded first. The exe and the
   * ini path are resolved relative to sTestPathApp, which is also the working directory.
   */
  public static String sTestPathApp = "{user.dir}/tests/SCENARIbuilder_DEV/sctest";
  public static String sTestNameApp = "scenaritest.exe";
  public static String sTestLocale = "sc-SC";
  public static String sTestPathAppIni = null;
  public static String sTestReposService = "repos";
  /**
   * Process started by the last test launch; xGenerate destroys it before the next test-mode
   * generation.
   */
  public static java.lang.Process sTestProcess = null;
  /**
   * Universe used by the last test launch; xGenerate unloads it before the next test-mode
   * generation, logging any failure.
   */
  public static String sTestLastUniverse = null;
  public static String sTestGreHome = null;
  /**
   * Universe init files, one per test context, chosen by getPathInitTest.
   */
  public static String sPathInitTestFs = "universe.testFs.xml";
  public static String sPathInitTestChainDb = "universe.testCDb.xml";
  public static String sPathInitTestServerDb = "universe.testSDb.xml";
  /**
   * Test roots relative to the workspace sources folder, one per test context, chosen by
   * getPathTestFromWspSources.
   */
  public static String sPathTestFromWspSourcesFs = "../tests"; 
  public static String sPathTestFromWspSourcesChainDb = "../~testsChainDb"; 
  public static String sPathTestFromWspSourcesServerDb = "../~testsServerDb"; 

  /**
   * When true, both wrapLocalizer overloads return their argument unchanged, so no output is
   * localized.
   */
  public static boolean sDisableLocalization = false;

  /**
   * Static, so it is shared by every instance: xGenerate holds it for the whole of a test-mode
   * generation, which lets only one test build and launch run at a time in the JVM.
   */
  public static Lock sLockGenForTests = new ReentrantLock();

  static{
		// The overlay sprite is loaded once per class; a failure only prints the stack trace and
		// leaves sOverlaysImg null.
		try{
			sOverlaysImg = ImageIO.read(HModelGenerator.class.getResource("iconOverlays.png"));
		}catch(Exception e){
			e.printStackTrace();
		}

    try {
      // The data type class is looked up by name, so a missing class is logged here instead of
      // failing class loading.
      HADonneeMgr.hAddTypeDonnee("crossModels", Class.forName("com.velvevo.m.builder.gen.WDonneeCrossModels"));
    } catch (Exception e) {
      LogMgr.publishException(e, "Le type de donnée 'crossModels' n'a pu etre ajouté au moteur des feuilles de comportement.");
    }

    try{
      // Installs XPath extension functions into the global FunctionTable; each one has its own
      // try, so one failure does not stop the rest from being installed.
      FunctionTable.installFunction("listGenerators", new ZXPathListGenerators());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath listGenerators.");
    }

    try{
      FunctionTable.installFunction("buildBsBindgings", new ZXPathBuildBsBindings());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath buildBsBindgings.");
    }

    try{
      FunctionTable.installFunction("listModelsFromGenerators", new ZXPathListModelsFromGenerators());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath listModelsFromGenerators.");
    }

    try{
      FunctionTable.installFunction("encodeNameOd", new ZXPathEncodeNameOd());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath encodeNameOd.");
    }

    try{
      FunctionTable.installFunction("buildGuiId", new ZXPathBuildGUID());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath buildGuiId.");
    }
    
    try{
      FunctionTable.installFunction("getAxisSuffix", new ZXPathGetAxisSuffix());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath getAxisSuffix.");
    }    

    try{
      FunctionTable.installFunction("listXmlFromBuffer", new ZXPathListXmlFromBuffer());
    }catch(Exception e){
      LogMgr.publishException(e, "Impossible d'installer la fonction XPath listXmlFromCollection.");
    }
    
  }

  /**
   * close() only closes the current entry, so that writers wrapping this stream
   * don't close the whole archive; closeZip() really closes it.
   */
  public static class ZipOutputStreamClosableByEntry extends ZipOutputStream{
    public ZipOutputStreamClosableByEntry(java.io.OutputStream pOut){
      super(pOut);
    }
    @Override
    public void close() throws java.io.IOException{
      super.closeEntry();
    }
    /**
     * Must be called explicitly, usually in a finally block: close() only ends the current entry,
     * so without this the archive's central directory is never written.
     */
    public void closeZip() throws java.io.IOException{
      super.close();
    }
  }

  /**
   * Sprite of 10x10 overlay cells read by xBuildIcon at x offsets 0, 10 and 20.
   */
  protected static BufferedImage sOverlaysImg;

  /**
   * Wraps one generator agent and caches values computed from its child agents. Most are computed
   * against fRootDialog; the transformer map uses the generator's own dialog. A fresh wrapper is
   * made for each agent whenever xPrepareGen rebuilds fListGen.
   */
  public class XGenerator{
  	
  	protected String fCode = null;
  	protected IAgent fAgent = null;
  	protected IAgtDialogNavigable fDialog = null;
  	
  	protected String fRootPathGen = null;
    protected String fRootSpaceGen = null;
    protected String fKeyResGen = null;
            
    protected ISrcNode fFolderGen = null;    
    protected String fDestUriPublishFile = null;
    
    protected Map<String, NodeSet> fTransfMap = null;
    
  	public XGenerator(IAgent pAgent){
  		fAgent = pAgent;
  	}
  	
  	public final IAgent getAgent(){
  		return fAgent;
  	}	
  	
  	public final IAgtDialogNavigable getDialog(){
  		// Created lazily as a child of fRootDialog, so xPrepareGen must already have run.
  		if(fDialog == null)
  			fDialog = (IAgtDialogNavigable) fAgent.newDialog(fRootDialog);
  		return fDialog;
  	}
  		
    public String getCode() throws Exception {
      // The code also names the generator's folder, is matched against the skipGenerators option
      // and is added as an xliff note in the GEN and BS phases.
      if(fCode == null)
        fCode = ((IAgentComputor) fAgent.getAgtChild("codeGenerator")).computeAsString(fRootDialog, null);
      return fCode;
    }
    
    public String getRootPathGen() throws Exception {
      // Prefix that resolveDestUri2DestUrl puts before paths relative to the generator folder in
      // the GEN phase.
      if (fRootPathGen == null) 
        fRootPathGen = ((IAgentComputor) fAgent.getAgtChild("rootPathGen")).computeAsString(fRootDialog, null);
      return fRootPathGen;
    } 
    
    public String getRootSpaceGen() throws Exception {
      if (fRootSpaceGen == null) 
    	  fRootSpaceGen = ((IAgentComputor) fAgent.getAgtChild("rootSpaceGen")).computeAsString(fRootDialog, null);
      return fRootSpaceGen;
    } 
    
    public String getKeyResGen() throws Exception {
      // Used as the res key in packdesc.xml and as a key in the test key-resource map.
      if(fKeyResGen == null)
        fKeyResGen = ((IAgentComputor) fAgent.getAgtChild("keyResGen")).computeAsString(fRootDialog, null);
      return fKeyResGen;
    }
    
    public ISrcNode getFolder() throws Exception{
    	// Child of fFolderRootGen named after the code, so setDestRoot must have run before the
    	// first call.
    	if(fFolderGen == null)
    		fFolderGen = fFolderRootGen.findNodeChild(getCode());
      return fFolderGen;
    }    
    
    public String getDestUriPublishFile() throws Exception{
    	if(fDestUriPublishFile == null){ 
        // Default subfolder when no pathPublishFilesInSpaceGen agent exists.
        String vPathPublishFileInSpaceGen = "/ui.doss/";
        IAgentComputor vAgent = (IAgentComputor) fAgent.getAgtChild("pathPublishFilesInSpaceGen");
        if(vAgent != null) {
          vPathPublishFileInSpaceGen = vAgent.computeAsString(fRootDialog, null);
          if(vPathPublishFileInSpaceGen != null) {
            // Normalizes the value to start and end with '/'; for example "pub" becomes "/pub/",
            // giving folder uri + "/pub/".
            if(! vPathPublishFileInSpaceGen.startsWith("/"))
              vPathPublishFileInSpaceGen = "/".concat(vPathPublishFileInSpaceGen);
            if(! vPathPublishFileInSpaceGen.endsWith("/"))
              vPathPublishFileInSpaceGen = vPathPublishFileInSpaceGen.concat("/");
          }
        }      
        fDestUriPublishFile = getFolder().getSrcUri().concat(vPathPublishFileInSpaceGen); 
    	}
      return fDestUriPublishFile;
    }
    
    public Map<String, NodeSet> getTransfMap() throws Exception{
    	if(fTransfMap == null){
	      // The key is computed first because the listTransf computation fills the context buffer
	      // under that key as a side effect; the map is then read back from the buffer. Reordering
	      // these three steps would read an empty or stale buffer.
	      String vKeyMap = ((IAgentComputor) fAgent.getAgtChild("keyMapTransformers")).computeAsString(getDialog(), null);
	      ((IAgentComputor) fAgent.getAgtChild("linksTransf").getAgtChild("listTransf")).computeAsString(this.getDialog(), null);
	      fTransfMap  = (Map) this.getDialog().getContext().getBuffer(vKeyMap);
    	}
    	return fTransfMap;
    }
  }  

  /**
   * Gives a default uri to commands without one: "gen" during generator phases, "authoring" otherwise.
   */
  public class FilterUri extends _ChainHandlerBase{
    public static final String URI_ATUHORING = "authoring";
    public static final String URI_GEN = "gen";

    public FilterUri(ExportLoc pSubLocalizerHandler){
      super(pSubLocalizerHandler, null);
    }

    @Override
    protected void xHandleCommand(IL10nCommand pCommand) throws IOException{
      String vUri = (String) pCommand.getParam("uri");
      // An empty uri counts as missing, the same as null.
      if(vUri == null || vUri.length() == 0){
        try{
          // GEN and BS give "gen"; SS, ES, WSPTYPE and PACKMAKE give "authoring".
          if(fPhase != PHASE_GEN && fPhase != PHASE_BS)
            pCommand.putParam("uri", URI_ATUHORING);
          else
            pCommand.putParam("uri", URI_GEN);
        }catch(Exception e){
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * Collects the localizable texts into an xliff model.
   */
  public class ExportLoc implements ILocalizer.ILocalizerHandler{
    /**
     * Note type attached to units created while a generator is current.
     */
    protected static final String NOTE_FROMVALUE = "usedInGenSpecifier";

    protected XliffCreator fXliffModel = new XliffCreator();

    public ExportLoc(){
      // Reads fDictionary, so it must be constructed after xInitDictionaries; the target language
      // comes from the dictionary, and the source language is left empty.
      fXliffModel.setDefaultSourceLang("");
      if(fDictionary != null)
        fXliffModel.setDefaultTargetLang(fDictionary.getIsoLanguage(null));
    }

    @Override
    public void handleCommand(IL10nCommand pCommand) throws IOException{
      String vNaturalText = pCommand.getNaturalText();
      // Commands without natural text add nothing; the key falls back to the natural text.
      if(vNaturalText == null)
        return;
      String vKey = (String) pCommand.getParam("key");
      if(vKey == null)
        vKey = vNaturalText;
      String vTarget = null;
      // The target is the dictionary translation when one exists, otherwise null.
      if(fDictionary != null){
        CharSequence vRes = fDictionary.getLocalizedText(pCommand);
        if(vRes != null)
          vTarget = vRes.toString();
      }
      String vUri = (String) pCommand.getParam("uri");
      // Uris starting with "sc:" are left out of the export; "gen" and "authoring", set by
      // FilterUri, are kept.
      if(vUri != null && ! vUri.startsWith("sc:")){
        XliffCreator.TransUnit vUnit = fXliffModel.setTransUnit(vUri, vKey, pCommand.getNaturalText(), vTarget, (String) pCommand.getParam("note"));
        // During generator phases the unit also records the current generator's code, so a text
        // can be traced back to the generator that used it.
        if(fPhase == PHASE_GEN || fPhase == PHASE_BS){
          try{
            vUnit.appendNote(fCurrentGenerator.getCode(), NOTE_FROMVALUE);
          }catch(Exception e){
            LogMgr.publishException(e);
          }
        }
      }
    }

    public void export(ISrcNode pDest) throws Exception{
      // Every xliff file in the model gets a note naming the model key before serialization.
      String vNote = "Scenari model : " + fModelKey;
      Iterator<XliffCreator.File> vIterator = fXliffModel.getFiles();
      while(vIterator.hasNext()){
        XliffCreator.File vFile = vIterator.next();
        vFile.appendNote(vNote);
      }
      Serializer vSer = SerializerFactory.getSerializerFactory("xml").makeSerializer(new OutputFormat("xml", "UTF-8", true));
      // File name is the model key + ".sc" + framework major and medium version + ".xlf", placed
      // in the folder passed in (model.locale in xGenerate).
      ISrcNode vModel = pDest.findNodeChild(fModelKey + ".sc" + ScFramework.getFrameworkVersion().getMajorVersion() + ScFramework.getFrameworkVersion().getMediumVersion() + sXliffExtension);
      OutputStream vOut = vModel.newOutputStream(false);
      try{
        vSer.setOutputByteStream(vOut);
        fXliffModel.export(vSer.asContentHandler());
      }finally{
        vOut.close();
      }
    }
  }

  /**
   * Keeps localization errors from losing text: a missing dictionary entry silently outputs the
   * natural text, and any other stage logs a warning trace and outputs the natural text, or the
   * raw command when no command was parsed.
   */
  public class ErrorLoc implements ILocalizer.ICommandErrorHandler{
    @Override
    public void handleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException{
      if(pStage == ILocalizer.Stage.dictionaryNoEntry){
        pResultOutput.append(pCommand.getNaturalText());
      }else{
        // The trace gathers the source uri, the stage, the command method stack and either the
        // parsed command or the raw text.
        StringBuilder vErr = new StringBuilder();
        vErr.append("Localizer error. UriSource : ");
        vErr.append(pLocalizer.getUriSource());
        vErr.append(" - Stage : ");
        vErr.append(pStage.name());
        vErr.append("\n");
        vErr.append("Methods command : ");
        L10nUtils.serializeStackMethod(pLocalizer.getScanner().getCommandStackMethods(), vErr);
        vErr.append("\n");
        if(pCommand == null){
          vErr.append("Raw command : ");
          vErr.append(pRawCommand);
        }else{
          vErr.append("Command : ");
          vErr.append(pCommand);
        }
        LogMsg vMess = new LogMsg(vErr.toString(), ILogMsg.LogType.Warning);
        if(pExc != null)
          vMess.setParentMsg(new LogMsg(pExc));
        addTrace(vMess);
        if(pCommand != null)
          pResultOutput.append(pCommand.getNaturalText());
        else if(pRawCommand != null)
          pResultOutput.append(pRawCommand);
      }
    }
  }
  
  /**
   * Destination subfolders resolved in setDestRoot; fFolderEsContent is set later, in xPrepareGen,
   * because it depends on the chrome code.
   */
  protected ISrcNode fFolderSs = ISrcNode.NULL;
  protected ISrcNode fFolderEs = ISrcNode.NULL;
  protected ISrcNode fFolderRootGen = ISrcNode.NULL;
  protected ISrcNode fFolderRootBs = ISrcNode.NULL;
  protected ISrcNode fFolderEsContent = ISrcNode.NULL;
  protected ISrcNode fFolderWspType = ISrcNode.NULL;
  protected ISrcNode fFolderBuild = ISrcNode.NULL;
  protected ISrcNode fFolderLocale = ISrcNode.NULL;

  /**
   * Set in turn by the GEN and BS loops and read by path resolution, createPage and ExportLoc;
   * after the loops it stays on the last generator until reset.
   */
  protected XGenerator fCurrentGenerator = null;

  /**
   * Null means "not prepared": xPrepareGen rebuilds all its derived state only while this is null,
   * and initDestination and wResetAfterGenerate clear it.
   */
  protected IAgtDialogNavigable fRootDialog = null;

  protected boolean fAppMakeMode = false;

  /**
   * Derived from the "mode" property in xPrepareGen; fTestUniverse is only set in test mode.
   */
  protected boolean fTestMode = false;
  protected String fTestUniverse;
  protected boolean fLaunchTestOnly = false;
  protected boolean fBuildSS = true;
  protected boolean fBuildES = true;
  /**
   * Raw list first filled with generator agents by listAllGenerators, then overwritten in place
   * with XGenerator wrappers.
   */
  protected List fListGen = null;
  protected boolean fBuildWspMeta = true;
  /**
   * Starts at 0, which createPage and both path resolvers reject, so a phase method must run
   * before any page or resource is placed.
   */
  protected int fPhase = 0;

  protected String fRootPathSs = null;
  protected String fRootPathBs = null;
  protected String fChromeCode = null;
  protected String fModelKey = null;
  /**
   * One checksum object reused by both xZipComputeCrc overloads and reset on each call.
   */
  protected CRC32 fCRC32 = null;

  /**
   * Cache from destination key to destination uri for copyXxxPath2DestUri, so a resource already
   * exported is not produced again; cleared on each destination init and reset.
   */
  protected java.util.Map fResources = new HashMap();

  protected ILocalizer fLocalizer = new Localizer();
  protected FormatProvider fLocalizerFormats = DefaultFormatProvider.initDefaultInlineFormatsProvider(null);

  protected AgregatedDictionary fDictionary = null;

  public HModelGenerator() {
    // Unresolvable commands go to ErrorLoc instead of failing the generation.
    fLocalizer.setCommandErrorHandler(new ErrorLoc());
    fLocalizer.setThrowExceptionOnError(0);
  }
  
  @Override
  public boolean initDestination(){
  	// Only a successful base init clears the cached state and reloads the dictionaries.
  	if(super.initDestination()){
  		fRootDialog = null;
  		fListGen = null;
      fResources.clear();
      xInitDictionaries();
  		return true;
  	}else
  		return false;
  }
  
  protected void xInitDictionaries(){
    // A fresh aggregated dictionary is built on each call; with no List property it stays null,
    // and the localizer is updated in either case.
    fDictionary = null;
    Object vXliffSources = this.getProperty(PROP_XLIFFSOURCES);
    if(vXliffSources != null && vXliffSources instanceof List){
      fDictionary = new AgregatedDictionary();
      List vListSrc = (List) vXliffSources;
      for(int i = 0; i < vListSrc.size(); i++){
        xLoadDictionary((ISrcNode) vListSrc.get(i), fDictionary);
      }
    }
    fLocalizer.setDictionary(fDictionary);
  }

  /**
   * Walks the given node recursively. Status 2 is treated as a folder whose children are visited,
   * and status 1 as a file, parsed only when it ends with the xliff extension. A file that fails
   * to parse is logged and skipped, and the rest still load.
   */
  protected void xLoadDictionary(ISrcNode pSrc, AgregatedDictionary pDic){
    if(pSrc == null) return;
    int vStatus= pSrc.getContentStatus();
    if(vStatus == 2){
      List vCh = new ArrayList();
      pSrc.listChildrenNodes(vCh);
      for(int i = 0; i < vCh.size(); i++){
        xLoadDictionary((ISrcNode) vCh.get(i), pDic);
      }
    }else if(vStatus == 1 && pSrc.getContentName().endsWith(sXliffExtension)){
      MultiUriSourceDictionary vNewDic = new MultiUriSourceDictionary();
      Xliff2MultiUriSourceDicBuilder vDicBuilder = new Xliff2MultiUriSourceDicBuilder();
      vDicBuilder.setDictionary(vNewDic);
			XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
      try{
        vReader.setContentHandler(vDicBuilder);
        vReader.parse(new InputSource(pSrc.newInputStream(false)));
        pDic.add(vNewDic);
      }catch(Exception e){
        LogMgr.publishException(e, "Xliff dictionnary loading failed : " + pSrc.getSrcUri());
      }finally {
        // The pooled reader goes back to the pool whether parsing succeeds or fails.
        PoolXmlReader.singleton().freeXmlReader(vReader);
      }
    }
  }

  @Override
  protected void wResetAfterGenerate(){
  	// Drops all per-run state, including the localizer's dictionary and handler, so the next run
  	// starts from xPrepareGen again.
  	super.wResetAfterGenerate();
    fDictionary = null;
  	fRootDialog = null;
  	fListGen = null;
  	fResources.clear();
    fLocalizer.setDictionary(null);
    fLocalizer.setLocalizerHandler(null);
    fCurrentGenerator = null;
  }
  
  @Override
  public void wDeleteDynamicFiles(IContext pContext) throws Exception{
  	wResetDestination(pContext);
  }
  
	@Override
	protected void wResetDestination(IContext pContext) throws Exception {
		try{
			xPrepareGen(pContext);
			if(fTestMode){
				if(fLaunchTestOnly)
					return;
				fBuildSS = true;
				xRemoveDst(fFolderSs);
				java.lang.Object vBuildEs = pContext.getContextProperty(OPTIONTEST_BUILD_ES);
				// An absent option builds ES; only the exact text "false" skips it, so "no" still
				// builds.
				fBuildES = vBuildEs == null || !"false".equals(vBuildEs.toString());
				if(fBuildES)
					xRemoveDst(fFolderEs);
				xRemoveDst(fFolderRootBs);			
			}else
				xRemoveDst(fDestRoot);
		} catch (Exception e) {
		  throw (Exception) LogMgr.addMessage(new DestLockException(e), LogMgr.getMessage(e));
		} 
	}
	
	public List<XGenerator> wGetListGenerators(){
	  return fListGen;
	}
	
  @Override
  public String getDestOneStreamContentType() throws Exception{
    return "application/octet-stream";
  }
  
  @Override
  public String getDestOneStreamName() throws Exception{
    // Returns the first child name ending with the pack extension, or null when there is none.
    List vCh = fDestRoot.listChildrenNames(null, 1);
    for (int i = 0; i < vCh.size(); i++) { 
      String vName = (String) vCh.get(i);
      if(vName.endsWith(EXTENSION_PACK))
        return vName;
    }
    return null;
  }

  @Override
  public IByteStream getDestOneStream(Object pOptions) throws Exception{
    List vCh = new ArrayList();
    fDestRoot.listChildrenNodes(vCh);
    for (int i = 0; i < vCh.size(); i++) { 
      ISrcNode vWspPack = (ISrcNode) vCh.get(i);
      if(vWspPack.getSrcUri().endsWith(EXTENSION_PACK))
        return new InputStreamByteStream(vWspPack.newInputStream(false));
    }
    return null;
  } 
  
  @Override
  public String copyXxxPath2DestUri(String pUrlLogique, IDialog pDialog, Object pOwner) throws Exception {
    if(pUrlLogique == null)
      return "";
    try {    
      String vUrlSrc = null;
      ISrcNode vSrc = null;
      
      String vDestPath = null;
      ISrcNode vDst = null;
      String vDestUri = null;
   
      int vIdx =  pUrlLogique.indexOf("dst=");
      if (vIdx < 0)
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'dst' : " + pUrlLogique);    
      int vIdx2 = pUrlLogique.indexOf(';',vIdx);
      // The value runs from just after "dst=" to the next ';', or to the end of the string.
      vDestPath = (vIdx2 > 0)?pUrlLogique.substring(vIdx+4, vIdx2):pUrlLogique.substring(vIdx+4);

      // lastIndexOf searches backwards from the start of the dst value, so these flags are only
      // seen when they are written before "dst=".
      boolean vIsMutableDst = pUrlLogique.lastIndexOf("mutabledst=",vIdx+4) >= 0;
      boolean vIsOverideDst = pUrlLogique.lastIndexOf("overidedst=",vIdx+4) >= 0;

      vDestUri = resolveDestPath2DestUri(vDestPath);

      // A mutable destination is cached per full parameter string, so different sources sharing
      // one dst each get their own copy; otherwise the dst uri alone is the key.
      String vKey;
      if(vIsMutableDst)
        vKey = vDestUri + ";" + pUrlLogique;
      else
        vKey = vDestUri;
      // overidedst bypasses the cache so the content is produced again.
      if(! vIsOverideDst ){
        String vUriInCache = (String) fResources.get(vKey);
        if (vUriInCache != null)
          return vUriInCache;
      }
           
      vIdx =  pUrlLogique.indexOf("src=");
      if (vIdx < 0)
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : " + pUrlLogique);        
      vIdx2 = pUrlLogique.indexOf(';',vIdx);
      vUrlSrc = (vIdx2 > 0)?pUrlLogique.substring(vIdx+4, vIdx2):pUrlLogique.substring(vIdx+4);

      vUrlSrc = ((IAgent)pOwner).resolveAlias(vUrlSrc);
      // An alias that resolves to an empty string, or a source whose status is -1 or lower,
      // exports nothing.
      if (vUrlSrc.equals(""))
        return "";
      vSrc = SrcFeaturePaths.findNodeByPath(((IAgent)pOwner).getSrc(), vUrlSrc, false);      
      int vStatusSrc = vSrc.getContentStatus();
      if(vStatusSrc <=-1)
        return "";
      
      vDst = getDestRoot().findNodeByUri(vDestUri);   
      int vStatusDst = vDst.getContentStatus();
      // A mutable destination that already exists gets a fresh sibling name. The name is split at
      // the first '.' after index 0, so "pic.min.png" is retried as "../pic_<id>.min.png" until a
      // name with status -1 is found.
      if(vIsMutableDst && vStatusDst != -1) {
        String vName = vDst.getContentName();                    
        String vExt = "";
        int vInsertPoint = vName.indexOf('.', 1);
        if(vInsertPoint > 0) {
          vExt = vName.substring(vInsertPoint);
          vName = vName.substring(0, vInsertPoint);
        }
        do {
          String vId = encodeId((int)(Math.random() * 456975));
          vDst = SrcFeaturePaths.findNodeByPath(vDst, "../" + vName + '_' + vId + vExt, false);
          vStatusDst = vDst.getContentStatus();
        } while(vStatusDst != -1);         
        vDestUri = vDst.getSrcUri();
      }
      
      // The uri is cached before any content is produced.
      fResources.put(vKey, vDestUri);
      
      // An existing file is never rewritten, and an existing folder is only written again when
      // overidedst is set.
      if(vStatusDst == 1 || ( ! vIsOverideDst && vStatusDst == 2)){
        return vDestUri;    
      }
      
      vIdx =  pUrlLogique.indexOf("transform=");
      if (vIdx < 0) {
        // Icons are built only from a non-folder source whose parameters contain
        // ";buildIcon=true".
        vIdx = vStatusSrc == 2 ? -1 : pUrlLogique.indexOf(";buildIcon=true");
        if(vIdx < 0){
          try{
          	// A folder copied onto an existing folder is merged by xOverideFolder; anything else
          	// is copied with replacement.
          	if(vStatusSrc == 2 && vStatusDst == 2)
          		xOverideFolder(vSrc, vDst);
          	else
          		SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
          }catch(Exception e){
            LogMgr.addMessage(e, "Echec à la copie de la ressource '" + pUrlLogique + "' d'Url '" + vUrlSrc + "' dans " + pDialog, ILogMsg.LogType.Warning);
            addTrace(LogMgr.getMessage(e));        
            // A failed copy removes the partial destination, but the uri is still returned.
            try{xRemoveDst(vDst);}catch(Exception ee){}
          }
        }else{
          try{
            xBuildIcon(vSrc, vDst);
          }catch(Exception e){
            LogMgr.addMessage(e, "Echec à la création du jeu d'icone à partir de '" + pUrlLogique + "' d'Url '" + vUrlSrc + "' dans " + pDialog, ILogMsg.LogType.Warning);
            addTrace(LogMgr.getMessage(e));        
            try{xRemoveDst(vDst);}catch(Exception ee){}
          }        
        }
      }else{
        // The transform parameters are parsed from "transform=" to the end of the string.
        HTransformParams vTransform = HTransformParams.hNewParamsTransformByQueryString(pUrlLogique.substring(vIdx), null);
        IByteStream vStream = SrcFeatureTransform.transformContent(vSrc, vTransform);
        if(vStream == null)
          addTrace("Can't find transformation for " + pUrlLogique, ILogMsg.LogType.Warning);
        else
        	try{
            java.io.OutputStream vOutputStream = vDst.newOutputStream(false);
            try{
              vStream.writeIn(vOutputStream);
            }finally{
              if(vOutputStream != null)
                vOutputStream.close();
            }
          }finally{
        	  if(vStream != null)
              vStream.closeStream();
          }
      }
            
      return vDestUri;
      
    } catch (Exception e) {
      LogMgr.addMessage(e, "Echec à la transformation de la ressource '" + pUrlLogique + "' dans " + pDialog + ".", ILogMsg.LogType.Warning);
      addTrace(LogMgr.getMessage(e));
      return "";
    } 
      
   }
    
  /**
   * Writes the source as icovalid.png in the destination folder, then builds three 23x16 variants
   * with an overlay from sOverlaysImg at the lower right, at (12,5)-(22,15). The error overlay
   * comes from sprite cell x 0-10, warning from 10-20 and unvalid from 20-30.
   */
  protected void xBuildIcon(ISrcNode pSrc, ISrcNode pDst) throws Exception{
    
    File vFolderDst = new File(SrcFeatureAlternateUrl.getFilePath(pDst));
    vFolderDst.mkdirs();
    File vImgDst = new File(vFolderDst, "icovalid.png"); 
    SrcFeatureStreams.writeTo(pSrc, new FileOutputStream(vImgDst), true);

    BufferedImage vImBase = ImageIO.read(vImgDst);
    int vWBase = vImBase.getWidth();
    int vHBase = vImBase.getHeight();
    
    
    // Copies the base image's properties so each built image keeps them.
    Hashtable vProps = null;
    String [] vPropsNames = vImBase.getPropertyNames();
    if(vPropsNames != null){
      vProps = new Hashtable();
      for(int i = 0; i < vPropsNames.length; i++){
        vProps.put(vPropsNames[i], vImBase.getProperty(vPropsNames[i]));
      }
    }
    BufferedImage vBuiltImg = new BufferedImage(vImBase.getColorModel(), vImBase.getColorModel().createCompatibleWritableRaster(23, 16), false, vProps);
    Graphics vGraph = vBuiltImg.createGraphics();
    // The base is drawn at its own size onto a 23x16 raster, so a base of another size is cropped
    // or padded, and icovalid.png is rewritten with that 23x16 result.
    vGraph.drawImage(vImBase, 0, 0, vWBase, vHBase, null);
    if(vWBase != 23 || vHBase != 16)
      ImageIO.write(vBuiltImg, "png", new File(vFolderDst, "icovalid.png"));
    // The error overlay is drawn on the same image after the valid version has been written.
    vGraph.drawImage(sOverlaysImg, 12, 5, 22, 15, 0, 0, 10, 10, null);
    ImageIO.write(vBuiltImg, "png", new File(vFolderDst, "icoerror.png"));
    vGraph.dispose();

    vBuiltImg = new BufferedImage(vImBase.getColorModel(), vImBase.getColorModel().createCompatibleWritableRaster(23, 16), false, vProps);
    vGraph = vBuiltImg.createGraphics();
    vGraph.drawImage(vImBase, 0, 0, vWBase, vHBase, null);
    vGraph.drawImage(sOverlaysImg, 12, 5, 22, 15, 10, 0, 20, 10, null);
    ImageIO.write(vBuiltImg, "png", new File(vFolderDst, "icowarning.png"));
    vGraph.dispose();

    vBuiltImg = new BufferedImage(vImBase.getColorModel(), vImBase.getColorModel().createCompatibleWritableRaster(23, 16), false, vProps);
    vGraph = vBuiltImg.createGraphics();
    vGraph.drawImage(vImBase, 0, 0, vWBase, vHBase, null);
    vGraph.drawImage(sOverlaysImg, 12, 5, 22, 15, 20, 0, 30, 10, null);
    ImageIO.write(vBuiltImg, "png", new File(vFolderDst, "icounvalid.png"));
    vGraph.dispose();
    
  }

  @Override
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    return resolveDestUri2DestUrl(pDestUri, fPhase);
  }

  public String resolveDestUri2DestUrl(String pDestUri, int pPhase) throws Exception {
    if(pDestUri != null && pDestUri.length() != 0){
      if(pPhase == 10 || pPhase == 50){
        if(SrcFeatureUris.isAncestor(fFolderRootBs.getSrcUri(), pDestUri))
          return fRootPathBs.concat(pDestUri.substring(fFolderRootBs.getSrcUri().length()));
        else 
          return fRootPathSs.concat(pDestUri.substring(fFolderSs.getSrcUri().length()));
        
      }else if(pPhase == 20){        
        if(pDestUri.startsWith(fFolderEsContent.getSrcUri()))
          return "chrome://" + fChromeCode + "/content" + pDestUri.substring(fFolderEsContent.getSrcUri().length()); 
        else
          throw new Exception("ES phase : uri not allowed : " + fFolderEsContent.getSrcUri());
        
      }else if(pPhase == 40){      	      	
        // In GEN the publish folder is checked first. Cutting at length - 1 keeps its leading '/':
        // a publish uri ".../ui.doss/" and a destination ".../ui.doss/a.png" give "/a.png". Then
        // bs uris go through fRootPathBs, and the rest through the generator's root path relative
        // to its folder.
        if(pDestUri.startsWith(fCurrentGenerator.getDestUriPublishFile()))
          return pDestUri.substring(fCurrentGenerator.getDestUriPublishFile().length() - 1);
        else if(pDestUri.startsWith(fFolderRootBs.getSrcUri())) {       
          return fRootPathBs.concat(pDestUri.substring(fFolderRootBs.getSrcUri().length()));
        }else
          return fCurrentGenerator.getRootPathGen().concat(pDestUri.substring(fCurrentGenerator.getFolder().getSrcUri().length()));
       
      }else if(pPhase == 30){
        return fRootPathBs.concat(pDestUri.substring(fFolderRootBs.getSrcUri().length()));
      }else 
        throw new Exception("phase inconnue : " + pPhase);
    }else 
      return pDestUri;
  }  

  @Override
  public void setDestRoot(ISrcNode pDocServeur) throws Exception {
    // build and model.locale are resolved from the unwrapped root, so files written there bypass
    // localization. The other folders are resolved after wrapping, so their content passes through
    // the SourceLocalizer.
    super.setDestRoot(pDocServeur);
    fFolderBuild = fDestRoot.findNodeChild("build");
    fFolderLocale = fDestRoot.findNodeChild("model.locale");
    fDestRoot = wrapLocalizer(fDestRoot);
    fFolderSs = fDestRoot.findNodeChild("ss");
    fFolderEs = fDestRoot.findNodeChild("es");
    fFolderRootBs = fDestRoot.findNodeChild("bs");
    fFolderRootGen = fDestRoot.findNodeChild("gen");
    fFolderWspType = fDestRoot.findNodeChild("wsptype");
  }

 /**
  * Wraps a node so that content written under it is localized.
  */
 protected ISrcNode wrapLocalizer(ISrcNode pSrc){
   if(! sDisableLocalization)
     return new SourceLocalizer(pSrc, fLocalizer, fLocalizerFormats);
   else
     return pSrc;
 }
 /**
  * Wraps a writer only when the format provider knows a format for that uri name, for example
  * "packdesc.xml"; otherwise the writer is returned unchanged.
  */
 protected java.io.Writer wrapLocalizer(java.io.Writer pSrc, String pUri) throws Exception {
   if( ! sDisableLocalization){
     IL10nFormat vFormat = fLocalizerFormats.getFormatForUriSource(pUri);
     if(vFormat != null)
       return fLocalizer.initSource(pUri, vFormat, null, pSrc).wrapLocalizerAsWriter();
   }
   return pSrc;
 }
  
  /**
   * Merges a source folder into an existing one: folder pairs are merged recursively, and only
   * children missing in the destination (status -1) are copied, so existing destination files are
   * kept.
   */
  protected void xOverideFolder(ISrcNode pSrc, ISrcNode pDst) throws Exception{
  	ArrayList vList = new ArrayList();
  	pSrc.listChildrenNodes(vList);
  	for(int i = 0; i < vList.size(); i++){
  		ISrcNode vSrcCh = (ISrcNode) vList.get(i);
  		ISrcNode vDstCh = pDst.findNodeChild(vSrcCh.getContentName());
  		int vStatusDst = vDstCh.getContentStatus();
  	  if(vSrcCh.getContentStatus() == 2 && vStatusDst == 2)
  	  	xOverideFolder(vSrcCh, vDstCh);
  	  else if(vStatusDst == -1){
  	  	SrcFeatureCopyMove.copy(vSrcCh, vDstCh, SrcFeatureCopyMove.ITEB_REPLACE);
  	  }
  	}  
  }

  @Override
  public IPage createPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception {
    Page vResult = findOrAddPage(pDialog, pTemplatePage);
    if(vResult.isDone()) 
      return vResult;
    ISrcNode vRoot = null;
    String vPathFile = pDialog.getPageUrl();
    switch (fPhase){
      case PHASE_ES :
        if(vPathFile == null || !vPathFile.startsWith("content/"))
          throw new Exception("L'url de destination de la page '" + vPathFile + "' ne commence pas par 'content/'. " + pDialog);
        vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fFolderEsContent, vPathFile.substring(8), false));            
        break;
      case PHASE_BS :
        if(vPathFile == null) 
          throw new Exception("L'url de destination de la page n'est pas spécifié pour le dialogue : " + pDialog);
        if(vPathFile.startsWith(ALIASDESTPATH_INBS))
          vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fFolderRootBs, vPathFile.substring(ALIASDESTPATH_INBS.length()), false));
        else
          vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fFolderRootBs, vPathFile, false));            
        break;
      case PHASE_SS :
        if(vPathFile == null){
          String vExt = pTemplatePage != null ? pTemplatePage.getExtFileName(pDialog) : "";
          vResult.setDestFile(SrcFeatureRandom.newRandomFile(fFolderSs, "a", vExt));
        } else if(vPathFile.startsWith(ALIASDESTPATH_INBS))
        	vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fFolderRootBs, vPathFile.substring(ALIASDESTPATH_INBS.length()), false));
        else
          vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fFolderSs, vPathFile, false));            
        break;
      case PHASE_GEN :
        if(vPathFile == null) 
          throw new Exception("L'url de destination de la page n'est pas spécifié pour le dialogue : " + pDialog);
        else if(vPathFile.startsWith(ALIASDESTPATH_INBS))
          vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fFolderRootBs, vPathFile.substring(ALIASDESTPATH_INBS.length()), false));
        else
          vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fCurrentGenerator.getFolder(), vPathFile, false));
        break;
      case PHASE_WSPTYPE : 
        vRoot = fFolderWspType;
        if(vPathFile == null){
          String vExt = pTemplatePage != null ? pTemplatePage.getExtFileName(pDialog) : "";
          vResult.setDestFile(SrcFeatureRandom.newRandomFile(vRoot, "a", vExt));
        } else
          vResult.setDestFile(SrcFeaturePaths.findNodeByPath(vRoot, vPathFile, false));
        break;
      default:
        throw new Exception("phase non g\u00e9r\u00e9e dans wNewPageResultat : " + fPhase);
    }
    return vResult;
  }
   
  /**
   * Runs only while fRootDialog is null. It reads the mode, finds the root generation agent
   * through the context adapter, computes the chrome code, model key and root paths, and lists the
   * generators. Because fBuildES is reset only here, a later fBuildES=false from wResetDestination
   * survives into xGenerate as long as fRootDialog is not cleared in between.
   */
  protected void xPrepareGen(IContext pContext) throws Exception{
    if(fRootDialog == null){
      String vMode = ( String ) getProperty( "mode" );
      
      ICtxAdapterAgtProvider vAgtProvider = pContext.getAdapted(ICtxAdapterAgtProvider.class);
      IAgent vAgent = vAgtProvider.getAgtPrincByRef(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, pContext);
      if( vAgent == null ){
        throw LogMgr.newException( "L'agent racine de la g\u00e9n\u00e9ration est introuvable." );
      }
      
      fRootDialog = ( IAgtDialogNavigable )vAgent.newDialog(); 
      // The root dialog starts with an empty hierarchy and the generation context; every later
      // dialog is created from it.
      fRootDialog.setHierarchy( new ArrayList() );
      fRootDialog.setContext(pContext);
      IAgent vAg = fRootDialog.goToAgent("@@/chromeCode");
      fChromeCode = ((IAgentComputor)vAg).computeAsString(fRootDialog, null);
      vAg = fRootDialog.goToAgent("@@/key");
      fModelKey = ((IAgentComputor)vAg).computeAsString(fRootDialog, null);
            
      fLaunchTestOnly = vMode != null && vMode.equalsIgnoreCase( MODE_LAUNCHTEST );
      // For example, mode "launchTest" sets both flags, "TEST" sets only fTestMode, and null sets
      // neither.
      fTestMode = fLaunchTestOnly || vMode != null && vMode.equalsIgnoreCase( MODE_TEST );
      fTestUniverse = fTestMode ? (String) getProperty( OPTIONTEST_TESTCONTEXT ) : null;
      
      // es/content/<chromeCode>; fFolderEs must already be set by setDestRoot.
      fFolderEsContent = SrcFeaturePaths.findNodeByPath(fFolderEs, "content/".concat(fChromeCode), false);                    
    
      vAg = fRootDialog.goToAgent("@@/rootPathSs");
      fRootPathSs = ((IAgentComputor) vAg).computeAsString(fRootDialog, null);
      vAg = fRootDialog.goToAgent("@@/rootPathBs");
      fRootPathBs = ((IAgentComputor) vAg).computeAsString(fRootDialog, null);
      
      fBuildSS = true;
      fBuildES = true;

      String vAppMake = (String) getProperty("appMake");
      // Only the exact text "true" turns app-make mode on.
      fAppMakeMode = vAppMake != null ? vAppMake.equals("true") : false;

      fListGen = new ArrayList( );
      listAllGenerators( new ArrayList( ), fListGen, vAgent, fRootDialog );

      for(int i = 0; i < fListGen.size(); i++){
      	// Wraps in place so that indices and discovery order stay the same.
      	fListGen.set(i, new XGenerator((IAgent) fListGen.get(i)));
      }
      
      if(fTestMode){
        String vGenToSkip = (String) pContext.getContextProperty(OPTIONTEST_SKIP_GENERATORS);
        if(vGenToSkip != null){
          // The option is a space-separated list of codes; for "g1 g3" the first generator with
          // code g1 and the first with code g3 are removed.
          StringTokenizer vTk = new StringTokenizer(vGenToSkip, " ");
          while(vTk.hasMoreTokens()){
            String vCodeGen = vTk.nextToken();
            for(int i = 0; i < fListGen.size(); i++){
            	XGenerator vGen = (XGenerator) fListGen.get(i);
            	if(vGen.getCode().equals(vCodeGen)){
                fListGen.remove(i);
                break;
            	}
            }                
          }
        }
      }
    }
  }
  
  @Override
  protected void xGenerate(IContext pContext) throws Exception {

    xPrepareGen(pContext);
    
    if(fTestMode)
      sLockGenForTests.lock();
    try{
      if(fTestMode){
        if(sTestProcess != null){
          sTestProcess.destroy();
          // In launch-only mode a short pause follows the destroy before the new process starts.
          if(fLaunchTestOnly)
            try{Thread.sleep(300);}catch(Exception e){}
        }
        if(sTestLastUniverse != null)
          try{
            HUniversMgr.hUnloadUnivers(sTestLastUniverse);
          }catch(Exception e){
            LogMgr.publishException(e);
          }
      }

      ExportLoc vExportLoc = null;
      // Texts are collected only for normal builds; in test or app-make mode FilterUri gets a null
      // sub-handler.
      if(! fTestMode && ! fAppMakeMode)
        vExportLoc = new ExportLoc();

      fLocalizer.setLocalizerHandler(new FilterUri(vExportLoc));

      if(!fLaunchTestOnly){
        if(fBuildSS){
          xGenerateSs();
          xGenerateWspType();
        }
        
        if(fBuildES){
          xGenerateEs();
        }            
          
        xGenerateGen();
      }
      

      if(fTestMode)
        xLaunchTest();
      else
        xMakeWspPack();
      
      if(vExportLoc != null)
        vExportLoc.export(fFolderLocale);
        
    } finally {
      if(fTestMode)
        sLockGenForTests.unlock();
    }
  }
   
  protected void xMakeWspPack() throws Exception {
    // Pack layout: a brick holding the ES output, plus wsptype, ss, bs, one folder per generator
    // and free resources, each listed as a res in packdesc.xml. packdesc is buffered in memory and
    // written as the last zip entry, because its resList is only complete at the end.
    fPhase = PHASE_PACKMAKE;

    // Each of these values falls back to its default when its agent is missing or is not a
    // computor.
    String vVersion = "0.0.0";
    IAgent vAgent = fRootDialog.goToAgent("@@/version");
    if(vAgent != null && vAgent instanceof IAgentComputor)
      vVersion = ((IAgentComputor) vAgent).computeAsString(fRootDialog, null);
    
    String vLang = "zxx";
    vAgent = fRootDialog.goToAgent("@@/langWsp");
    if(vAgent != null && vAgent instanceof IAgentComputor)
      vLang = ((IAgentComputor) vAgent).computeAsString(fRootDialog, null);
    
    String vUriWsp = fChromeCode;
    vAgent = fRootDialog.goToAgent("@@/uri");
    if(vAgent != null && vAgent instanceof IAgentComputor)
      vUriWsp = ((IAgentComputor) vAgent).computeAsString(fRootDialog, null);

    String vNameWsp = fChromeCode;
    vAgent = fRootDialog.goToAgent("@@/nameWsp");
    if(vAgent != null && vAgent instanceof IAgentComputor)
      vNameWsp = ((IAgentComputor) vAgent).computeAsString(fRootDialog, null);

    // Pack name is "<uri>_sc" + framework major and medium version + ".wsppack".
    ISrcNode vWspPack = fDestRoot.findNodeChild(vUriWsp + "_sc" + ScFramework.getFrameworkVersion().getMajorVersion() + ScFramework.getFrameworkVersion().getMediumVersion() + EXTENSION_PACK);      
    ZipOutputStreamClosableByEntry vWspPackStream = new ZipOutputStreamClosableByEntry(vWspPack.newOutputStream(false));
    try{
      OutputStreamBlob vPackdescStream = new OutputStreamBlob();
      // The packdesc writer is localized under the name "packdesc.xml".
      IXmlWriter vPackdescXmlWriter = new XmlWriterAppendable(wrapLocalizer(new OutputStreamWriter(vPackdescStream, "UTF-8"), "packdesc.xml"));
      vPackdescXmlWriter.writeStartTag("packdesc");
      vPackdescXmlWriter.writeAttribute("version", "4.0");
      vPackdescXmlWriter.writeAttribute("title", vNameWsp);
      vPackdescXmlWriter.writeEndOpenTag();
      vPackdescXmlWriter.writeStartTag("framework");
      vPackdescXmlWriter.writeAttribute("optimal", ScFramework.getFrameworkVersion().toString());
      // The minimum framework is major.medium, and the maximum matches any version within it.
      vPackdescXmlWriter.writeAttribute("min", ScFramework.getFrameworkVersion().getMajorVersion() + "." + ScFramework.getFrameworkVersion().getMediumVersion());
      vPackdescXmlWriter.writeAttribute("max", ScFramework.getFrameworkVersion().getMajorVersion() + "." + ScFramework.getFrameworkVersion().getMediumVersion() + ".*");
      vPackdescXmlWriter.writeEndEmptyTag();
      
      vPackdescXmlWriter.writeOpenTag("resList");
      
      // The CRC is computed while the brick bytes are written, so the brick can later be added to
      // the pack as a STORED entry without another read.
      CRC32 vCrc = new CRC32();
      String vClientBrickName = fChromeCode.concat(".brick");
      ISrcNode vClientBrick = fFolderBuild.findNodeChild(vClientBrickName);        
      ZipOutputStreamClosableByEntry vClientBrickStream = new ZipOutputStreamClosableByEntry(new CheckedOutputStream(vClientBrick.newOutputStream(false), vCrc));
      try{
        // Switches to ES so that pages flushed while building the brick resolve under es content;
        // the finally block restores PACKMAKE.
        fPhase = PHASE_ES;
        IAgent vInstallRdfAgt = fRootDialog.goToAgent("@@/scenari.mf");
        if(vInstallRdfAgt != null && vInstallRdfAgt instanceof IAgentComputor){
          ZipEntry vEntry = new ZipEntry("scenari.mf");
          vEntry.setTime(System.currentTimeMillis());
          vClientBrickStream.putNextEntry(vEntry);
          // Closing the writer only ends the zip entry, because the stream is a
          // ZipOutputStreamClosableByEntry; the manifest below is not localized.
          Writer vWr = wrapLocalizer(new OutputStreamWriter(vClientBrickStream, "UTF-8"), "scenari.mf.properties");
          ((IAgentComputor) vInstallRdfAgt).computeAsData(fRootDialog, null).writeValue(vWr);
          vWr.close(); 
        }     
        
        IAgent vInstallManifestAgt = fRootDialog.goToAgent("@@/chrome.manifest");
        if(vInstallManifestAgt != null && vInstallManifestAgt instanceof IAgentComputor){
          ZipEntry vEntry = new ZipEntry("chrome.manifest");
          vEntry.setTime(System.currentTimeMillis());
          vClientBrickStream.putNextEntry(vEntry);
          Writer vWr = new OutputStreamWriter(vClientBrickStream, "UTF-8");
          ((IAgentComputor) vInstallManifestAgt).computeAsData(fRootDialog, null).writeValue(vWr);
          vWr.close(); 
        }

        wTreatStackPages();
            
        ISrcNode vJarPack = fFolderBuild.findNodeChild(fChromeCode.concat(".jar"));        
        // The jar is a plain ZipOutputStream whose content entries are STORED, with CRCs computed
        // by xZipSource, and it is added to the brick under chrome/.
        java.util.zip.ZipOutputStream vJarPackStream = new ZipOutputStream(vJarPack.newOutputStream(false));
        try{
          xZipSource(vJarPackStream, fFolderEs.findNodeChild("content"), "content/", true);
        }finally {
          vJarPackStream.close();
        }
        xZipSource(vClientBrickStream, vJarPack, "chrome/".concat(vJarPack.getContentName()), false);
                
        xZipSource(vClientBrickStream, fFolderEs.findNodeChild("modules"), "modules", false);
        vClientBrickStream.closeEntry();
        
        IAgent vKeyResMozBrick = fRootDialog.goToAgent("@@/keyResMozBrick");        
        vPackdescXmlWriter.writeStartTag("res");
        vPackdescXmlWriter.writeAttribute("key", ((IAgentComputor) vKeyResMozBrick).computeAsString(fRootDialog, null));
        vPackdescXmlWriter.writeAttribute("version", vVersion);
        vPackdescXmlWriter.writeAttribute("lang", vLang);
        vPackdescXmlWriter.writeAttribute("url", vClientBrickName);
        vPackdescXmlWriter.writeEndEmptyTag();        

      }finally{
        vClientBrickStream.closeZip();
        fPhase = PHASE_PACKMAKE;
      }
      // A STORED entry needs its size and CRC set before data is written; both come from the
      // finished brick file.
      long vClientBrickCrc = vCrc.getValue();
      vCrc.reset();
      ZipEntry vEntry = new ZipEntry(vClientBrickName);
      vEntry.setTime(System.currentTimeMillis());
      vEntry.setMethod(ZipEntry.STORED);
      vEntry.setSize(vClientBrick.getContentSize());
      vEntry.setCrc(vClientBrickCrc);
      vWspPackStream.putNextEntry(vEntry);
      StreamUtils.write(vClientBrick.newInputStream(false), vWspPackStream);
      vWspPackStream.closeEntry();

      // App-make mode also leaves a copy of wsptype.xml in the destination root as
      // "<uri>.wsptype".
      if(fAppMakeMode)
        SrcFeatureCopyMove.copy(fFolderWspType.findNodeChild("wsptype.xml"), fDestRoot.findNodeChild(vUriWsp + ".wsptype"), SrcFeatureCopyMove.ITEB_REPLACE);
      xZipSource(vWspPackStream, fFolderWspType, "wsptype", false);

      vAgent = fRootDialog.goToAgent("@@/keyResWsp");
      vPackdescXmlWriter.writeStartTag("res");
      vPackdescXmlWriter.writeAttribute("key", ((IAgentComputor) vAgent).computeAsString(fRootDialog, null));
      vPackdescXmlWriter.writeAttribute("version", vVersion);
      vPackdescXmlWriter.writeAttribute("lang", vLang);
      vPackdescXmlWriter.writeAttribute("url", "wsptype");
      vPackdescXmlWriter.writeEndEmptyTag();

      // ss and bs go into the pack only when they exist as folders (status 2); wsptype is always
      // added.
      if(fFolderSs.getContentStatus() == 2){
        xZipSource(vWspPackStream, fFolderSs, "ss", false);
        vAgent = fRootDialog.goToAgent("@@/keyResSs");        
        vPackdescXmlWriter.writeStartTag("res");
        vPackdescXmlWriter.writeAttribute("key", ((IAgentComputor) vAgent).computeAsString(fRootDialog, null));
        vPackdescXmlWriter.writeAttribute("version", vVersion);
        vPackdescXmlWriter.writeAttribute("lang", vLang);
        vPackdescXmlWriter.writeAttribute("url", "ss");
        vPackdescXmlWriter.writeEndEmptyTag();
      }

      if(fFolderRootBs.getContentStatus() == 2){
				xZipSource(vWspPackStream, fFolderRootBs, "bs", false);
        vAgent = fRootDialog.goToAgent("@@/keyResBs");        
        vPackdescXmlWriter.writeStartTag("res");
        vPackdescXmlWriter.writeAttribute("key", ((IAgentComputor) vAgent).computeAsString(fRootDialog, null));
        vPackdescXmlWriter.writeAttribute("version", vVersion);
        vPackdescXmlWriter.writeAttribute("lang", vLang);
        vPackdescXmlWriter.writeAttribute("url", "bs");
        vPackdescXmlWriter.writeEndEmptyTag();
      }
            
      List<XGenerator> vListGen = wGetListGenerators();
      for(int i=0; i<vListGen.size(); i++){
        XGenerator vGenerator = vListGen.get(i);
      	// The "gen/" folder entry is added once, before the first generator.
      	if(i == 0)
          xZipAddFolderEntry(vWspPackStream, "gen/");
        String vUrl = "gen/" + vGenerator.getFolder().getContentName();
        xZipSource(vWspPackStream, vGenerator.getFolder(), vUrl, false);
        
        vPackdescXmlWriter.writeStartTag("res");
        vPackdescXmlWriter.writeAttribute("key",vGenerator.getKeyResGen());
        vPackdescXmlWriter.writeAttribute("version", vVersion);
        vPackdescXmlWriter.writeAttribute("lang", vLang);
        vPackdescXmlWriter.writeAttribute("url", vUrl);
        vPackdescXmlWriter.writeEndEmptyTag();
      }
      
      IAgent vAg = fRootDialog.goToAgent("@@/listFreeRes");       
      if(vAg != null) {
        Node vNode = vAg.getFirstChild();
        boolean vIsFirst = true;
        // Each computor child gives a path resolved with a "wsp:" prefix from the root agent's
        // source; its agent code becomes the res key and the zip path under freeRes/. Sources with
        // status -1 are skipped, although the folder entry is already added at the first computor
        // child.
        while(vNode != null) {
          if(vNode instanceof IAgentComputor) {
            if(vIsFirst) {
              xZipAddFolderEntry(vWspPackStream, "freeRes/");
              vIsFirst = false;
            }
            String vRefUri = ((IAgentComputor) vNode).computeAsString(fRootDialog, null);
            CharSequence vKey = ((IAgent) vNode).getAgtCodeAsString();            
            ISrcNode vFrom = SrcFeaturePaths.newSrcNodeResolver(fRootDialog.getAgent().getSrc(), fRootDialog.getAgent());
            ISrcNode vSrcRes = SrcFeaturePaths.findNodeByPath(vFrom, "wsp:".concat(vRefUri), true); 
            if(vSrcRes.getContentStatus() != -1) {
              String vFreeResPath = "freeRes/" + vKey;
              xZipSource(vWspPackStream, vSrcRes, vFreeResPath, false);
              vPackdescXmlWriter.writeStartTag("res");
              vPackdescXmlWriter.writeAttribute("key", vKey);
              vPackdescXmlWriter.writeAttribute("version", vVersion);
              vPackdescXmlWriter.writeAttribute("lang", vLang);
              vPackdescXmlWriter.writeAttribute("url", vFreeResPath);
              vPackdescXmlWriter.writeEndEmptyTag();                              
            }
          }
          vNode = vNode.getNextSibling();
        }    
      }
      
      vPackdescXmlWriter.writeCloseTag("resList");
      
      String vWspDef = "";
      vAgent = fRootDialog.goToAgent("@@/packWspDef");
      if(vAgent != null && vAgent instanceof IAgentComputor)
        vWspDef = ((IAgentComputor) vAgent).computeAsString(fRootDialog, null);
      // The optional packWspDef fragment is written after resList, before packdesc is closed.
      vPackdescXmlWriter.writeXmlFragment(vWspDef);
      vPackdescXmlWriter.writeCloseTag("packdesc");
      vPackdescXmlWriter.close();
      
      vEntry = new ZipEntry("packdesc.xml");
      vEntry.setTime(System.currentTimeMillis());
      vWspPackStream.putNextEntry(vEntry);
      vPackdescStream.writeIn(vWspPackStream);
      vWspPackStream.closeEntry();
    }finally {
      vWspPackStream.closeZip();
    }
    
    // Once the pack is closed, the intermediate folders are removed; model.locale is kept.
    xRemoveDst(fFolderBuild);
    xRemoveDst(fFolderSs);
    xRemoveDst(fFolderEs);
    xRemoveDst(fFolderRootGen);
    xRemoveDst(fFolderRootBs);
    xRemoveDst(fFolderWspType);
  } 
  
  /**
   * Runs the wspServices and overlaysSs dialogs, then the ss dialogs of the linked models, and
   * flushes the stacked pages while the phase is still SS.
   */
  protected void xGenerateSs() throws Exception {
    fPhase = PHASE_SS;         
    IAgent vAg = fRootDialog.goToAgent("@@/wspServices");
    if(vAg != null)
      vAg.newDialog(fRootDialog).executeDialog();
    vAg = fRootDialog.goToAgent("@@/overlaysSs");
    if(vAg != null)
      vAg.newDialog(fRootDialog).executeDialog();
    String vOwnerPath = fRootDialog.getAgent().getAgtUriAsString();
    xListAllSs(new ArrayList(), new ArrayList(), fRootDialog.getAgent(), vOwnerPath);

    wTreatStackPages();
  }
  
  /**
   * Walks the "links" children of a model. Each linked model is exported at most once
   * (pExportedModels) and visited at most once (pAnalyzedModels), which also stops cycles. A link
   * whose "internalized" value is "always" is still visited but not exported.
   */
  protected void xListAllSs(List pAnalyzedModels, List pExportedModels, IAgent pModelAgent, String pOwnerPath) throws Exception {
    IAgent vAgent = pModelAgent.getAgtChild("links");
    IAgentComputor vFindOwnerAgent = (IAgentComputor) fRootDialog.goToAgent("@@/findOwnerClass");
    if(vAgent == null)
      return;
    Element vListLinks = (Element) vAgent;
    Node vLink = vListLinks.getFirstChild();
    while(vLink != null){
      if(vLink instanceof IAgentLinker){
        IAgent vInternalized = ((IAgent) vLink).getAgtChild("internalized");
        boolean vIsExtrenalLinkAllowed = vInternalized == null || ! ((IAgentComputor) vInternalized).computeAsString(fRootDialog, null).equals("always");
        IAgent vListModels [] = ((IAgentLinker) vLink).getLinkedAgents(fRootDialog, null);
        if(vListModels != null){
          for(int i = 0; i < vListModels.length; i++){
            if(vListModels[i] != null){
            	if(vIsExtrenalLinkAllowed && ! pExportedModels.contains(vListModels[i])){
            		pExportedModels.add(vListModels[i]);
	              IAgent vIsStandAloneItemAgent = ((IAgent) vListModels[i]).getAgtChild("isStandAloneItem");
	              if(vIsStandAloneItemAgent != null && ((IAgentComputor) vIsStandAloneItemAgent).computeAsString(fRootDialog, null).equals("true")){
	                IAgent vSsAgent = ((IAgent) vListModels[i]).getAgtChild("ss");
	                // The ss dialog runs only for a stand-alone item whose ss agent is navigable
	                // and enabled. When findOwnerClass and an owner path both exist, the owner
	                // computed from the model code must also equal the owner path.
	                if(vSsAgent != null && vSsAgent instanceof IAgentNavigable && vSsAgent.isAgtEnabled(fRootDialog) && (vFindOwnerAgent == null || pOwnerPath == null || vFindOwnerAgent.computeAsString(fRootDialog, vListModels[i].getAgtCodeAsString()).equals(pOwnerPath)))
	                  vSsAgent.newDialog(fRootDialog).executeDialog();
	              }            		
            	}
              if(! pAnalyzedModels.contains(vListModels[i])){
                pAnalyzedModels.add(vListModels[i]);
                xListAllSs(pAnalyzedModels, pExportedModels, (IAgent) vListModels[i], pOwnerPath);
              }
            }
          }
        }
      }
      vLink = vLink.getNextSibling();
    }                      
  }
  
  /**
   * Collects generator agents depth-first: first those linked through "linksGenerators", recursing
   * into each new one, then those reached through models linked under "links". Generators are
   * de-duplicated by identity, models by contains; the resulting order is the order used for
   * generation and packing.
   */
  public static void listAllGenerators(List pAnalyzdeModeles, List pGenerators, IAgent pModelAgent, IAgtDialog pRootDialog) throws Exception {
  	IAgent vAgLinksGenerators = pModelAgent.getAgtChild("linksGenerators");
    if (vAgLinksGenerators != null && vAgLinksGenerators instanceof IAgentLinker) {
      IAgent vListGen [] = ((IAgentLinker) vAgLinksGenerators).getLinkedAgents(pRootDialog, null);
      if (vListGen != null) {
        for(int i = 0; i < vListGen.length; i++){
          IAgent vAgentGenerator = vListGen[i];
          if (vAgentGenerator != null){
            int j = 0;
            while(j < pGenerators.size() && pGenerators.get(j) != vAgentGenerator)
              j++;
            if (j == pGenerators.size()){
            	pGenerators.add(vAgentGenerator);
              listAllGenerators(pAnalyzdeModeles, pGenerators, vAgentGenerator, pRootDialog);
            }
          }
        }                
      }
    }
  	
    IAgent vAgent = pModelAgent.getAgtChild("links");
    if(vAgent == null)
      return;
    Element vListLinks = (Element) vAgent;
    Node vLink = vListLinks.getFirstChild();
    while(vLink != null){
      if(vLink instanceof IAgentLinker){
        Object vListModels [] = ((IAgentLinker) vLink).getLinkedAgents(pRootDialog, null);
        if(vListModels != null){
          for(int i = 0; i < vListModels.length; i++){
            if(vListModels[i] != null){
              if(! pAnalyzdeModeles.contains(vListModels[i])){
                pAnalyzdeModeles.add(vListModels[i]);
                listAllGenerators(pAnalyzdeModeles, pGenerators, (IAgent) vListModels[i], pRootDialog);
              }
            }
          }
        }
      }
      vLink = vLink.getNextSibling();
    }                      
  }
  
  protected void xGenerateEs() throws Exception {   
    // Runs chromeContents and flushes its pages, which must happen before pack.jsm is rewritten.
    fPhase = PHASE_ES;   
    IAgent vAg = fRootDialog.goToAgent("@@/chromeContents");
    if(vAg != null)
      vAg.newDialog(fRootDialog).executeDialog();
    
    wTreatStackPages();
    
    // Rewrites pack.jsm as ASCII, non-ASCII chars being written as unicode escapes.
    ISrcContent vPackJsm = fFolderEsContent.findNodeChild("pack.jsm");
    // The whole file is buffered first, because the same node is then overwritten.
    Reader vReader = SrcFeatureStreams.newReader(vPackJsm, "UTF-8");
    WriterClob vBuf = new WriterClob();
    StreamUtils.write(vReader, vBuf);
    vReader = vBuf.getReader(true);
    Writer vOut = new OutputStreamWriter(vPackJsm.newOutputStream(true), "ASCII");
    try{
      for(int vC = vReader.read(); vC >= 0; vC = vReader.read())
        if(vC > 127){
          vOut.append('\\');vOut.append('u');
          L10nUtils.encodeHexa4Chars(vC, vOut);
        }else
          vOut.append((char)vC);
      vReader.close();
    }finally{
      vOut.close();
    }
  }

  protected void xGenerateWspType() throws Exception {
    fPhase = PHASE_WSPTYPE;    
    IAgent vAg = fRootDialog.goToAgent("@@/packageWspType");
    if(vAg != null)
      vAg.newDialog(fRootDialog).executeDialog();

    wTreatStackPages();
  }

  protected void xGenerateGen() throws Exception {
    // The phase is set before the null check, so it stays GEN even when no generators exist.
    fPhase = PHASE_GEN;
    if(fListGen == null)
      return;

    // First pass: each generator's folder is emptied and recreated, then its behaviorSheet and
    // publishFile dialogs run with the generator agent added to their hierarchy. Pages are flushed
    // per generator, while fCurrentGenerator still points to it.
    for(int i = 0; i < fListGen.size(); i++){
      fCurrentGenerator = (XGenerator) fListGen.get(i);
      IAgent vAgentGenerator = fCurrentGenerator.getAgent();
      IAgtDialogNavigable vDialogGenerator = fCurrentGenerator.getDialog();
   
      ISrcNode vFolderGen = fCurrentGenerator.getFolder(); 
      xRemoveDst(vFolderGen);
      vFolderGen.createAsFolder();
      
      IAgent vAg = vAgentGenerator.getAgtChild("behaviorSheet");
      if ( vAg != null &&  vAg instanceof IAgentNavigable  && vAg.isAgtEnabled( vDialogGenerator )) {          
        IAgtDialogNavigable vNewDialog = (IAgtDialogNavigable) vAg.newDialog(vDialogGenerator);
        vNewDialog.getHierarchy().add(vAgentGenerator);
        vNewDialog.executeDialog();
      }
      
      vAg = vAgentGenerator.getAgtChild("publishFile");
      if (vAg != null && vAg instanceof IAgentNavigable && vAg.isAgtEnabled( vDialogGenerator )) {
        IAgtDialogNavigable vNewDialog = (IAgtDialogNavigable) vAg.newDialog(vDialogGenerator);
        vNewDialog.getHierarchy().add(vAgentGenerator);
        vNewDialog.executeDialog();

      }
              
      wTreatStackPages();
      
      
      
    }
    
    // Second pass, in BS: for each generator, the behaviorSheet of the first agent in each
    // transformer node set runs, writing into the bs folder.
    fPhase = PHASE_BS;
    for(int i = 0; i < fListGen.size(); i++){
      fCurrentGenerator = (XGenerator) fListGen.get(i);
      IAgent vAgentGenerator = fCurrentGenerator.getAgent();
      IAgtDialogNavigable vDialogGenerator = fCurrentGenerator.getDialog();
     
      Map<String, NodeSet> vTransfAgts = fCurrentGenerator.getTransfMap();
      Iterator<NodeSet> vIte = vTransfAgts.values().iterator();
      while(vIte.hasNext()){
        IAgent vTransf = (IAgent) vIte.next().item(0);
        IAgent vAg = vTransf.getAgtChild("behaviorSheet");
        if ( vAg != null &&  vAg instanceof IAgentNavigable && vAg.isAgtEnabled( vDialogGenerator )){
          IAgtDialogNavigable vNewDialog = (IAgtDialogNavigable) vAg.newDialog(vDialogGenerator);
          vNewDialog.getHierarchy().add(vAgentGenerator);
          vNewDialog.executeDialog();
        }        
      }      
      wTreatStackPages();
      
    }
          
  }  

  /**
   * Deploys the build into a test universe and starts the test application. The callerDialog
   * property must be a SvcWspGenDialog whose workspace is an HWorkspaceFs. A key-resource map
   * links each res key to the local folder of ss, bs, each generator and each free resource.
   */
  protected void xLaunchTest() throws Exception {
     if(!fLaunchTestOnly){
      // The createPack dialog runs in ES and is skipped in launch-only mode.
      fPhase = PHASE_ES;   
      IAgent vAg = fRootDialog.goToAgent("@@/createPack");
      if(vAg != null)
        vAg.newDialog(fRootDialog).executeDialog();    
      wTreatStackPages();
    }
    
    IAgent vAg = fRootDialog.goToAgent("@@/defaultWspCode");       
    String vWspCode = ((IAgentComputor) vAg).computeAsString(fRootDialog, null);   
 
    SvcWspGenDialog vCallerDialog = (SvcWspGenDialog) this.getProperty("callerDialog");
    String vPathWspSources = SrcFeatureAlternateUrl.getFilePath(((HWorkspaceFs)vCallerDialog.getWorkspace()).hGetFolderSource());
    String vTestRoot = new File(vPathWspSources, getPathTestFromWspSources()).getCanonicalPath();

    
    WriterClob vBuffChar = new WriterClob();
    OutputStreamBlob vBuffWspMeta = new OutputStreamBlob();
    try{
      vAg = fRootDialog.goToAgent("@@/test.wspmeta"); 
      ((IAgentComputor) vAg).computeAsData(fRootDialog, null).writeValue(vBuffChar);

      // Inline localization markers in the computed wspmeta are replaced by their first captured
      // group; the result is kept as UTF-8 bytes so it can be read several times.
      String vWspMeta = ZXPathFilterInlineLoc.sPattern.matcher(vBuffChar).replaceAll("$1");
      OutputStreamWriter vWriter = new OutputStreamWriter(vBuffWspMeta, "UTF-8");
      vWriter.write(vWspMeta);
      vWriter.close();
      
      Properties vKeyResMap = new Properties();
      vAg = fRootDialog.goToAgent("@@/keyResSs");
      String vKeyResSs = ((IAgentComputor) vAg).computeAsString(fRootDialog, null);
      vKeyResMap.put(vKeyResSs, SrcFeatureAlternateUrl.getFilePath(fFolderSs));

      vAg = fRootDialog.goToAgent("@@/keyResBs");
      String vKeyResBs = ((IAgentComputor) vAg).computeAsString(fRootDialog, null);
      vKeyResMap.put(vKeyResBs, SrcFeatureAlternateUrl.getFilePath(fFolderRootBs));
      
      List vListGen = wGetListGenerators();
      for(int i = 0; i < vListGen.size(); i++){
        XGenerator vGenerator = (XGenerator) vListGen.get(i);  
        vKeyResMap.put(vGenerator.getKeyResGen(), SrcFeatureAlternateUrl.getFilePath(vGenerator.getFolder()));            
      }
      
      vAg = fRootDialog.goToAgent("@@/listFreeRes");
      if(vAg != null) {
        for(Node vRes = vAg.getFirstChild(); vRes != null; vRes = vRes.getNextSibling()) {
          if(vRes instanceof IAgentComputor) {
            String vRefUri = ((IAgentComputor)vRes).computeAsString(fRootDialog, null);
            CharSequence vKey = ((IAgent)vRes).getAgtCodeAsString();
            ISrcNode vFrom = SrcFeaturePaths.newSrcNodeResolver(fRootDialog.getAgent().getSrc(), fRootDialog.getAgent());
            ISrcNode vSrcRes = SrcFeaturePaths.findNodeByPath(vFrom, "wsp:".concat(vRefUri), true);
            if(vSrcRes.getContentStatus() != -1)
              vKeyResMap.put(vKey, SrcFeatureAlternateUrl.getFilePath(vSrcRes));
          }
        }    
      }

      sTestLastUniverse = fTestUniverse;
      // Database branch: exposes testRoot and genRoot as system properties and writes wsptype.xml
      // under genRoot/.config/wsptype. It merges the key map into delocalizedRes.properties, where
      // old entries with other keys survive, and writes system.packdesc.xml.
      if(isTestDb(fTestUniverse)){  

        SystemProps.setLocalProperty("testRoot", vTestRoot);
        IHWorkspace vModelingWsp = (IHWorkspace) fRootDialog.getAgent().getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);        
        ISrcNode vGenRoot = vModelingWsp.getWspDefinition().getSrcRootGen();
        SystemProps.setLocalProperty("genRoot", SrcFeatureAlternateUrl.getFilePath(vGenRoot));
        ISrcNode vWsptypeDir = SrcFeaturePaths.findNodeByPath(vGenRoot,".config/wsptype", false);
        ISrcNode vWsptypeFile = vWsptypeDir.findNodeChild("wsptype.xml");
        Writer vWspTypeWriter = wrapLocalizer(new OutputStreamWriter(vWsptypeFile.newOutputStream(true), "UTF-8"), "wsptype.xml"); 
        vWspTypeWriter.write(vWspMeta);
        vWspTypeWriter.close();
        
        vAg = fRootDialog.goToAgent("@@/keyResWsp");
        String vKeyResWsptype = ((IAgentComputor) vAg).computeAsString(fRootDialog, null);
        vKeyResMap.put(vKeyResWsptype, SrcFeatureAlternateUrl.getFilePath(vWsptypeDir));
        
        ISrcNode vDelocRes = SrcFeaturePaths.findNodeByPath(vGenRoot,".config/delocalizedRes.properties", false);
        Properties vCurrentDelocRes = new Properties();
        InputStream vInLocRes = vDelocRes.newInputStream(true);
        if(vInLocRes != null) {
          try{
            vCurrentDelocRes.load(vInLocRes);
          }catch(Exception e){
            LogMgr.publishException(e, "Fail to read delocalizedRes: "+vDelocRes.getSrcUri());
          }finally {
            vInLocRes.close();
          }
        }
        vCurrentDelocRes.putAll(vKeyResMap);        
        OutputStream vOutLocRes = vDelocRes.newOutputStream(true);
        try{
          vCurrentDelocRes.store(vOutLocRes, null);
        }finally {
          vOutLocRes.close();
        }
        ISrcNode vPackDescFile = SrcFeaturePaths.findNodeByPath(vGenRoot,".config/system.packdesc.xml", false);
        IXmlWriter vPackdescXmlWriter = new XmlWriterAppendable(wrapLocalizer(new OutputStreamWriter(vPackDescFile.newOutputStream(true), "UTF-8"), "system.packdesc.xml"));
        vPackdescXmlWriter.writeStartTag("packdesc");
        vPackdescXmlWriter.writeAttribute("version", "4.0");
        vPackdescXmlWriter.writeAttribute("title", vWspCode);
        vPackdescXmlWriter.writeEndOpenTag();
        vPackdescXmlWriter.writeStartTag("framework");
        vPackdescXmlWriter.writeAttribute("optimal", ScFramework.getFrameworkVersion().toString());
        vPackdescXmlWriter.writeAttribute("min", ScFramework.getFrameworkVersion().getMajorVersion() + "." + ScFramework.getFrameworkVersion().getMediumVersion());
        vPackdescXmlWriter.writeAttribute("max", ScFramework.getFrameworkVersion().getMajorVersion() + "." + ScFramework.getFrameworkVersion().getMediumVersion() + ".*");
        vPackdescXmlWriter.writeEndEmptyTag();
        
        vPackdescXmlWriter.writeOpenTag("resList");
            
        vAg = fRootDialog.goToAgent("@@/keyResWsp");
        vPackdescXmlWriter.writeStartTag("res");
        vPackdescXmlWriter.writeAttribute("key", ((IAgentComputor) vAg).computeAsString(fRootDialog, null));
        vPackdescXmlWriter.writeAttribute("version", "9999.0.0");
        vPackdescXmlWriter.writeAttribute("lang", "");
        vPackdescXmlWriter.writeAttribute("url", "wsptype");
        vPackdescXmlWriter.writeEndEmptyTag();      
        
        vPackdescXmlWriter.writeCloseTag("resList");
        
        IAgent vAgent = fRootDialog.goToAgent("@@/packWspDef");
        if(vAgent != null && vAgent instanceof IAgentComputor)
          vPackdescXmlWriter.writeXmlFragment(((IAgentComputor) vAgent).computeAsString(fRootDialog, null));
        vPackdescXmlWriter.writeCloseTag("packdesc");
        vPackdescXmlWriter.close();

        
        // Finds the test workspace whose title equals the default workspace code and rewrites its
        // meta, or creates it. The workspace's own code is then used for the launch, all inside a
        // thread-local database session.
        WUniversHandle vUniverseHandle = HUniversMgr.hGetUniversHandle(fTestUniverse, FsBasicFactory.newNodeFromCanonicalFile(new File(getPathInitTest()).getCanonicalFile()));
        IWUnivers vUniverse = vUniverseHandle.hGet();
        IService vReposService = vUniverse.getService(sTestReposService);
        IRepository vReposTest = ((IRepositoryHandler) vReposService).getRepository();
        IDbDriver vDriver = ((OdbWspProvider) vReposTest.getWspProvider()).getDbDriver();
        vDriver.openThreadLocalDatabase();
        try {
          IWspProvider vUserWspTestsProvider = vReposTest.getWspProvider();

          IWspDefinition vWspDefToSelect = null;
          for(IWspDefinition vWspDef : vUserWspTestsProvider){
            if(vWspDef.getWspTitle().equals(vWspCode)){
              vWspDefToSelect = vWspDef;        
              vWspDefToSelect.writeWspMeta(vBuffWspMeta.getInputStream(false), vReposTest.parseWspType(vBuffWspMeta.getInputStream(false)).fillWspDefProperties(null));
              break;
            }
          }
          if(vWspDefToSelect == null){
            Map<String, Object> vParams = new HashMap<String, Object>();
            vParams.put("title", vWspCode);
            vWspDefToSelect = vReposTest.getWspProvider().createWsp(vParams, vBuffWspMeta.getInputStream(false) , null);
          }    
          vWspCode = vWspDefToSelect.getWspCode();
        }finally {
          vDriver.closeThreadLocalDatabase();
        }
      }else{
        // Filesystem branch: the resource manager is initialized with the key map, every existing
        // test workspace is deleted, and a new one is created under "<testRoot>/<wspCode>/".
        WUniversHandle vUniverseHandle = HUniversMgr.hGetUniversHandle(fTestUniverse, FsBasicFactory.newNodeFromCanonicalFile(new File(getPathInitTest()).getCanonicalFile()));
        IWUnivers vUniverse = vUniverseHandle.hGet();
        IService vReposService = vUniverse.getService(sTestReposService);
        IRepository vReposTest = ((IRepositoryHandler) vReposService).getRepository();
        ((ResMgrStatic) ((ResMgr)vReposTest.getResMgr()).getSubUpdtMgr()).initMgr(vKeyResMap);
        
        IWspProvider vUserWspTestsProvider = vReposTest.getWspProvider();
        for(IWspDefinition vWspDef : vUserWspTestsProvider){
          vWspDef.deleteWsp(null);
        }
        vTestRoot += "/"+vWspCode+"/";
        FsWspProvider vWspprov = (FsWspProvider)vReposTest.getWspProvider();
        vWspprov.hCreateWsp(vWspCode, vTestRoot.concat(sNameFolderContent), vTestRoot.concat(sNameFolderGen),vBuffWspMeta.getInputStream(false));
      }
              
    }finally {
      vBuffChar.closeStream();
      vBuffWspMeta.closeStream();
    }
  
    fPhase = PHASE_DEPLOY;
    File vRoot = new File(SystemPropsParser.replaceProps(sTestPathApp));
    File vExe = new File(vRoot, SystemPropsParser.replaceProps(sTestNameApp));
    String vPathIni = SystemPropsParser.replaceProps(sTestPathAppIni);
    
    String [] vArgs = new String []{
      vExe.getCanonicalPath(), vPathIni,
      "-chromeCode", fChromeCode,
      "-chromeContentUrl", new File(SrcFeatureAlternateUrl.getFilePath(fFolderEsContent)).toURI().toString(),
      "-universe", fTestUniverse,
      "-wspCode", vWspCode,
      "-appliPath", new File(vRoot, vPathIni).getParentFile().getCanonicalPath(),
      "-contentLocale", sTestLocale, 
      "-UILocale", sTestLocale,
      "-foreground"
    };
    // With a non-null env array Runtime.exec gives the process only those variables; null makes it
    // inherit the current environment.
    String [] vEnvVars = null;
    if(sTestGreHome != null) {
      vEnvVars = new String[1];
      vEnvVars[0] = "GRE_HOME="+new File(vRoot, SystemPropsParser.replaceProps(sTestGreHome)).getCanonicalPath();
    }
    sTestProcess = Runtime.getRuntime().exec(vArgs, vEnvVars, vRoot);
      
    // The test application's output is piped to System.out.
    ProcessPipeStream.pipeStream(sTestProcess.getInputStream(), System.out);
  }
 
  /**
   * True only for the chain and server database test contexts.
   */
  protected boolean isTestDb(String pTestUniverse){
    return TESTCONTEXT_CHAINDB.equals(pTestUniverse) || TESTCONTEXT_SERVERDB.equals(pTestUniverse);    
  }

  protected String getPathTestFromWspSources(){
    if(TESTCONTEXT_CHAINDB.equals(fTestUniverse))
      return SystemPropsParser.replaceProps(sPathTestFromWspSourcesChainDb);
    else if(TESTCONTEXT_SERVERDB.equals(fTestUniverse))
      return SystemPropsParser.replaceProps(sPathTestFromWspSourcesServerDb);
    else
      return SystemPropsParser.replaceProps(sPathTestFromWspSourcesFs);
  }

  protected String getPathInitTest(){
    if(TESTCONTEXT_CHAINDB.equals(fTestUniverse))
      return SystemPropsParser.replaceProps(sPathInitTestChainDb);
    else if(TESTCONTEXT_SERVERDB.equals(fTestUniverse))
      return SystemPropsParser.replaceProps(sPathInitTestServerDb);
    else
      return SystemPropsParser.replaceProps(sPathInitTestFs);
  }

  /**
   * A STORED entry must have its size and CRC set in advance, so a folder entry uses 0 for both;
   * the path is expected to end with '/'.
   */
  protected void xZipAddFolderEntry(ZipOutputStream pStream, String pPath) throws Exception {
    ZipEntry vZipEntry = new ZipEntry(pPath);
    vZipEntry.setTime(System.currentTimeMillis());
    vZipEntry.setSize(0);
    vZipEntry.setMethod(ZipEntry.STORED);
    vZipEntry.setCrc(0);
    pStream.putNextEntry(vZipEntry);
    pStream.closeEntry();
  }

  /**
   * Adds a node to a zip. A folder (status 2) gets its own entry, unless the path is empty, and
   * then its children. For example, folder "ss" holding a.xml gives "ss/" then "ss/a.xml". A file
   * (status 1) becomes one entry, and any other status adds nothing. Stored mode reads each file
   * twice: once for the CRC, once for the data.
   */
  protected void xZipSource(ZipOutputStream pStream, ISrcNode pSrc, String pPath, boolean pStoredMethod) throws Exception {
    int vStatus = pSrc.getContentStatus();
    if(vStatus == 2) {
      if(pPath.length() > 0){
        if (! pPath.endsWith("/"))
          pPath = pPath.concat("/");
        xZipAddFolderEntry(pStream, pPath);
      }
      List vFiles = new ArrayList();
      pSrc.listChildrenNodes(vFiles);
      for(int i = 0; i < vFiles.size(); i++)
        xZipSource(pStream, (ISrcNode) vFiles.get(i), pPath.concat(((ISrcNode) vFiles.get(i)).getContentName()), pStoredMethod);
    } else if(vStatus == 1) {
      ZipEntry vEntry = new ZipEntry(pPath);
      vEntry.setTime(System.currentTimeMillis());
      if(pStoredMethod){
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setSize(pSrc.getContentSize());
        vEntry.setCrc(xZipComputeCrc(pSrc));
      }
      pStream.putNextEntry(vEntry);
      StreamUtils.write(pSrc.newInputStream(false), pStream);
      pStream.closeEntry();
    }
  }

  /**
   * Writes a string as one entry in the given encoding; stored mode sets size and CRC from the
   * encoded bytes.
   */
  protected void xZipFileContent(ZipOutputStream pStream, String pPath, String pSource, String pEncoding, boolean pStoredMethod) throws Exception {
    ZipEntry vEntry = new ZipEntry(pPath);
    vEntry.setTime(System.currentTimeMillis());
    byte vBytes [] = pSource.getBytes(pEncoding);
    if(pStoredMethod){
      vEntry.setMethod(ZipEntry.STORED);
      vEntry.setSize(vBytes.length);
      vEntry.setCrc(xZipComputeCrc(vBytes));
    }
    pStream.putNextEntry(vEntry);
    pStream.write(vBytes);
    pStream.closeEntry();
  }

  /**
   * Reads the whole content in 4096-byte pooled chunks; the stream and the buffer are released in
   * finally.
   */
  protected long xZipComputeCrc(ISrcNode pSrc) throws Exception{
    if(fCRC32 == null)
      fCRC32 = new CRC32();
    else
      fCRC32.reset();
    InputStream vStream = pSrc.newInputStream(false);
    int vRead = 0;
    byte vBuf [] = PoolBuffers.popBytes4096();
    try{
      while((vRead = vStream.read(vBuf, 0, 4096)) >= 0){ 
        fCRC32.update(vBuf, 0, vRead);
      }
    }finally{
      vStream.close();
      PoolBuffers.freeBytes(vBuf);
    }
    return fCRC32.getValue();
  }

  protected long xZipComputeCrc(byte [] pBytes) throws Exception{
    if(fCRC32 == null)
      fCRC32 = new CRC32();
    else
      fCRC32.reset();
    fCRC32.update(pBytes, 0, pBytes.length);
    return fCRC32.getValue();
  }

  @Override
  public String resolveDestPath2DestUri(String pDestPath) throws Exception{
    return resolveDestPath2DestUri(pDestPath, fPhase);
  }

  /**
   * Turns a destination path into a uri under the folder for the phase. With "inbs:", one leading
   * '/' is dropped, so "inbs:/img/a.png" and "inbs:img/a.png" both resolve to img/a.png under bs.
   * ES accepts only "content/" paths: "content/" alone gives the es content folder and
   * "content/x.js" resolves x.js inside it. Other phases throw.
   */
  public String resolveDestPath2DestUri(String pDestPath, int pPhase) throws Exception{
    if(pPhase == PHASE_SS) {
      if(pDestPath.startsWith(ALIASDESTPATH_INBS)){
        String vPath = pDestPath.length() > ALIASDESTPATH_INBS.length() && pDestPath.charAt(ALIASDESTPATH_INBS.length()) == '/' ? pDestPath.substring(ALIASDESTPATH_INBS.length() + 1) : pDestPath.substring(ALIASDESTPATH_INBS.length());
        return SrcFeaturePaths.resolvePath2Uri(vPath, fFolderRootBs.getSrcUri(), false);   
      } else
        return SrcFeaturePaths.resolvePath2Uri(pDestPath, fFolderSs.getSrcUri(), false);
    }else if(pPhase == PHASE_ES){       
      if(pDestPath.startsWith("content/"))
        if(pDestPath.length() == 8)
          return fFolderEsContent.getSrcUri();
        else
          return SrcFeaturePaths.resolvePath2Uri(pDestPath.substring(8), fFolderEsContent.getSrcUri(), false);
      else 
        throw new Exception("L'url de destination de la ressource '" + pDestPath + "' ne commence pas par 'content/' ni 'modules/'");
    }else if(pPhase == PHASE_GEN){
      if(pDestPath.startsWith(ALIASDESTPATH_INBS)){
        String vPath = pDestPath.length() > ALIASDESTPATH_INBS.length() && pDestPath.charAt(ALIASDESTPATH_INBS.length()) == '/' ? pDestPath.substring(ALIASDESTPATH_INBS.length() + 1) : pDestPath.substring(ALIASDESTPATH_INBS.length());
        return SrcFeaturePaths.resolvePath2Uri(vPath, fFolderRootBs.getSrcUri(), false);   
      } else
        return SrcFeaturePaths.resolvePath2Uri(pDestPath, fCurrentGenerator.getFolder().getSrcUri(), false);  
    }else if(pPhase == PHASE_BS){ 
      if(pDestPath.startsWith(ALIASDESTPATH_INBS)){
        String vPath = pDestPath.length() > ALIASDESTPATH_INBS.length() && pDestPath.charAt(ALIASDESTPATH_INBS.length()) == '/' ? pDestPath.substring(ALIASDESTPATH_INBS.length() + 1) : pDestPath.substring(ALIASDESTPATH_INBS.length());
        return SrcFeaturePaths.resolvePath2Uri(vPath, fFolderRootBs.getSrcUri(), false);   
      } else
        return SrcFeaturePaths.resolvePath2Uri(pDestPath, fFolderRootBs.getSrcUri(), false);   
    }else if(pPhase == PHASE_WSPTYPE){
      if(pDestPath.startsWith(ALIASDESTPATH_INBS)){
        String vPath = pDestPath.length() > ALIASDESTPATH_INBS.length() && pDestPath.charAt(ALIASDESTPATH_INBS.length()) == '/' ? pDestPath.substring(ALIASDESTPATH_INBS.length() + 1) : pDestPath.substring(ALIASDESTPATH_INBS.length());
        return SrcFeaturePaths.resolvePath2Uri(vPath, fFolderRootBs.getSrcUri(), false);   
      }else       
        return SrcFeaturePaths.resolvePath2Uri(pDestPath, fFolderWspType.getSrcUri(), false); 
    } else 
      throw new Exception("phase inconnue : " + pPhase);
  }

  @Override
  protected void saveStorableGenProps(DataOutputStream pWriter) throws Exception {
    String vBuildEs = (String)fProperties.get(OPTIONTEST_BUILD_ES);
    if(vBuildEs != null){
      pWriter.writeUTF(OPTIONTEST_BUILD_ES);
      pWriter.writeUTF("true".equals(vBuildEs) ? "true" : "");
    }
    
    String vSkipGen = (String)fProperties.get(OPTIONTEST_SKIP_GENERATORS);
    if(vSkipGen != null){
      pWriter.writeUTF(OPTIONTEST_SKIP_GENERATORS);
      pWriter.writeUTF(vSkipGen);
    }
    
    String vTestContext = (String)fProperties.get(OPTIONTEST_TESTCONTEXT);
    if(vTestContext != null){
      pWriter.writeUTF(OPTIONTEST_TESTCONTEXT);
      pWriter.writeUTF(vTestContext);
    }
  }
}
