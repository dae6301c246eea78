package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Un contenu : fichier, dossier ou absent. Les capacités optionnelles sont des aspects.
 */
public interface ISrcContent {

  /**
   * The aspect under which a content returns itself. Lookups compare definitions by identity, so
   * always use this constant.
   */
  ISrcAspectDef<ISrcContent> TYPE = new SrcAspectDef<>(ISrcContent.class);

  /**
   * @return l'aspect demandé, ou null si ce contenu ne le propose pas.
   */
  <T> T getAspect(ISrcAspectDef<T> pDefinition);

  /**
   * @return 1 pour un fichier, 2 pour un dossier, une valeur négative si le contenu n'existe pas.
   */
  int getContentStatus();

  /**
   * The name of this content alone, not its path.
   */
  String getContentName();

  /**
   * Applies to files; its meaning for folders or absent contents is left to the implementation.
   */
  long getContentSize();

  String getContentType();

  long getLastModif();

  /**
   * @return la date de modification la plus récente du contenu et de ses descendants.
   */
  long getTreeLastModif();

  /**
   * @param pStatusChildren 0 pour tous les enfants, 1 pour les fichiers, 2 pour les dossiers.
   */
  List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren);

  /**
   * Options are passed through unchanged to the implementation; their meaning is defined there.
   */
  boolean createAsFile(Object... pOptions) throws Exception;

  boolean createAsFolder(Object... pOptions) throws Exception;

  /**
   * @return null si le contenu n'est pas un fichier.
   */
  InputStream newInputStream(boolean pEnsureBuffered) throws Exception;

  /**
   * Unlike newInputStream, no null return is documented here.
   */
  OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception;

  /**
   * @return false si le contenu n'existait pas.
   */
  boolean removeSrc() throws Exception;

}
