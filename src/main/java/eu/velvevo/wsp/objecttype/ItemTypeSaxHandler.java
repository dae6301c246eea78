/*
 * Fills an ItemType from the SAX events of its XML definition. An ssParent tag passes this item
 * type to the referenced parent type's xLoadTypeParse. Module tags are handed to a loader class
 * created by reflection. The bdp tag sets the signature and content status and opens the bdp
 * category, inside which save, identification, rename and validation tags are read. Validation
 * tags are taken only when fIsFinalType is set, and the rule opened last is kept in fValidPtr. A
 * nested pb element and its text can then attach a problem type, code, message and content to that
 * rule.
 */
package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.IHModuleLoader;

import eu.velvevo.commons.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ItemTypeSaxHandler extends ObjectTypeSaxHandlerBase {

  public static final String TAG_SSPARENT = "ssParent";
  public static final String TAG_SSPARENT_ATT_REFURI = "refUri";

  public static final String TAG_IDENTIF = "identification";

  public static final String TAG_BDP = "bdp";
  public static final String TAG_BDP_ATT_SIGNATURE = "classSignature";
  public static final String TAG_BDP_ATT_CONTENTSTATUS = "contentStatus";

  public static final String TAG_SAVE = "enregistrement";
  public static final String TAG_RENAME = "renommage";
  public static final String TAG_XXX_ATT_CODEMODULE = "codeModule";

  public static final String TAG_VALIDATTRPARENT = "validAttrParent";
  public static final String TAG_VALIDATTRPARENT_ATT_REFURI = "refUri";
  public static final String TAG_VALIDATTR_REGEXNM = "regexpNm";
  public static final String TAG_VALIDATTR_REGEXSGN = "regexpSgn";

  public static final String TAG_VALIDATTRIFNULL = "validAttrIfNull";
  public static final String TAG_VALIDATTRMATCHSGN = "validAttrMatchSgn";
  public static final String TAG_VALIDATTRMATCHATTR = "validAttrMatchAttr";
  public static final String TAG_VALIDATTR_REGEXATTR = "regexpAttr";
  public static final String TAG_VALIDATTR_ATTRTOMATCH = "attrToMatch";
  
  public static final String TAG_VALIDATTRCOMPAREPARAM = "validAttrCompareParam";
  public static final String TAG_VALIDATTR_ATTRTOCOMPARE = "attrToCompare";
  public static final String TAG_VALIDATTR_OP = "op";
  
  public static final String OP_EQUALS = "equals";
  public static final String OP_CONTAINS = "contains";


  protected ItemType fItemType = null;
  /**
   * The validation rule that a following pb element writes into. It is set when any of the four
   * validation tags opens, and cleared only when a validAttrIfNull or validAttrMatchSgn element
   * closes.
   */
  protected ItemType.ValidPtrOnAttr fValidPtr = null;

  /**
   * Set to the bdp tag name once a bdp element opens and never reset here, so save,
   * identification, rename and validation tags are accepted anywhere after that point.
   */
  protected String fCurrentCateg;
  /**
   * True between the start and end of a pb element that belongs to a validation rule; characters
   * only collects text while this holds.
   */
  protected boolean fIsInPb = false;

  public ItemTypeSaxHandler(XMLReader pXmlReader, ItemType pItemType, boolean pIsLastItemType) {
    super(pXmlReader, pIsLastItemType);
    fItemType = pItemType;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Closing a rule tag drops the current rule; closing a pb only leaves text collection and
    // keeps the rule, which stays current for a later pb.
    if (fValidPtr != null && (TAG_VALIDATTRIFNULL.equals(localName) || TAG_VALIDATTRMATCHSGN.equals(localName))) {
      fValidPtr = null;
    } else if (fIsInPb && "pb".equals(localName)) {
      fIsInPb = false;
    }
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    try {
      // The parent type named by refUri, read in the scenari core namespace, is fetched or loaded
      // through the workspace. The workspace must be an HWorkspaceFs for the cast to succeed.
      if (TAG_SSPARENT == pLocalName) {
        String vRefUri = pAtts.getValue("http://www.utc.fr/ics/scenari/v3/core", TAG_SSPARENT_ATT_REFURI);
        ((ObjectTypeBase) ((HWorkspaceFs) fItemType.getWorkspace()).getOrLoadItemType(vRefUri)).xLoadTypeParse(fItemType);
      } else if ("module" == pLocalName) {
        // The type attribute names a loader class, which must implement IHModuleLoader. It
        // continues parsing the module element on the same reader, and the module it yields is
        // stored under its own module code.
        String vType = pAtts.getValue("type");
        @SuppressWarnings("rawtypes")
        Class vClass = Class.forName(vType);
        IHModuleLoader vLoader = (IHModuleLoader) vClass.newInstance();
        vLoader.setItemType(fItemType);
        vLoader.initSaxHandlerForElement(fXmlReader, pUri, pLocalName, pQName, pAtts);
        IHModule vModule = vLoader.getLoadedObject();
        fItemType.setModule(vModule.hGetCodeModule(), vModule);
      } else if (TAG_BDP == pLocalName) {
        fCurrentCateg = TAG_BDP;
        fItemType.xSetItemTypeSgn(pAtts.getValue(TAG_BDP_ATT_SIGNATURE));
        String vContentStatus = pAtts.getValue(TAG_BDP_ATT_CONTENTSTATUS);
        // Only contentStatus "folder" gives status 2. Any other value, or no attribute, gives 1.
        fItemType.setContentStatus((vContentStatus != null && vContentStatus.equals("folder")) ? 2 : 1);
      } else if (fCurrentCateg == TAG_BDP && TAG_SAVE == pLocalName) {
        fItemType.fCdModuleSave = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fCurrentCateg == TAG_BDP && TAG_IDENTIF == pLocalName) {
        fItemType.fCdModuleIdentif = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fCurrentCateg == TAG_BDP && TAG_RENAME == pLocalName) {
        fItemType.fCdModuleRename = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fIsFinalType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRPARENT == pLocalName) {
        String vRefUri = pAtts.getValue(TAG_VALIDATTRPARENT_ATT_REFURI);
        // Without refUri, the parent URI is built from the espace and code attributes.
        if (vRefUri == null) {
          vRefUri = HQCode.hGetUri(pAtts.getValue("espace"), pAtts.getValue("code"));
        }
        fItemType.wAddValidLink(new ItemType.ValidPtrParent(fItemType, vRefUri));
      } else if (fIsFinalType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRIFNULL == pLocalName) {
        // Each rule is registered on the item type as soon as it opens. Problem data from its pb
        // child is written later into the same object through fValidPtr.
        ItemType.ValidPtrIfNull vVal = new ItemType.ValidPtrIfNull();
        vVal.fNm = pAtts.getValue("nm");
        vVal.wSetRegexNm(pAtts.getValue(TAG_VALIDATTR_REGEXNM));
        fItemType.wAddValidLink(vVal);
        fValidPtr = vVal;
      } else if (fIsFinalType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRMATCHSGN == pLocalName) {
        ItemType.ValidPtrMatchSgn vVal = new ItemType.ValidPtrMatchSgn();
        vVal.fNm = pAtts.getValue("nm");
        vVal.wSetRegexNm(pAtts.getValue(TAG_VALIDATTR_REGEXNM));
        vVal.wSetRegexSgn(pAtts.getValue(TAG_VALIDATTR_REGEXSGN));
        fItemType.wAddValidLink(vVal);
        fValidPtr = vVal;
      } else if (fIsFinalType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRMATCHATTR == pLocalName) {
        ItemType.ValidPtrMatchAttr vVal = new ItemType.ValidPtrMatchAttr();
        vVal.fNm = pAtts.getValue("nm");
        vVal.wSetRegexNm(pAtts.getValue(TAG_VALIDATTR_REGEXNM));
        vVal.wSetRegex(pAtts.getValue(TAG_VALIDATTR_REGEXATTR));
        vVal.wSetAttrToMatch(pAtts.getValue(TAG_VALIDATTR_ATTRTOMATCH));
        fItemType.wAddValidLink(vVal);
        fValidPtr = vVal;
      } else if (fIsFinalType && fCurrentCateg == TAG_BDP && TAG_VALIDATTRCOMPAREPARAM == pLocalName) {
        ItemType.ValidPtrCompareParam vVal = new ItemType.ValidPtrCompareParam();
        vVal.fNm = pAtts.getValue("nm");
        vVal.wSetRegexNm(pAtts.getValue(TAG_VALIDATTR_REGEXNM));
        vVal.wSetOp(pAtts.getValue(TAG_VALIDATTR_OP));
        vVal.wSetAttrToMatch(pAtts.getValue(TAG_VALIDATTR_ATTRTOCOMPARE));
        fItemType.wAddValidLink(vVal);
        fValidPtr = vVal;        
      } else if (fValidPtr != null && "pb" == pLocalName) {
        fIsInPb = true;
        fValidPtr.fPbType = pAtts.getValue("typ");
        fValidPtr.fPbCode = pAtts.getValue("cd");
        fValidPtr.fPbMsg = pAtts.getValue("msg");
      }
    } catch (Exception e) {
      // Any failure in the branches above, such as an unknown class name or a failed cast, is
      // rethrown as a SAXException naming the tag, with the cause's message attached through
      // LogMgr.
      throw LogMgr.addMessage(new SAXException("Echec au parsing à l'ouverture du tag '" + pLocalName + "'."), LogMgr.getMessage(e));
    }
  }

  @Override
  public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // SAX may deliver one text run in several calls, so chunks are appended. For example, chunks
    // "Bad " and "name" give "Bad name".
    if (fIsInPb && fValidPtr != null) {
      if (fValidPtr.fPbContent != null) {
        fValidPtr.fPbContent = fValidPtr.fPbContent + new String(pChar, pStart, pLength);
      } else {
        fValidPtr.fPbContent = new String(pChar, pStart, pLength);
      }
    }
  }

}
