package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHContentAccess;
import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeMutation;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.mutation.IMutationModule;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Sauvegarde d'un item multires.
 */
public class HModuleSaveAutoMultiRes extends HModuleSave {
  /**
   * Crée le fichier principal (res default) si absent
   */
  protected boolean fCreateDefaultFile = true;
  /**
   * Profondeur max de validateur des ressources
   */
  protected int fDepthResToValidate = 1;

  /**
   * Chemin du fichier contenant les métadonnées
   */
  protected String fPathResMeta = "meta.xml";

  /**
   * Génitem ressource
   */
  public static class GenItemUriRes extends GenItem {
    /**
     * Pattern validant l'uriRes à utliser pour tester les valeur d'erreurs.
     */
    public Pattern fUriResPattern = null;
    /**
     * Si non null et que le stream n'existe pas, ajoute cette erreur
     */
    public String fErrorIfNotExist = null;
    /**
     * Si non null et que le stream n'existe pas, ajoute cette warning
     */
    public String fWarningIfNotExist = null;
    /**
     * Si non null et que le stream fait une taille de 0, ajoute cette erreur
     */
    public String fErrorIfLength0 = null;
    /**
     * Si non null et que le stream fait une taille de 0, ajoute cette warning
     */
    public String fWarningIfLength0 = null;
    /**
     * Vrai si le stream traité est un stream inconnu (attention aux warning et erreur lors de la réécriture de ce stream)
     */
    public boolean fIsUnkownStream = false;
  }

  /**
   * Gère l'item des ressources
   */
  public static class Res {
    /**
     * (In) uri ressource (commençant par "/" si non empty, empty si principale)
     */
    public String fUriRes = null;
    /**
     * (In/OUt) True si la ressource n'existe pas
     */
    public boolean fDoesNotExist = false;
    /**
     * (Calculé) stream (null si pas nouveau stream : si le subitem existe)
     */
    protected HStreamHandler fStream = null;
    /**
     * (Calculé) Subnode à traiter si stream null
     */
    protected ISrcNode fResSubNode = null;
    
    /**
     * This returns null for a missing resource, because missing files are reported by the
     * validator. An opened stream is cached and reused.
     */
    public HStreamHandler getStreamHandler(IItemType pItemType, ISrcNode pItemSubNode) throws Exception {
      if (fDoesNotExist) return null;//On traite le cas du fichier n'existant pas au niveau du validateur
      if (fStream != null) return fStream;
      InputStream vInputStream = getResSubNode(pItemType, pItemSubNode).newInputStream(true);
      if (vInputStream != null) fStream = new HStreamHandler(vInputStream);
      else fDoesNotExist = true;
      return fStream;
    }
    
    /**
     * The result is resolved lazily and cached. fUriRes must not be null. Its leading "/" is
     * dropped before the path lookup.
     */
    public ISrcNode getResSubNode(IItemType pItemType, ISrcNode pItemSubNode){
      if (fResSubNode == null) {
        if (fUriRes.length() == 0) {
          // When getContentStatus() returns 2, the main resource is the child named by
          // getContentName(). Otherwise it is the item node itself.
          if (pItemSubNode.getContentStatus() == 2) fResSubNode = pItemSubNode.findNodeChild(pItemSubNode.getContentName());
          else fResSubNode = pItemSubNode;
        } else {
          // Recherche la ressource mutée
          fResSubNode = SrcFeaturePaths.findNodeByPath(pItemSubNode, fUriRes.substring(1), false);
          IMutationModule vMut = pItemType.getModuleMutation();
          if (vMut != null) {
            HStreamHandler vStream = vMut.mutateRes(fUriRes, fResSubNode, null);
            // A mutated resource replaces the node with a mutation wrapper, so later reads and
            // sizes see the mutated content.
            if (vStream != null && vStream.isMutated()) fResSubNode = new WspSrcNodeMutation(fResSubNode, fUriRes, vStream.getMutator()).initByStream(vStream, null);
          }
        }
      }
      return fResSubNode;
    }
    
  }

  public HModuleSaveAutoMultiRes(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
    IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
    IHContentAccess vContentAccess = vWsp.hGetContentAccess();
    Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
    vResult.setSrcNode(pPreviousItemDef.getSrcNode());
    // A transaction is opened, committed or rolled back here only when the caller passed none. A
    // caller's transaction is left to the caller.
    IHTransaction vTrans = pTrans != null ? pTrans : vWsp.hTransactionOpen();

    try {
      String vCodeItem = HQCode.hGetCodeFromUri(pPreviousItemDef.getSrcUri());
      // Contrôle que l'item est en multires, et le transforme si nécessaire
      vContentAccess.hTransformItem2MultiRes(pPreviousItemDef, vTrans, vCodeItem);

      // Ressource à créer si besoin
      if (fCreateDefaultFile && pUriRes == null) {
        // The default file is "/" plus the item code, which xFillItem turns back into the main
        // resource "". The empty stream lets the length-0 checks report it as empty.
        pUriRes = "/" + vCodeItem;
        if (pStreamHandler == null) pStreamHandler = new HStreamHandler(StreamUtils.EMPTY_INPUTSTREAM);
      }

      // Remplie l'item
      xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);

      // Écrit le stream dans le sous-item de l'item
      vContentAccess.hWrite(vResult, pUriRes, pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null, vTrans);
      // This runs after the stream is written and before the item is registered.
      xFillItemPost(vResult);

      // Sauve l'item : l'enregistre
      vWsp.hSaveItem(vResult, vTrans, pClientId);

      if (pTrans == null) vWsp.hTransactionCommit(vTrans);
    } catch (Exception e) {
      if (pTrans == null) vWsp.hTransactionRollback(vTrans);
      throw e;
    } catch (Throwable e) {
      if (pTrans == null) vWsp.hTransactionRollback(vTrans);
      throw LogMgr.newException(LogMgr.getMessage(e));
    }

    return vResult;
  }
  

  @Override
  public boolean isUnknownStream(IItemDef pItem, String pUriRes) {
    // This returns true when pUriRes matches the pattern of any gen item flagged as an unknown
    // stream. A null uri is never unknown.
    if (pUriRes == null || fGenItemList == null) return false;
    for (int i = 0; i < fGenItemList.size(); i++) {
      GenItemUriRes vGenItem = (GenItemUriRes) fGenItemList.get(i);
      if (vGenItem.fIsUnkownStream && vGenItem.fUriResPattern != null && vGenItem.fUriResPattern.matcher(pUriRes).matches()) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void saveLinks(IItem pItem, boolean pForceReset) throws Exception {
    ISrcNode vMetaRes = fPathResMeta != null ? SrcFeaturePaths.findNodeByPath(pItem.getSrcNode().getSubSrcNode(), fPathResMeta, false) : null;

    // Every node except the metadata node loses its item object. Because the metadata node is
    // updated afterwards, it always ends up holding pItem.
    if (pForceReset) {
      // Parcourt tous les fichiers qui ne sont pas les métadonnées
      SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(pItem.getSrcNode().getSubSrcNode());
      // The root is visited first. From the root the walk moves to its first child, and from any
      // other node to its next sibling.
      do {
        if (vMetaRes == null || !vMetaRes.getSrcUri().equals(vIt.getCurrentNode().getSrcUri())) {
          IFieldsUpdaterAspect vFieldsUpdater = vIt.getCurrentNode().getAspect(IFieldsUpdaterAspect.TYPE);
          if (vFieldsUpdater != null) vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, null);
        }
      } while ((vIt.getCurrentNode() == vIt.getRoot() ? vIt.firstChild() : vIt.nextSibling()) != null);
    }

    // Without a metadata path or node, there is nothing to link.
    if (vMetaRes == null) return;
    IFieldsUpdaterAspect vFieldsUpdater = vMetaRes.getAspect(IFieldsUpdaterAspect.TYPE);
    if (vFieldsUpdater != null) vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
  }
  /**
   * Ajoute un genItem avec l'uri de la ressource
   */
  public void xAddModuleGenItem(String pCodeModule, String pUriResRegExp, String pErrorIfLength0, String pWarningIfLength0, String pErrorIfNotExist, String pWarningIfNotExist, boolean pUnknownStream) {
    if (fGenItemList == null) fGenItemList = new ArrayList<GenItem>(3);
    GenItemUriRes vNewGenItem = new HModuleSaveAutoMultiRes.GenItemUriRes();
    vNewGenItem.fCdModule = pCodeModule;
    // An empty or null regexp gives no pattern, so the gen item applies to the main resource.
    vNewGenItem.fUriResPattern = pUriResRegExp != null && pUriResRegExp.length() > 0 ? Pattern.compile(pUriResRegExp) : null;
    vNewGenItem.fErrorIfLength0 = pErrorIfLength0;
    vNewGenItem.fWarningIfLength0 = pWarningIfLength0;
    vNewGenItem.fErrorIfNotExist = pErrorIfNotExist;
    vNewGenItem.fWarningIfNotExist = pWarningIfNotExist;
    vNewGenItem.fIsUnkownStream = pUnknownStream;
    fGenItemList.add(vNewGenItem);
  }

  /**
   * Lance les génitems liés à l'item
   * 
   * @param pItem Item à remplir
   * @param pPreviousItemDef Définition de l'item avant traitement
   * @param pUriRes Uri de la ressource traitée
   * @param pIsRemoveRes Vrai si la ressource traitée est supprimée
   * @param pStreamHandler Nouveau contenu de la ressource, null sinon.
   */
  @Override
  protected void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    if (fGenItemList != null) {
      ISrcNode vSubItem = pPreviousItemDef.getSrcNode().getSubSrcNode();

      // Initialise la liste des ressources concernées
      List vListRes = new ArrayList();

      // Ajoute le res concerné par la modif
      Res vCurrRes = new Res();
      vCurrRes.fUriRes = (pUriRes == null ? "" : pUriRes);
      String vCodeItem = HQCode.hGetCodeFromUri(pItem.getSrcUri());
      // A pUriRes equal to "/" plus the item code, compared case-insensitively, is the main
      // resource and is stored as "". For example, code "doc.xml" and pUriRes "/DOC.xml" give 8 -
      // 1 == 7 and the regions match, so fUriRes becomes "".
      if (pUriRes != null && pUriRes.length() - 1 == vCodeItem.length() && pUriRes.regionMatches(true, 1, vCodeItem, 0, vCodeItem.length())) vCurrRes.fUriRes = "";
      if (pIsRemoveRes) vCurrRes.fDoesNotExist = true;
      else {
        vCurrRes.fStream = pStreamHandler;
        // With no new stream for the main resource, existence is taken from the child named by the
        // item code when getContentStatus() returns 2.
        if (vCurrRes.fStream == null && vCurrRes.fUriRes.length() == 0 && vSubItem.getContentStatus() == 2) {
          ISrcNode vSubMainRes = vSubItem.findNodeChild(vCodeItem);
          vCurrRes.fDoesNotExist = vSubMainRes.getContentStatus() <= 0;
        }
      }
      vListRes.add(vCurrRes);
      List vListUriRes = null;
      // Parcours les génitem pour collecter les uriRes concernés
      for (int i = 0; i < fGenItemList.size(); i++) {
        GenItemUriRes vGenItem = (GenItemUriRes) fGenItemList.get(i);

        // Application du pattern de l'item
        vCurrRes = null;
        if (vGenItem.fUriResPattern != null) {
          // The first Res already in the list that matches wins. The current resource is listed
          // first, so a caller-supplied stream is checked without rereading storage.
          for (int j = 0; j < vListRes.size(); j++) {
            Res vRes = (Res) vListRes.get(j);
            if (vGenItem.fUriResPattern.matcher(vRes.fUriRes).matches()) {
              vCurrRes = vRes;
              break;
            }
          }
        } else {
          for (int j = 0; j < vListRes.size(); j++) {
            Res vRes = (Res) vListRes.get(j);
            if (vRes.fUriRes.length() == 0) {
              vCurrRes = vRes;
              break;
            }
          }
        }
        // Si le validateur ne s'applique pas à un Res encore traité jusqu'alors : l'ajoute à la liste des ressources
        if (vCurrRes == null) {
          vCurrRes = new Res();
          // Si avec pattern, contrôle d'abord tous les res de l'item.
          if (vGenItem.fUriResPattern != null) {
            // The list of existing resources is built at most once per call and only when a
            // pattern needs it. It is limited to fDepthResToValidate and skipped for an item whose
            // previous URI is URI_NULL.
            if (vListUriRes == null) {
              vListUriRes = new ArrayList();
              // Génération de la liste des ressources existantes
              if (pPreviousItemDef.getSrcUri() != IItemDef.URI_NULL) {
                WspSrcUtil.listUriRes(vListUriRes, vSubItem.getSrcUri(), vSubItem, fDepthResToValidate);
              }
            }
            // If no listed resource matches the pattern, this Res stays missing with a null
            // fUriRes and is not added to the list, so only the not-exist messages apply.
            vCurrRes.fDoesNotExist = true;
            for (int j = 0; j < vListUriRes.size(); j++) {
              String vUriRes = (String) vListUriRes.get(j);
              if (vGenItem.fUriResPattern.matcher(vUriRes).matches()) {
                vCurrRes.fUriRes = vUriRes;
                vCurrRes.fDoesNotExist = false;
                vListRes.add(vCurrRes);
                break;
              }
            }
          }
          // Si sans pattern, vérifie que la ressource existe ou non
          else {
            vCurrRes.fUriRes = "";
            // Without a pattern, the gen item targets the main resource. Its existence is read
            // from the resolved node.
            vCurrRes.fDoesNotExist = vCurrRes.getResSubNode(getItemType(), vSubItem).getContentStatus() <= 0;
            vListRes.add(vCurrRes);
          }
        }

        // Test l'existence et la longueur de la ressource
        if (vCurrRes.fDoesNotExist) {
          if (vGenItem.fErrorIfNotExist != null) pItem.addContentError("system.missingfile", vGenItem.fErrorIfNotExist, null);
          if (vGenItem.fWarningIfNotExist != null) pItem.addContentWarning("system.missingfile", vGenItem.fWarningIfNotExist, null);
        } else {
          if (vGenItem.fErrorIfLength0 != null || vGenItem.fWarningIfLength0 != null) {
            boolean vIsLen0 = true;
            if (vCurrRes.fStream != null) {
              InputStream vStr = vCurrRes.fStream.hGetCachedInputStream();
              // One byte read is enough to tell an empty stream. The cached copy is closed so the
              // handler can still be read afterwards.
              if (vStr.read() >= 0) vIsLen0 = false;
              vStr.close();
            } else {
              if (vCurrRes.getResSubNode(getItemType(), vSubItem).getContentSize() > 0) vIsLen0 = false;
            }
            if (vIsLen0) {
              if (vGenItem.fErrorIfLength0 != null) pItem.addContentError("system.emptyfile", vGenItem.fErrorIfLength0, null);
              if (vGenItem.fWarningIfLength0 != null) pItem.addContentWarning("system.emptyfile", vGenItem.fWarningIfLength0, null);
            }
          }
          // Contrôles sur les chemins relatifs des streams inconnus
          if (pStreamHandler != null && vGenItem.fIsUnkownStream && vCurrRes.fStream == pStreamHandler) {
            WspSrcUtil.tryResolvePathsOnUknownStream(pItem, pUriRes, pStreamHandler);
          }
          // Appel le module
          if (vGenItem.fModule != null) xCallGenItemModule(pItem, vGenItem.fModule, vCurrRes.fUriRes, vCurrRes.getStreamHandler(getItemType(), vSubItem) );
        }
      }
    }
  }

  public boolean isCreateDefaultFile() {
    return fCreateDefaultFile;
  }

  public void setCreateDefaultFile(boolean pCreateDefaultFile) {
    fCreateDefaultFile = pCreateDefaultFile;
  }

  /**
   * Set Chemin du fichier contenant les métadonnées (meta.xml par défaut).
   * @param pPath Chemin du fichier contenant les métadonnées, null ou vide si aucun.
   */
  public void setPathResMeta(String pPath){
    // An empty path is stored as null, which turns off metadata linking in saveLinks.
    fPathResMeta = (pPath != null && pPath.length() > 0) ? pPath : null;
  }
}
