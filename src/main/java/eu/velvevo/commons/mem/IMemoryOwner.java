package eu.velvevo.commons.mem;

/**
 * Un détenteur de mémoire libérable (caches, pools), déclaré au MemoryMgr.
 */
public interface IMemoryOwner {

  /**
   * @param pPriority de 0 (libérer peu) à 10 (tout libérer).
   * @return une estimation des octets libérés.
   */
  long freeMemory(int pPriority) throws Exception;

}
