package eu.velvevo.orient.init;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;

import org.xml.sax.Attributes;

/**
 * Analyseur SAX permettant de charger la déclaration d'un {@link IDbDriver} à partir d'un fragment xml :
 * 
 * <pre><xmp>
 * <dbDriver name="" dbPath="">
 *    <poolDb poolMaxSize=""/>
 *    <globalConfig key="" value=""/> => voir {@link OGlobalConfiguration}
 *    <manager type=""/> => classe java sous-type de {@link ManagerLoaderBase}
 *    <structToDeclare class=""/> => classe java chargée
 *    <sanityCheck checkSumDb=""/>
 *    <migration dbVersionName="" dbVersionTrigger="" dbVersionTarget="" taskClass=""/>
 *    <javaConfig class=""/> => classe java qui doit implémenter {@link IDbDriverConfig}
 * </dbDriver>
 * </xmp></pre>
 */
public class DbDriverLoader extends FragmentSaxHandlerBase {
  
  protected DbDriver fDbDriver;
  
  public void setDbDriver(IDbDriver pDbDriver) {
    // Any implementation other than DbDriver fails here with a ClassCastException.
    fDbDriver = (DbDriver) pDbDriver;
  }
  
  public DbDriver getDbDriver() {
    return fDbDriver;
  }
  
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    
    if (isRootElt()) {
      // A driver set through setDbDriver before parsing skips the provider lookup and is
      // configured as is.
      if (fDbDriver == null) {
        // Si pas de driver déjà défini par programmation on le recherche dans DbDriverProvider ; s'il n'existe pas ou si son dbPath diffère, on le crée
        String vName = replaceSystemProps(pAttributes.getValue("name"));
        String vDbPath = replaceSystemProps(pAttributes.getValue("dbPath"));
        fDbDriver = (DbDriver) DbDriverProvider.getDbDriver(vName);
        // A missing dbPath keeps the registered driver whatever its path. A different path
        // replaces it with a new driver under the same name.
        if (fDbDriver == null || (vDbPath != null && !fDbDriver.getDbPath().equals(vDbPath))) {
          fDbDriver = createDbDriver(vName, vDbPath);
          DbDriverProvider.addDbDriver(fDbDriver);
        }
      }
      
    } else if (pLocalName == "poolDb") {
      String vPoolMaxSize = pAttributes.getValue("poolMaxSize");
      if (vPoolMaxSize != null) fDbDriver.setPoolMaxSize(Integer.parseInt(vPoolMaxSize));
      
      //
      // Injection de propriétés dans la configuration globale d'orient
      //
    } else if (pLocalName == "globalConfig") {
      String vKey = pAttributes.getValue("key");
      String vValue = pAttributes.getValue("value");
      try {
        // Any failure here, including an unknown key, is rethrown with the key and value in the
        // message.
        OGlobalConfiguration.findByKey(vKey).setValue(vValue);
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "Init Orient global configuration failed : " + vKey + " -> " + vValue);
      }
      //
      // Les services d'initialisation des managers
      //
    } else if (pLocalName == "manager") {
      // The loader handles this element's parsing from here on, so it needs the driver and context
      // first.
      ManagerLoaderBase vManagerLoader = (ManagerLoaderBase) Class.forName(pAttributes.getValue("type")).newInstance();
      vManagerLoader.setDbDriver(fDbDriver);
      vManagerLoader.setContext(fContext);
      vManagerLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      
      //
      // Déclaration des structures : chargement de la classe java correspondante
      //
    } else if (pLocalName == "structToDeclare") {
      // Class.forName initializes the class, so its static initializers run now.
      Class.forName(pAttributes.getValue("class"));
      //
      // Activation de la vérification de la base
      //
    } else if (pLocalName == "sanityCheck") {
      String vCheckSumDb = pAttributes.getValue("checkSumDb");
      if (vCheckSumDb != null) fDbDriver.setCheckSumDb(Options.isTrue(vCheckSumDb));
      //
      // Déclaration des migrations pour mettre à jour la base
      //
    } else if (pLocalName == "migration") {
      String vName = pAttributes.getValue("dbVersionName");
      // Both version attributes are required; a missing or non-numeric value throws
      // NumberFormatException.
      int vVersTrigger = Integer.parseInt(pAttributes.getValue("dbVersionTrigger"));
      int vVersTarget = Integer.parseInt(pAttributes.getValue("dbVersionTarget"));
      String vTaskClass = pAttributes.getValue("taskClass");
      fDbDriver.addMigration(new DbMigrationDef(vName, vVersTrigger, vVersTarget, vTaskClass));
      
      //
      // Configuration du driver par une classe java
      // 
    } else if (pLocalName == "javaConfig") {
      String vClass = pAttributes.getValue("class");
      try {
        IDbDriverConfig vConfigClass = (IDbDriverConfig) Class.forName(vClass).newInstance();
        vConfigClass.configureDriver(fDbDriver);
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Configure Odb driver by java class failed : " + vClass);
      }
    } else {
      // Tells the base handler that this element was not handled.
      return false;
    }
    
    return true;
  }
  
  /**
   * Subclasses can override this to supply another DbDriver subtype.
   */
  protected DbDriver createDbDriver(String pName, String pDbUrl) {
    return new DbDriver(pName, pDbUrl);
  }
  
  
}
