package eu.velvevo.orient;

import com.orientechnologies.orient.core.storage.OStorage;

/**
 * Extends OrientDB's OStorage with a settable driver, string properties looked up by key, a
 * storage path and a health check.
 */
public interface IStorage extends OStorage  {
   
   public IDbDriver getDriver();
   
   public void setDriver(IDbDriver pDriver);
   
   public String getProperty(String pKey);
   
   public void setProperty(String pKey, String pValue);
   
	public String getStoragePath();
	
	/**
	 * Vérifie l'état du storage.
	 * @param pOut Si non null, reçoit un compte rendu de la vérification.
	 * @param pOptions Options de la vérification.
	 * @return true si le storage est sain.
	 */
	public boolean checkStorage(Appendable pOut, Object... pOptions);

	public void freeze(boolean pThrowException);
	
	public void release();
}
