/*
 * Implements IUser by forwarding every method to the user held in fWrapped, so a subclass
 * overrides only the methods it wants to change. fWrapped must be assigned before any call;
 * otherwise each forwarded call throws NullPointerException.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.List;

public abstract class UserWrapper implements IUser {

  /**
   * Assigned nowhere in this class, so each subclass must set it, typically when it is
   * constructed.
   */
  protected IUser fWrapped;

  /**
   * Adapter lookups such as IUserRolable or IUserGroupable are answered by the wrapped user.
   */
  public <T> T getAdapted(Class<T> pInterface) {
    return fWrapped.getAdapted(pInterface);
  }

  
  public String getAccount() {
    return fWrapped.getAccount();
  }

  
  public List<String> getNickNames() {
    return fWrapped.getNickNames();
  }

  
  public String getNickOrAccount() {
    return fWrapped.getNickOrAccount();
  }


  public EUserType getUserType() {
    return fWrapped.getUserType();
  }

  
  public String getLastName() {
    return fWrapped.getLastName();
  }

  
  public String getFirstName() {
    return fWrapped.getFirstName();
  }
  
  
  public String getGroupName() {
    return fWrapped.getGroupName();
  }

  
  public String getName() {
    return fWrapped.getName();
  }

  
  public String getCateg() {
    return fWrapped.getCateg();
  }

  
  public String getEmail() {
    return fWrapped.getEmail();
  }

  
  public boolean isAnonymous() {
    return fWrapped.isAnonymous();
  }

  
  public boolean isSuperAdmin() {
    return fWrapped.isSuperAdmin();
  }

  public boolean isHidden(){
    return fWrapped.isHidden();
  }
  
  public boolean isReadOnly(){
    return fWrapped.isReadOnly();
  }
  
  
  public boolean isDisabled() {
    return fWrapped.isDisabled();
  }

  
  public boolean isDeleted() {
    return fWrapped.isDeleted();
  }

  
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    return fWrapped.checkPassword(pPassword, pOptions);
  }

  
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    return fWrapped.checkAuthStamp(pAuthStamp);
  }

  
  public Object getExtendedProperty(String pKey){
    return fWrapped.getExtendedProperty(pKey);
  }

  
  public EPropertyStatus getPropertyStatus(String pKey) {
    return fWrapped.getPropertyStatus(pKey);
  }

  
  /**
   * Forwarded as is, so the collector gets the wrapped user's values: a subclass that overrides a
   * getter such as getEmail must also override this method for the new value to appear.
   */
  public void fillUserProps(IDatasCollector pCollector){
    fWrapped.fillUserProps(pCollector);
  }

  
  /**
   * As with fillUserProps, the JSON is written by the wrapped user and ignores getters overridden
   * in a subclass.
   */
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    fWrapped.writeToJson(pSerializer, pOptions);
  }
  
  
  public int compareTo(Object pO) {
    return fWrapped.compareTo(pO);
  }
  
  
  public boolean equals(Object pObj){
    return fWrapped.equals(pObj);
  }
  
  
  /**
   * Matches equals by delegating too, so a wrapper hashes the same as the user it wraps.
   */
  public int hashCode(){
    return fWrapped.hashCode();
  }
  
  
  public String toString(){
    return fWrapped.toString();
  }

}
