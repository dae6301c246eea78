/*
 * Builds an object graph from SAX events: list elements create ArrayLists, bean elements
 * instantiate a class by name, loader elements hand a subtree to another IObjectLoader, and
 * property and value elements assign values through JavaBeans write methods. The object under
 * construction sits in fCurrentObject; opening a container pushes it with its pending property
 * name onto two parallel deques, and closing the container pops them and passes the finished
 * object to setValue on the parent. Objects with an id go into the init-property map so later
 * refId attributes can reuse them. The result is what remains in fCurrentObject after the root
 * closes.
 */
package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BeanLoader<O> extends FragmentSaxHandlerBase implements IObjectLoader<O> {

  public static final String TAG_loader = "loader";
  public static final String TAG_bean = "bean";
  public static final String TAG_property = "property";
  public static final String TAG_list = "list";

  public static final String ATT_class = "class";
  /**
   * setValue turns this sentinel into a real null before calling a setter.
   */
  protected static Object NULL = new Object();

  /**
   * Entry i of fStackProp is the property of entry i of fStackObjects that will receive the nested
   * object once it is popped.
   */
  protected ArrayDeque<Object> fStackObjects = new ArrayDeque<>();
  protected ArrayDeque<String> fStackProp = new ArrayDeque<>();
  protected Object fCurrentObject;

  protected BeanInfo fCurrentBeanInfo;
  /**
   * An empty property means no setter is pending, and setValue then appends to a collection
   * instead.
   */
  protected String fCurrentProp = "";
  protected boolean fCatchText;
  protected String fCurrentText;
  protected Map<String, Object> fMapIds;

  @SuppressWarnings("unchecked")
  @Override
  public O getLoadedObject() {
    return (O)fCurrentObject;
  }

  /**
   * Pushing the root before parsing makes the document's properties apply to it; the id, if any,
   * is registered through a one-attribute SaxAttributes.
   */
  public BeanLoader<O> setRootObject(Object pRoot, String pId) {
    SaxAttributes vAtts;
    if(pId != null) {
      vAtts = new SaxAttributes(1);
      vAtts.add("id", pId);
    } else {
      vAtts = SaxAttributes.NONE;
    }
    pushObject(pRoot, vAtts);
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Simple copie de la structure du bean xml
    // Gestion de <list>
    if(pLocalName == TAG_list)
      pushObject(new ArrayList<>(), pAttributes);
    else if(pLocalName == TAG_property) {
      // Inline value, refId or static-field attributes assign at once; otherwise a nested bean,
      // list or value element supplies the value later.
      fCurrentProp = pAttributes.getValue("name");
      trySetValue(pAttributes);
    }
    else if(pLocalName == "value") {
      if(!trySetValue(pAttributes))
        startCatchText();
    }
    else {
      // La racine peut être soit une bean xml, soit un loader
      String vLocalName = pLocalName;
      // At depth 1 the tag name does not matter: a class attribute makes the element a bean and a
      // type attribute makes it a loader.
      if(isRootElt()) {
        if(pAttributes.getValue(ATT_class) != null)
          vLocalName = TAG_bean;
        else if(pAttributes.getValue("type") != null)
          vLocalName = TAG_loader;
      }
      if(vLocalName == TAG_bean)
        pushObject(Class.forName(replaceSystemProps(pAttributes.getValue(ATT_class))).newInstance(), pAttributes);
      else if(vLocalName == TAG_loader) {
        @SuppressWarnings("rawtypes")
        IObjectLoader vLoader = (IObjectLoader)Class.forName(replaceSystemProps(pAttributes.getValue("type"))).newInstance();
        // initSaxHandlerForElement replays this start tag to the child, which then owns the reader
        // until its closing tag is forwarded back here; the object pushed is whatever
        // getLoadedObject returns right after that hand-over.
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        pushObject(vLoader.getLoadedObject(), pAttributes);
      }
    }
    // Returning false makes the base call xTagUnknown, which does nothing here.
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(pLocalName == "value") {
      // If no text arrived, as in an empty value element, endCatchText returns null and null is
      // assigned.
      if(fCatchText)
        setValue(endCatchText());
    } else if(pLocalName == TAG_list || pLocalName == TAG_bean || pLocalName == TAG_loader)
       popObject();
  }

  protected void startCatchText() {
    fCatchText = true;
    fCurrentText = null;
  }

  protected String endCatchText() {
    fCatchText = false;
    String vTxt = fCurrentText;
    fCurrentText = null;
    return vTxt;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (!fCatchText)
      return;
    // SAX may deliver one text node in several chunks, so they are joined.
    if (fCurrentText == null) {
      fCurrentText = new String(pCh, pStart, pLength);
    } else {
      fCurrentText = fCurrentText.concat(new String(pCh, pStart, pLength));
    }
  }

  /**
   * Tries value, then refId, then static-field, and returns true once one of them is consumed. An
   * unknown refId still returns true after the warning, so no text is captured. A static-field
   * such as java.lang.Integer.MAX_VALUE is split at its last dot into a class and a field; only
   * public static fields count, otherwise the method logs and returns false and a value element
   * falls back to its text.
   */
  protected boolean trySetValue(Attributes pAttributes) throws Exception {
    String vValue = pAttributes.getValue("value");
    if(vValue != null) {
      setValue(vValue);
      return true;
    }
    String vRefId = pAttributes.getValue("refId");
    if(vRefId != null) {
      Object vObj = getInitProperties().get(vRefId);
      if(vObj == null)
        LogMgr.publishTrace("refId '" + vRefId + "' not found", ILogMsg.LogType.Warning);
      else setValue(vObj);
      return true;
    }
    String vStaticField = pAttributes.getValue("static-field");
    if(vStaticField != null) {
      int vOffset = vStaticField.lastIndexOf('.');
      if(vOffset > 0) {
        String vClassName = vStaticField.substring(0, vOffset);
        String vF = vStaticField.substring(vOffset + 1);
        Class<?> vClass = Class.forName(vClassName);
        Field vField = null;
        try {
          vField = vClass.getField(vF);
        } catch (NoSuchFieldException e) {}
        if(vField != null && Modifier.isStatic(vField.getModifiers()) && Modifier.isPublic(vField.getModifiers())) {
          setValue(vField.get(null));
          return true;
        }
        LogMgr.publishTrace("Failed to get static-field '" + vStaticField + "'.", ILogMsg.LogType.Warning);
      }
    }
    return false;
  }

  @Override
  protected Map<String, Object> getInitProperties() {
    // The context's map wins; without one a private map is created so ids still resolve.
    Map<String, Object> vResult = super.getInitProperties();
    if(vResult != null)
      return vResult;
    if(fMapIds == null)
      fMapIds = new HashMap<>();
    return fMapIds;
  }

  protected void pushObject(Object pNewObj, Attributes pAttributes) {
    // A null current object means there is nothing to save yet.
    if(fCurrentObject != null) {
      fStackObjects.addLast(fCurrentObject);
      fStackProp.addLast(fCurrentProp);
    }
    fCurrentObject = pNewObj;
    fCurrentProp = "";
    fCurrentBeanInfo = null;
    String vId = pAttributes.getValue("id");
    if(vId != null)
      getInitProperties().put(vId, fCurrentObject);
  }

  protected void popObject() throws Exception {
    Object vObjToSet = fCurrentObject;
    // pollLast returns null on an empty deque, so when the root is popped fCurrentObject becomes
    // null and setValue stores the root back into fCurrentObject, where getLoadedObject finds it.
    fCurrentObject = fStackObjects.pollLast();
    fCurrentBeanInfo = null;
    fCurrentProp = fStackProp.pollLast();
    setValue(vObjToSet);
  }

  protected BeanInfo getBeanInfo() throws Exception {
    // Cached per current object; pushObject and popObject clear it whenever the object changes.
    if(fCurrentBeanInfo == null)
      fCurrentBeanInfo = Introspector.getBeanInfo(fCurrentObject.getClass());
    return fCurrentBeanInfo;
  }

  @SuppressWarnings("unchecked")
  protected void setValue(Object pObject) throws Exception {
    if(fCurrentObject == null)
      fCurrentObject = pObject;
    else if(fCurrentProp == "") {
      // With no pending property the value is added only to a collection; for any other object it
      // is dropped without notice.
      if(fCurrentObject instanceof Collection<?>)
        ((Collection<Object>)fCurrentObject).add(pObject);
    } else {
      PropertyDescriptor vProp = getCurrentProperty();
      if(vProp != null) {
        if(pObject == NULL)
          pObject = null;
        // Primitive property types never accept a boxed value, so "5" or an Integer bound for an
        // int setter goes through convertObject and Integer.parseInt.
        if(pObject != null && !vProp.getPropertyType().isAssignableFrom(pObject.getClass()))
          pObject = convertObject(pObject, vProp.getPropertyType());
        vProp.getWriteMethod().invoke(fCurrentObject, pObject);
      } else
        LogMgr.publishTrace("Property not found : " + fCurrentProp + " in " + fCurrentObject, ILogMsg.LogType.Warning);
      // Clearing the name means a property element assigns once; a further value under it is
      // treated as a collection element.
      fCurrentProp = "";
    }
  }

  protected PropertyDescriptor getCurrentProperty() throws Exception {
    BeanInfo vBI = getBeanInfo();
    for(PropertyDescriptor vProp : vBI.getPropertyDescriptors()) {
      if(vProp.getName().equals(fCurrentProp))
        return vProp;
    }
    return null;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected Object convertObject(Object pObject, Class<?> pPropertyType) throws Exception {
    // Works on the value's toString form: booleans go through Options.isTrue, a char takes the
    // first character and so needs a non-empty text, enums match by constant name, and a
    // collection bound for an array property is copied into a new array of the component type. Any
    // other type needs a public constructor taking a single String.
    String vVal = pObject.toString();
    if(pPropertyType == String.class)
      return vVal;
    if(pPropertyType == Boolean.class || pPropertyType == Boolean.TYPE)
      return Options.isTrue(vVal);
    if(pPropertyType == Byte.class || pPropertyType == Byte.TYPE)
      return Byte.parseByte(vVal);
    if(pPropertyType == Short.class || pPropertyType == Short.TYPE)
      return Short.parseShort(vVal);
    if(pPropertyType == Integer.class || pPropertyType == Integer.TYPE)
      return Integer.parseInt(vVal);
    if(pPropertyType == Long.class || pPropertyType == Long.TYPE)
      return Long.parseLong(vVal);
    if(pPropertyType == Double.class || pPropertyType == Double.TYPE)
      return Double.parseDouble(vVal);
    if(pPropertyType == Float.class || pPropertyType == Float.TYPE)
      return Float.parseFloat(vVal);
    if(pPropertyType == Character.class || pPropertyType == Character.TYPE)
      return vVal.charAt(0);
    if(pPropertyType == Pattern.class)
      return Pattern.compile(vVal);
    if(pPropertyType.isEnum())
      return Enum.valueOf((Class<Enum>)pPropertyType, vVal);
    if(pPropertyType.isArray() && pObject instanceof Collection)
      return ((Collection<?>)pObject).toArray((Object[])Array.newInstance(pPropertyType.getComponentType(), ((Collection<?>)pObject).size()));
    Constructor<?> vConstruct = pPropertyType.getConstructor(String.class);
    return vConstruct.newInstance(vVal);
  }

}
