/*
 * Aspect definition for re-reading a source's content state; refresh() reports a boolean outcome.
 */
package com.velvevo.src.feature.refresh;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Relecture de l'état du contenu.
 */
public interface IRefreshAspect {

  ISrcAspectDef<IRefreshAspect> TYPE = new SrcAspectDef<>(IRefreshAspect.class);

  boolean refresh();

}
