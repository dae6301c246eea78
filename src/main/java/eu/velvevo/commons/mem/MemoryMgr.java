/*
 * Asks the registered memory owners to free memory when a garbage collection leaves a heap pool
 * above a share of its maximum size. The threshold is set once per pool when the class loads, and
 * the JVM notification then triggers a priority-5 request to each owner.
 */
package eu.velvevo.commons.mem;

import eu.velvevo.commons.log.LogMgr;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.NotificationEmitter;

/**
 * Demande aux détenteurs de mémoire déclarés de la libérer quand un pool du tas reste plein à plus
 * de sThreshold après un ramasse-miettes.
 */
public class MemoryMgr {

  /**
   * Read only by the static block at class load, so changing it later does not reset the pools'
   * thresholds.
   */
  public static double sThreshold = 0.8;

  protected static final Set<IMemoryOwner> sOwners = ConcurrentHashMap.newKeySet();

  static {
    for(MemoryPoolMXBean vPool : ManagementFactory.getMemoryPoolMXBeans()) {
      // Pools with no defined maximum are skipped. For example, a 1000 MB pool gets an 800 MB
      // threshold.
      if(vPool.getType() == MemoryType.HEAP && vPool.isCollectionUsageThresholdSupported() && vPool.getUsage().getMax() > 0)
        vPool.setCollectionUsageThreshold((long) (vPool.getUsage().getMax() * sThreshold));
    }
    ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((pNotif, pHandback) -> {
      if(pNotif.getType().equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED))
        freeMemory(5);
    }, null, null);
  }

  public static void registerMemoryOwner(IMemoryOwner pOwner) {
    sOwners.add(pOwner);
  }

  public static void unregisterMemoryOwner(IMemoryOwner pOwner) {
    sOwners.remove(pOwner);
  }

  /**
   * @return les octets libérés, selon les détenteurs.
   */
  public static long freeMemory(int pPriority) {
    long vResult = 0;
    for(IMemoryOwner vOwner : sOwners) {
      try {
        vResult += vOwner.freeMemory(pPriority);
      } catch(Exception e) {
        LogMgr.publishException(e);
      }
    }
    return vResult;
  }

}
