package eu.velvevo.commons.actlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marque une donnée d'un dialogue à tracer avec son activité, sous le nom value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface ActLogField {

  // The name under which the data is traced. RUNTIME retention lets it be read by reflection.
  String value();

}
