package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.mutation.IMutationModule;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.impl.ItemProblem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the workspace engine: an item type, as its definition declares it (modules,
 * signature, content status, codes of its save, identification and rename modules, rules on the
 * links of its items). Its items are the sources whose extension is its signature; the problems of
 * its definition are published.
 */
public class ItemType extends ObjectTypeBase implements IItemType {

  protected final Map<String, IHModule> fModules = new LinkedHashMap<>();
  protected String fItemTypeSgn;
  protected int fContentStatus = 1;
  protected String fCdModuleSave;
  protected String fCdModuleIdentif;
  protected String fCdModuleRename;
  protected final List<ValidPtr> fValidLinks = new ArrayList<>();
  protected final List<ItemProblem> fCompilProblems = new ArrayList<>();

  public ItemType(IHWorkspace pWorkspace, String pUri, File pDefinition) {
    super(pWorkspace, pUri, pDefinition);
  }

  @Override
  public IHModule getModule(String pCodeModule) {
    return fModules.get(pCodeModule);
  }

  @Override
  public IMutationModule getModuleMutation() {
    for(IHModule vModule : fModules.values())
      if(vModule instanceof IMutationModule)
        return (IMutationModule) vModule;
    return null;
  }

  /**
   * @return the module saving the items, or null.
   */
  public IHModule getModuleSave() {
    return fCdModuleSave != null ? fModules.get(fCdModuleSave) : null;
  }

  public String getItemTypeSgn() {
    return fItemTypeSgn;
  }

  public Iterable<IHModule> getModules() {
    return fModules.values();
  }

  @Override
  public void addCompilProblem(ItemProblem pProblem) {
    fCompilProblems.add(pProblem);
    LogMgr.publishTrace("Item type '%s' : %s", fUri, pProblem);
  }

  public List<ItemProblem> getCompilProblems() {
    return fCompilProblems;
  }

  public void setModule(String pCodeModule, IHModule pModule) {
    fModules.put(pCodeModule, pModule);
  }

  public void xSetItemTypeSgn(String pSgn) {
    fItemTypeSgn = pSgn;
  }

  /**
   * @param pContentStatus 1 for a file, 2 for a folder.
   */
  public void setContentStatus(int pContentStatus) {
    fContentStatus = pContentStatus;
  }

  public void wAddValidLink(ValidPtr pValid) {
    fValidLinks.add(pValid);
  }

  /** A rule on the links of the items of this type. */
  public static class ValidPtr {
  }

  /** The link must point to an item of this type. */
  public static class ValidPtrParent extends ValidPtr {
    protected final ItemType fFrom;
    protected final String fRefUri;

    public ValidPtrParent(ItemType pFrom, String pRefUri) {
      fFrom = pFrom;
      fRefUri = pRefUri;
    }
  }

  /** A rule on an attribute of the links (fNm, or the names matching fRegexNm), with its problem. */
  public static class ValidPtrOnAttr extends ValidPtr {
    public String fNm;
    protected Pattern fRegexNm;
    public String fPbType;
    public String fPbCode;
    public String fPbMsg;
    public String fPbContent;

    public void wSetRegexNm(String pRegex) {
      fRegexNm = pRegex != null ? Pattern.compile(pRegex) : null;
    }
  }

  public static class ValidPtrIfNull extends ValidPtrOnAttr {
  }

  public static class ValidPtrMatchSgn extends ValidPtrOnAttr {
    protected Pattern fRegexSgn;

    public void wSetRegexSgn(String pRegex) {
      fRegexSgn = pRegex != null ? Pattern.compile(pRegex) : null;
    }
  }

  public static class ValidPtrMatchAttr extends ValidPtrOnAttr {
    protected Pattern fRegex;
    protected String fAttrToMatch;

    public void wSetRegex(String pRegex) {
      fRegex = pRegex != null ? Pattern.compile(pRegex) : null;
    }

    public void wSetAttrToMatch(String pAttr) {
      fAttrToMatch = pAttr;
    }
  }

  public static class ValidPtrCompareParam extends ValidPtrOnAttr {
    protected String fOp;
    protected String fAttrToMatch;

    public void wSetOp(String pOp) {
      fOp = pOp;
    }

    public void wSetAttrToMatch(String pAttr) {
      fAttrToMatch = pAttr;
    }
  }

}
