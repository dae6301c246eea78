package com.orientechnologies.common.util;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Shim for OrientDB 1.7.10 on Java 9+: the library's own class looks providers up through
 * javax.imageio.spi.ServiceRegistry, which now refuses non-image classes. This class, compiled
 * ahead of the OrientDB jar on the class path, shadows it and looks them up with ServiceLoader.
 */
public class OClassLoaderHelper {

  public static synchronized <T> Iterator<T> lookupProviderWithOrientClassLoader(Class<T> pClass) {
    return lookupProviderWithOrientClassLoader(pClass, OClassLoaderHelper.class.getClassLoader());
  }

  public static synchronized <T> Iterator<T> lookupProviderWithOrientClassLoader(Class<T> pClass, ClassLoader pOrientClassLoader) {
    return ServiceLoader.load(pClass, pOrientClassLoader).iterator();
  }

}
