package eu.velvevo.commons.util.net;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Prédicats sur des URLs.
 */
public class UrlPredicates {

  /**
   * Retient les URLs dont toutes les adresses de l'hôte répondent aux critères posés : TRUE exige
   * une adresse locale (boucle, lien local) ou privée, FALSE la refuse, null n'en tient pas compte.
   * Une URL sans hôte ou d'hôte inconnu n'est pas retenue.
   */
  public static class InetAddrMatcher implements IPredicate<URL> {

    protected Boolean fIpLocal;

    protected Boolean fIpPrivate;

    public InetAddrMatcher setIpLocal(Boolean pIpLocal) {
      fIpLocal = pIpLocal;
      return this;
    }

    public InetAddrMatcher setIpPrivate(Boolean pIpPrivate) {
      fIpPrivate = pIpPrivate;
      return this;
    }

    @Override
    public boolean match(URL pUrl) {
      // URLs with no host part, such as file URLs, give an empty host here.
      String vHost = pUrl.getHost();
      if(vHost == null || vHost.isEmpty())
        return false;
      try {
        // Every resolved address must pass, so one failing address rejects the whole URL. Name
        // resolution may block.
        for(InetAddress vAddr : InetAddress.getAllByName(vHost)) {
          boolean vLocal = vAddr.isLoopbackAddress() || vAddr.isAnyLocalAddress() || vAddr.isLinkLocalAddress();
          // Privées : 10/8, 172.16/12, 192.168/16 et, en IPv6, fc00::/7.
          boolean vPrivate = vAddr.isSiteLocalAddress() || (vAddr instanceof Inet6Address && (vAddr.getAddress()[0] & 0xfe) == 0xfc);
          // Boolean against boolean unboxes, so values are compared, not identities. Since &&
          // binds tighter than ||, each criterion applies only when it is set.
          if(fIpLocal != null && fIpLocal != vLocal || fIpPrivate != null && fIpPrivate != vPrivate)
            return false;
        }
        return true;
      } catch(UnknownHostException e) {
        return false;
      }
    }

  }

}
