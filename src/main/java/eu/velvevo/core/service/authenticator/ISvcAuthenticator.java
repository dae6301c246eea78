package eu.velvevo.core.service.authenticator;

import eu.velvevo.core.service.IService;

/**
 * Le service déclaré sous le code "authenticator".
 */
public interface ISvcAuthenticator extends IService {

}
