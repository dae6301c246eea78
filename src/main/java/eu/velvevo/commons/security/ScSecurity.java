package eu.velvevo.commons.security;

import eu.velvevo.commons.initapp.SystemProps;

public class ScSecurity {

  public static final String PROP_enhancedSecurity = "scEnhancedSecurity";

  /**
   * Sécurité renforcée (propriété système scEnhancedSecurity=true) : les dialogues vérifient alors
   * les permissions de l'utilisateur courant.
   */
  public static boolean isEnhancedSecurity() {
    // Any value but "true" (case ignored) gives false, and so does a missing property.
    return Boolean.parseBoolean(SystemProps.getProperty(PROP_enhancedSecurity));
  }

}
