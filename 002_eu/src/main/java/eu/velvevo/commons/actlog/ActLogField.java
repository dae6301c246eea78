package eu.velvevo.commons.actlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Un champ ou un accesseur (sans paramètre) dont la valeur est journalisée, sous ce nom, avec
 * l'activité de son objet.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ActLogField {

  String value();

}
