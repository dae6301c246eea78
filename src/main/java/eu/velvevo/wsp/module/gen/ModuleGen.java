/*
 * A generator module: it configures a generator class and the agent bags a generation context
 * needs, then hands out generator instances and contexts. wLinkModules reads the module code and
 * the values set through xSetContextCode and xSetClassGenerator, so those setters take effect only
 * if called before it. popGenerator and freeGenerator recycle instances through a bounded pool,
 * fPoolGenerators, guarded by synchronizing on the list itself. createContext builds a ContextGen
 * and lets each registered IAgtBagDef, in registration order, bind an alias on the context's agent
 * provider. MemoryMgr may shrink the pool through freeMemory while the module is registered.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.SgnModuleBase;
import com.velvevo.m.ge.context.ContextGen;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IGeneratorDynamic;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.web.WebGenerator;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.agt.impl.CtxAdapterAgtProvider;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.agt.AgtBagWsp;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.module.bsbinding.BsBinding;
import eu.velvevo.wsp.module.bsbinding.IModuleBsBinding;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings({"unchecked","rawtypes"})
public class ModuleGen extends SgnModuleBase implements IModuleGen, IMemoryOwner {
  
  // Strategy that binds one alias to an agent bag in a new generation context; createContext calls
  // initAgtBags on every registered definition after the context's agent provider is set.
  public static interface IAgtBagDef {
    /**
     * Cette methode explore la source à la recherche des agents auquels il doit accéder.
     * Elle ajoute ces agents à l'agt bag du contexte via pCtxAgtProvider.
     */
    public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception;
  }
  
  public static abstract class AgtBagDefBase implements IAgtBagDef {
    
    protected String fAlias;
    
    public AgtBagDefBase(String pAlias) {
      // The alias is stored with a trailing semicolon, so "main" becomes the key "main;" passed to
      // putAliasForAgtBag.
      fAlias = pAlias+";";
    }
  }
  
  public static class AgtBagDefRedirect extends AgtBagDefBase {
    
    public AgtBagDefRedirect(String pAlias) {
      super(pAlias);
    }

    @Override
    public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception {
      IAgtPrincRef vRef = pCtxAgtProvider.resolveAgtPrincRefFromSrcPath(pSrc.getSrcUri(), null, null, null);
      IAgtBag vAgtBag = pCtxAgtProvider.getAgtBagByRef(vRef, pContext);
      if(vAgtBag == null) throw LogMgr.newException("Agent bag not found in source : %s", pSrc.getSrcUri());
      pCtxAgtProvider.putAliasForAgtBag(fAlias, vAgtBag);
    }
  }
  
  public static class AgtBagDefAppend extends AgtBagDefBase {
 
    /**
     * The same list object is handed to every SimpleAgtBag built here, so a binding added later
     * through addBsBinding is also seen by bags already created.
     */
    protected List<IModuleBsBinding.IBsBinding> fBsBindings = new ArrayList<>();
    
    public AgtBagDefAppend(String pAlias) {
      super(pAlias);
    }

    @Override
    public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception {
      SimpleAgtBag vBag = new SimpleAgtBag(fBsBindings, pSrcElement, pCtxAgtProvider, pSrc);
      pCtxAgtProvider.putAliasForAgtBag(fAlias, vBag);
    }

    public void addBsBinding(IHWorkspace pBsWsp, String pBsUri) {
      fBsBindings.add(new BsBinding(pBsWsp, pBsUri));
    }
  }

  public static class AgtBagDefNew extends AgtBagDefAppend {
    
        public AgtBagDefNew(String pAlias) {
          super(pAlias);
        }

        @Override
        public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception {
          throw LogMgr.newException("TODO...");
        }
    
  }

  
  // Agent bag whose root element and bindings come from its constructor instead of from the
  // workspace; getBsBindings ignores the context and always returns the list it was given.
  public static class SimpleAgtBag extends AgtBagWsp {
 
    protected List<IModuleBsBinding.IBsBinding> fBsBindings;
    protected Element fRootSrcElement;

    public SimpleAgtBag(List<IModuleBsBinding.IBsBinding> pBsBindings, Element pRootSrcElement, IAgtProvider pAgtProvider, ISrcNode pSrcNode) throws Exception {
      super(pAgtProvider, pSrcNode);
      fBsBindings = pBsBindings;
      fRootSrcElement = pRootSrcElement;
    }
    
    @Override
    protected Element getRootSrcElement() throws Exception {
      // A null root element falls back to the superclass lookup.
      if(fRootSrcElement != null) return fRootSrcElement;
      return super.getRootSrcElement();
    }    
    
    @Override
    protected List<IModuleBsBinding.IBsBinding> getBsBindings(IContext pContext) throws Exception {
      return fBsBindings;
    }
  }
  
  // Upper bound on idle pooled generators, checked by freeGenerator; it is static and mutable, so
  // one value applies to every ModuleGen.
  public static int sMaxGenPoolSize = 10;
  
  protected String fGenTitle=null;
  protected String fGeneratorCode = null;
  protected String fContextCode = null;
  protected List<IAgtBagDef> fAgtBagDefs = new ArrayList<>();
  protected String fClassGenerator = null;
  protected Class fClassGen = null;
  protected String fPublishFiles=null;
  // Idle generators, used last in first out: popGenerator takes the last element and freeGenerator
  // appends.
  protected ArrayList<IGenerator> fPoolGenerators = new ArrayList<>();
  protected Boolean fSharedGen;

  // Inner class, so getSkinSrc resolves the URI in the workspace of the enclosing module's type;
  // every skin has priority 1 and no icon.
  public class Skin implements ISkin {
    
    protected String fCode = null;
    protected String fTitle = null;
    protected String fSkinUri = null;
    protected String fOwner = null;
    protected int fPriority = 1;
    
    public Skin(String pCode, String pTitle, String pSkinUri, String pOwner) {
      fCode = pCode;
      fTitle = pTitle;
      fSkinUri = pSkinUri;
      fOwner = pOwner;
    }

    @Override
    public String getCode() {
      return fCode;
    }

    @Override
    public String getTitle() {
      return fTitle;
    }

    @Override
    public IBlob getIcon() {
      return null;
    }

    @Override
    public String getOwner() {
      return fOwner;
    }

    @Override
    public int getPriority() {
      return fPriority;
    }

    @Override
    public ISrcNode getSkinSrc() throws Exception {
      // The node found at fSkinUri is relocated as a root before being returned.
      return SrcFeatureRelocate.relocateAsRoot(getType().getWorkspace().findNodeByUri(fSkinUri));
    }
  }

  public ModuleGen(IObjectType.IObjectTypeInternal pType, String pCdModule, String pRegExpSgn) {
    super(pType, pCdModule, pRegExpSgn);
  }
  
  @Override
  public String getGeneratorCode() {
    return fGeneratorCode;
  }

  @Override
  public String getGeneratorTitle() {
    return fGenTitle;
  }

  @Override
  public Collection<ISkin> getSkins(IHWorkspace pWsp) {
    // Skins come from the workspace's "skinSet" service; a workspace without it gets an empty
    // collection.
    WspSvcSkinSet vSvc = (WspSvcSkinSet)pWsp.getService( "skinSet" );
    if(vSvc == null) return Collections.emptyList();
    return vSvc.getSkinsForGenerator(fGeneratorCode).values();
  }  
  
  @Override
  public IGeneratorStatic popStaticGenerator(IHWorkspace pWsp) throws Exception {
    // The cast is what checks that the configured class is a static generator; a mismatch becomes
    // an exception naming the generator code.
    try {
      return (IGeneratorStatic) popGenerator(pWsp);
    } catch(ClassCastException e) { 
      throw (Exception)LogMgr.addMessage(e, "Generator "+fGeneratorCode+" is not a static generator.");
    }
  }
  
  @Override
  public IGeneratorDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception {
    try {
      return (IGeneratorDynamic) popGenerator(pWsp);
    } catch(ClassCastException e) { 
      throw (Exception)LogMgr.addMessage(e, "Generator "+fGeneratorCode+" is not a dynamic generator.");
    }
  }
  
  // Reuses the last pooled generator or creates one whose publication root is the node at
  // fPublishFiles; in both cases the skin map is set again so the generator carries the skins of
  // the workspace now asking, not of a previous caller.
  protected IGenerator popGenerator(IHWorkspace pWsp) throws Exception {
    IGenerator vResult = null;
    synchronized(fPoolGenerators) {
      int vSize = fPoolGenerators.size();
      if(vSize > 0) {
        vResult = (IGenerator)fPoolGenerators.remove(vSize-1);
      } else {
        // fClassGen is set by wLinkModules, so this needs that call first and a public no-argument
        // constructor on the class.
        vResult = (IGenerator)fClassGen.newInstance();
        vResult.setPubRoot(SrcFeatureRelocate.relocateAsRoot(getType().getWorkspace().findNodeByUri(fPublishFiles)));
      }
      WspSvcSkinSet vSvc = (WspSvcSkinSet)pWsp.getService( "skinSet" );
      vResult.setMapSkins(vSvc != null ? vSvc.getSkinsForGenerator(fGeneratorCode) : Collections.EMPTY_MAP);
    }
    return vResult;
  }

  @Override
  public void freeGenerator(IGenerator pGenerator) {
    // A generator is reset before it is pooled; if reset throws, the error is logged and the
    // generator is dropped instead of pooled.
    if(pGenerator != null && fPoolGenerators.size() < sMaxGenPoolSize) {
      try {
        pGenerator.reset();
        synchronized(fPoolGenerators) {
          fPoolGenerators.add(pGenerator);
        }
      } catch(Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
  
  @Override
  public IContext createContext(IItemDef pItemContent, String pIdSubItem, IDialog pCallerDialog) throws Exception {
    // With a sub-item id the context is rooted at the element with that DOM id, otherwise at the
    // document element; a missing document or id is an error.
    Document vSrcDoc = SrcFeatureCachedObjects.getDom(pItemContent.getSrcNode(), false);
    if(vSrcDoc == null) {
      throw LogMgr.newException("Dom document not found for '%s'.",pItemContent.getSrcNode().getSrcUri());
    }
    Element vSrcElement;
    if(pIdSubItem != null) {
      vSrcElement = vSrcDoc.getElementById(pIdSubItem);
      if(vSrcElement == null) {
        throw LogMgr.newException("Id subItem '%s' not found in '%s'.",pIdSubItem,pItemContent.getSrcNode().getSrcUri());
      }
    } else {
      vSrcElement = vSrcDoc.getDocumentElement();
    }
    return createContext(pItemContent.getSrcNode(), vSrcElement, pCallerDialog);
  }

  @Override
  public IContext createContext(ISrcNode pSrc, Element pSrcElement, IDialog pCallerDialog) throws Exception {
    // The base context is the caller dialog's context when there is one; otherwise a fresh Context
    // gets the universe of the source's workspace repository, if the source has a workspace
    // aspect.
    IContext vFromCtx;
    if(pCallerDialog != null) {
      vFromCtx=  pCallerDialog.getContext();
    } else  {
      vFromCtx=  new Context();
      IHWorkspace vWsp = pSrc.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      if(vWsp != null) {
        ((Context)vFromCtx).setUniverse(vWsp.hGetRepository().getUniverse());
      }
    }
    ContextGen vContext = new ContextGen(vFromCtx);
    vContext.setContextCode(fContextCode);
    CtxAdapterAgtInputs vAgtDatas = new CtxAdapterAgtInputs();
    vContext.setAgtDatas(vAgtDatas);
    // The provider must be set on the context before the loop, since each definition registers its
    // alias on this same provider.
    ICtxAdapterAgtProvider vAgtProvider = new CtxAdapterAgtProvider(pSrc.getAspect(IAgtProvider.AGTPROVIDER_ASPECT_TYPE));
    vContext.setAgtProvider(vAgtProvider);
    for (IAgtBagDef vAgtBagDef : fAgtBagDefs) {
      vAgtBagDef.initAgtBags(pSrc, pSrcElement, vContext, vAgtProvider);
    }
    return vContext;
  }

  @Override
  public Boolean isSharedGen() {
    return fSharedGen;
  }

  @Override
  public void wLinkModules() {
    // For the module code "gen_web" the generator code becomes "web"; without the prefix a compile
    // problem is recorded and the generator code is left unset.
    if(fCodeModule.startsWith("gen_")) {
      fGeneratorCode = fCodeModule.substring("gen_".length());
    } else {
      fType.addCompilProblem(new ItemProblem("Error", "system.gen.codeerror", "La code du module '"+hGetCodeModule()+"' est incorrect il doit commender par '"+"gen_"+"' .",null));
    }
    // An unset context code defaults to the generator code, "web" in that example.
    if(fContextCode == null) {
      fContextCode = fGeneratorCode;
    }
    if(fClassGenerator != null && fClassGenerator.length() > 0) {
      try {
        fClassGen = Class.forName(fClassGenerator);
      } catch(Throwable e) { 
        fType.addCompilProblem(new ItemProblem("Error", "system.gen.generatornotfound", "La classe générateur '"+fClassGenerator+"' définie dans le module '"+hGetCodeModule()+"' est introuvale.",LogMgr.getMessage(e).readAsTextFormat(true)));
      }
      if(fClassGen != null && (! IGenerator.class.isAssignableFrom(fClassGen))) {
        fType.addCompilProblem(new ItemProblem("Error", "system.gen.classerror", "La classe '"+fClassGenerator+"' définie dans le module '"+hGetCodeModule()+"' n'est pas de type générateur.",null));
      }
    }
    // No class name, or a class that failed to load, falls back to WebGenerator.
    if(fClassGen == null) {
      fClassGen = WebGenerator.class;
    }
    // Registration lets MemoryMgr call freeMemory; wRemove undoes it.
    MemoryMgr.registerMemoryOwner(this);
  }

  @Override
  public void wRemove() {
    MemoryMgr.unregisterMemoryOwner(this);
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    long vResult = 0L;
    // With priority 3 at most 7 generators stay: a pool of 10 loses indices 9, 8 and 7 and the
    // method reports 600000; a priority of 10 or more empties the pool.
    int vNbMax = 10-pPriority;
    // Réduit le pool à au plus 10-pPriority générateurs.
    synchronized(fPoolGenerators) {
      for(int i = fPoolGenerators.size()-1; i >= vNbMax; i--) {
        fPoolGenerators.remove(i); 
        // The amount freed is a fixed 200000 per removed generator, not a measured size.
        vResult += 200000;
      }
    }
    return vResult;
  }

  public void xSetContextCode(String pContextCode) {
    fContextCode = pContextCode;
  }

  public void xSetClassGenerator(String pClassGenerator) {
    fClassGenerator = pClassGenerator;
  }

  public void xSetPublishFiles(String pPublishFiles) {
    fPublishFiles = pPublishFiles;
  }

  // Definitions run in the order they are added here, each time createContext is called.
  public void xAddAgtBagDef(IAgtBagDef pAgtBagDef) {
    fAgtBagDefs.add(pAgtBagDef);
  }
 
}
