package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IGeneratorDynamic;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IItemDef;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Module de génération d'un type d'item : ses générateurs (en réserve), ses habillages et le
 * contexte de génération d'un item.
 */
public interface IModuleGen extends IHModule {

  /**
   * This code is part of the destination path "/~gen/<code>/...", so changing it moves where
   * outputs are found.
   */
  String getGeneratorCode();

  String getGeneratorTitle();

  Collection<ISkin> getSkins(IHWorkspace pWsp);

  /**
   * Every generator taken here must be handed back through freeGenerator, even when the generation
   * fails.
   */
  IGeneratorStatic popStaticGenerator(IHWorkspace pWsp) throws Exception;

  /**
   * Same rule as popStaticGenerator: return it through freeGenerator.
   */
  IGeneratorDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception;

  /**
   * Rend à la réserve un générateur obtenu par pop*Generator.
   */
  void freeGenerator(IGenerator pGenerator);

  /**
   * @param pIdSubItem l'id de l'élément à générer, null pour tout l'item.
   */
  IContext createContext(IItemDef pItemContent, String pIdSubItem, IDialog pCallerDialog) throws Exception;

  /**
   * Builds the context from a source node and its element instead of an item definition.
   */
  IContext createContext(ISrcNode pSrc, Element pSrcElement, IDialog pCallerDialog) throws Exception;

  /**
   * @return true si la génération est partagée par tous les utilisateurs, null si le service en
   *         décide.
   */
  Boolean isSharedGen();

}
