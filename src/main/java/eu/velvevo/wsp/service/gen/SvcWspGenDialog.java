/*
 * Runs one of four actions on an item's generation and then always builds an InfoGen that
 * describes the generation instance. xExecuteDialog resolves the workspace, the item, the
 * generation module and the instance folder, checks permissions, runs the action (xGenerate,
 * xDownload or writing extrasInfos) and then reads the instance state. The instance folder is per
 * user unless generation is shared. Errors other than security errors are stored in fError instead
 * of being thrown, so the dialog is still returned and sent. Generators are taken from the module
 * and always handed back in a finally block.
 */
package eu.velvevo.wsp.service.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.base.DestLockException;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Génération d'un item (refUri) d'un atelier (param) par un module de génération de son type
 * (codeGen) : InfoGen (par défaut) donne l'état de sa destination, Generate la régénère (props :
 * objet JSON des propriétés du générateur, dont mode, skin et lang, qui sont aussi les propriétés du
 * contexte de la génération), UpdateExtrasInfos y range extrasInfos (JSON), Download envoie le
 * flux unique de la destination proposé par le générateur. La destination est "/~gen/&lt;code du générateur&gt;[/~&lt;compte&gt;]&lt;uri de l'item&gt;/dest",
 * propre à l'utilisateur si la génération n'est pas partagée.
 */
public class SvcWspGenDialog extends SvcDialogBase {

  /**
   * The actions this dialog handles itself; any other action goes to the base dialog.
   */
  public static final String CDACTION_InfoGen = "InfoGen";
  public static final String CDACTION_Generate = "Generate";
  public static final String CDACTION_UpdateExtrasInfos = "UpdateExtrasInfos";
  public static final String CDACTION_Download = "Download";

  /** Les propriétés qui listent des sources de l'atelier (par leurs uris), données au générateur comme des sources. */
  public static final Set<String> PROPS_SOURCES = Set.of("xliffSources");

  /**
   * Stored in the instance folder, next to the dest folder.
   */
  public static final String FILE_EXTRASINFOS = "extrasInfos.json";

  protected String fParamRefUri;
  protected String fParamCodeGen;
  /**
   * Parsed JSON properties, passed to the generator and to the context by xGenerate.
   */
  protected Map<String, Object> fParamProps;
  protected String fParamExtrasInfos;

  protected IHWorkspace fWorkspace;
  protected InfoGen fInfoGen;
  protected ILogMsg fError;
  protected Context fContext;
  /**
   * Set only by a successful Download; when set, getDialogResult returns it in place of the
   * sender.
   */
  protected HttpRespGet fDownload;

  /**
   * L'état de la génération d'un item par un module.
   */
  public static class InfoGen {
    protected IModuleGen fModuleGen;
    protected ISrcNode fInstance;
    protected ISrcNode fDestRoot;
    protected Map<String, String> fInfo;
    /**
     * After a Generate, the status returned by the generator replaces the stored one, including
     * DESTSTATUS_LOCKED when the destination was locked.
     */
    protected Integer fDestStatus;
    protected Map<String, ? extends ISkin> fMapSkins;

    /**
     * The generation info is read from the dest child when the InfoGen is built, so it reflects
     * the state after the action of the current request.
     */
    public InfoGen(IModuleGen pModuleGen, ISrcNode pInstance, Map<String, ? extends ISkin> pMapSkins) throws Exception {
      fModuleGen = pModuleGen;
      fInstance = pInstance;
      fDestRoot = pInstance.findNodeChild("dest");
      fInfo = GeneratorStatic.readGenInfo(fDestRoot);
      fMapSkins = pMapSkins;
    }

    public IModuleGen getModuleGen() {
      return fModuleGen;
    }

    /** @return l'uri de l'instance de génération (dossier de la destination et de ses extras). */
    public String getUriSubInst() {
      return fInstance.getSrcUri();
    }

    /**
     * The stored status is parsed as an int: a stored "2" gives 2, and no status at all gives
     * DESTSTATUS_NOGEN.
     */
    public int getDestStatus() {
      if(fDestStatus != null)
        return fDestStatus;
      String vStatus = fInfo.get("status");
      return vStatus != null ? Integer.parseInt(vStatus) : GeneratorStatic.DESTSTATUS_NOGEN;
    }

    /**
     * lastGen is stored as milliseconds since the epoch; null when it was never recorded.
     */
    public Date getLastGen() {
      return fInfo.containsKey("lastGen") ? new Date(Long.parseLong(fInfo.get("lastGen"))) : null;
    }

    /**
     * The publication uri is the dest uri joined to the stored home path by "/". Null when there
     * is no homePath.
     */
    public String getUriPublication() {
      return fInfo.containsKey("homePath") ? fDestRoot.getSrcUri() + "/" + fInfo.get("homePath") : null;
    }

    /**
     * Null unless dest exists as a folder (content status 2).
     */
    public ISrcNode getDestRoot() {
      return fDestRoot.getContentStatus() == 2 ? fDestRoot : null;
    }

    public String getDestHomePath() {
      return fInfo.get("homePath");
    }

    /**
     * Null unless the trace file exists as a file (content status 1).
     */
    public String getUriFileTrace() {
      ISrcNode vTraces = fDestRoot.findNodeChild(GeneratorStatic.FILE_TRACES);
      return vTraces.getContentStatus() == 1 ? vTraces.getSrcUri() : null;
    }

    public String getMimeDownload() {
      return fInfo.get("mimeDownload");
    }

    public String getDestMode() {
      return fInfo.get("mode");
    }

    public String getDestSkin() {
      return fInfo.get("skin");
    }

    public String getDestUser() {
      return fInfo.get("user");
    }

    public String getDestLang() {
      return fInfo.get("lang");
    }

    /** @return les autres propriétés gardées par le générateur, null s'il n'y en a pas. */
    public Map<String, String> getStoredGenProps() {
      // Works on a copy, so fInfo is never changed. The keys with their own getters and the
      // generator's PROPS_STORED keys are removed; for example {status:"1", foo:"x"} gives
      // {foo:"x"} when foo is not in PROPS_STORED.
      Map<String, String> vProps = new LinkedHashMap<>(fInfo);
      vProps.keySet().removeAll(List.of("status", "lastGen", "homePath", "mimeDownload"));
      vProps.keySet().removeAll(List.of(GeneratorStatic.PROPS_STORED));
      return vProps.isEmpty() ? null : vProps;
    }

    public Map<String, ? extends ISkin> getMapSkins() {
      return fMapSkins;
    }

    /**
     * Reads the whole file as UTF-8 text. Null when the extras file is not a file, and also when
     * it is missing.
     */
    public CharBuffer getExtrasInfosAsJson() throws Exception {
      ISrcNode vExtras = fInstance.findNodeChild(FILE_EXTRASINFOS);
      if(vExtras.getContentStatus() != 1)
        return null;
      try(InputStream vIn = vExtras.newInputStream(false)) {
        return CharBuffer.wrap(new String(vIn.readAllBytes(), StandardCharsets.UTF_8).toCharArray());
      }
    }
  }

  public SvcWspGenDialog(SvcWspGen pService) {
    super(pService);
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public void setParamCodeGen(String pCodeGen) {
    fParamCodeGen = pCodeGen;
  }

  public void setParamProps(Map<String, Object> pProps) {
    fParamProps = pProps;
  }

  public void setParamExtrasInfos(String pExtrasInfos) {
    fParamExtrasInfos = pExtrasInfos;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public InfoGen getInfoGen() {
    return fInfoGen;
  }

  public ILogMsg getError() {
    return fError;
  }

  /**
   * Le contexte des générations lancées par ce dialogue, dans l'univers du service.
   */
  @Override
  public IContext getContext() {
    // Created on first use, then reused for every generation of this dialog, so properties set by
    // xGenerate stay in it.
    if(fContext == null) {
      fContext = new Context();
      fContext.setUniverse(getUniverse());
    }
    return fContext;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_InfoGen;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspGenReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    if(pDeclaredInExecFrame != null)
      return pDeclaredInExecFrame;
    // With no download prepared, the sender singleton writes the dialog state, including InfoGen
    // or the error.
    return fDownload != null ? fDownload : SvcWspGenSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Only the four generation actions run below; anything else is left to the base dialog.
    if(!CDACTION_InfoGen.equals(vCdAction) && !CDACTION_Generate.equals(vCdAction) && !CDACTION_UpdateExtrasInfos.equals(vCdAction) && !CDACTION_Download.equals(vCdAction))
      return super.xExecuteDialog();
    // Every failure except a security error becomes fError, and fInfoGen then stays null.
    try {
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
      if(fWorkspace == null)
        throw LogMgr.newException("Workspace '%s' unknown.", getParam());
      // A null refUri targets the item at the workspace root.
      IItemDef vItem = fWorkspace.hGetItemDef(fParamRefUri != null ? fParamRefUri : "");
      // An item with no type has no module, so it falls into the unknown-generator error.
      IHModule vModule = vItem.getItemType() != null ? vItem.getItemType().getModule(fParamCodeGen) : null;
      if(!(vModule instanceof IModuleGen))
        throw LogMgr.newException("Generator '%s' unknown for the item '%s'.", fParamCodeGen, fParamRefUri);
      // The item's existence is checked only after its generator has been found.
      if(vItem.getSrcNode().getContentStatus() <= 0)
        throw LogMgr.newException("Item '%s' not found.", fParamRefUri);
      IModuleGen vModuleGen = (IModuleGen) vModule;
      // InfoGen and Download need the InfoGen permission, while Generate and UpdateExtrasInfos
      // need the Generate permission.
      if(ScSecurity.isEnhancedSecurity())
        fWorkspace.checkPermission(CDACTION_InfoGen.equals(vCdAction) || CDACTION_Download.equals(vCdAction) ? SvcWspGen_Perms.InfoGen : SvcWspGen_Perms.Generate, vItem.getSrcNode());
      Boolean vShared = vModuleGen.isSharedGen();
      String vAccount = ThreadUser.getUserAccount();
      // The module's own setting wins; only a null from the module falls back to the service
      // default.
      boolean vIsShared = vShared != null ? vShared : ((SvcWspGen) fService).isSharedGen();
      // For generator "gen_web" and item "/a/b.xml", a non-shared generation uses GEN_URI +
      // "/gen_web/~<account>/a/b.xml", and a shared one drops the "/~<account>" part.
      ISrcNode vInstance = fWorkspace.findNodeByUri(WspSrcUtil.GEN_URI + "/" + vModuleGen.getGeneratorCode() + (vIsShared ? "" : "/~" + vAccount) + vItem.getSrcUri());
      // Stays null except for Generate, so the other actions report the stored status.
      Integer vStatus = null;
      if(CDACTION_Generate.equals(vCdAction)) {
        // The user is passed only for a per-user instance; a shared generation gets null.
        vStatus = xGenerate(vModuleGen, vItem, vInstance.findNodeChild("dest"), vIsShared ? null : vAccount);
      } else if(CDACTION_Download.equals(vCdAction)) {
        xDownload(vModuleGen, vInstance.findNodeChild("dest"));
      } else if(CDACTION_UpdateExtrasInfos.equals(vCdAction)) {
        // Replaces the extras file with the given JSON text; a missing parameter writes "{}".
        SrcFeatureStreams.writeFrom(vInstance.findNodeChild(FILE_EXTRASINFOS), new ByteArrayInputStream((fParamExtrasInfos != null ? fParamExtrasInfos : "{}").getBytes(StandardCharsets.UTF_8)));
      }
      // Skins are keyed by code in the module's order, and a later skin with the same code
      // replaces the earlier one.
      Map<String, ISkin> vSkins = new LinkedHashMap<>();
      for(ISkin vSkin : vModuleGen.getSkins(fWorkspace))
        vSkins.put(vSkin.getCode(), vSkin);
      // Built for every action and after it has run, so the reported state includes its effects.
      fInfoGen = new InfoGen(vModuleGen, vInstance, vSkins);
      fInfoGen.fDestStatus = vStatus;
    } catch(ScSecurityError e) {
      throw e;
    } catch(Exception e) {
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /**
   * @return le statut de la destination, DESTSTATUS_LOCKED si elle est en cours de génération.
   */
  protected int xGenerate(IModuleGen pModuleGen, IItemDef pItem, ISrcNode pDestRoot, String pUser) throws Exception {
    // The generator comes from the module's pool and is returned in the finally block even when
    // generation fails or is locked.
    IGeneratorStatic vGen = pModuleGen.popStaticGenerator(fWorkspace);
    try {
      if(fParamProps != null) {
        for(Map.Entry<String, Object> vProp : fParamProps.entrySet()) {
          Object vValue = vProp.getValue();
          // For a listed source property, each uri in the list becomes the node at that uri in the
          // workspace: ["/a.xlf", "/b.xlf"] gives two nodes. Non-list values fall through to the
          // other branches.
          if(PROPS_SOURCES.contains(vProp.getKey()) && vValue instanceof List) {
            List<ISrcNode> vSrcs = new ArrayList<>();
            for(Object vUri : (List<?>) vValue)
              vSrcs.add(fWorkspace.findNodeByUri(vUri.toString()));
            vValue = vSrcs;
          } else if(vValue instanceof Boolean || vValue instanceof Number) {
            // Les générateurs lisent les propriétés simples comme du texte.
            vValue = vValue.toString();
          }
          // The same converted value goes to the generator and to the shared context, so both see,
          // for example, "true" and not a Boolean.
          vGen.setProperty(vProp.getKey(), vValue);
          ((Context) getContext()).setContextProperty(vProp.getKey(), vValue);
        }
      }
      // Set after the request properties, so a "user" property in the request is overridden here.
      vGen.setProperty("user", pUser);
      vGen.setProperty("callerDialog", this);
      vGen.setDestRoot(pDestRoot);
      // The context covers the whole item (no sub-item id), and the status returned by the
      // generator becomes the reported one.
      return vGen.generate(pModuleGen.createContext(pItem, null, this));
    } catch(DestLockException e) {
      // A destination already being generated is reported as locked instead of as an error.
      return GeneratorStatic.DESTSTATUS_LOCKED;
    } finally {
      pModuleGen.freeGenerator(vGen);
    }
  }

  /**
   * Prépare l'envoi du flux unique de la destination.
   */
  protected void xDownload(IModuleGen pModuleGen, ISrcNode pDestRoot) throws Exception {
    // Uses a generator from the pool only to read the existing destination; nothing is
    // regenerated.
    IGeneratorStatic vGen = pModuleGen.popStaticGenerator(fWorkspace);
    try {
      vGen.setDestRoot(pDestRoot);
      IByteStream vStream = vGen.getDestOneStream(null);
      // When the generator offers no single stream, the exception is stored in fError by
      // xExecuteDialog, and the sender replies in place of a download.
      if(vStream == null)
        throw LogMgr.newException("Nothing to download for the item '%s'.", fParamRefUri);
      // The content type and file name both come from the generator for this destination.
      fDownload = new HttpRespGet(vStream, vGen.getDestOneStreamContentType(), vGen.getDestOneStreamName());
    } finally {
      pModuleGen.freeGenerator(vGen);
    }
  }

}
