package com.velvevo.m.builder.gen;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.lnk.SrcNodeLnkWrapper;

import java.io.OutputStream;

/**
 * Présente une arborescence dont les fichiers écrits sont localisés : le contenu d'un fichier dont
 * le format de localisation est connu (par son nom) passe par le localiseur, ses commandes
 * remplacées par leur texte ; les autres sont écrits tels quels.
 */
public class SourceLocalizer extends SrcNodeLnkWrapper {

  protected final ILocalizer fLocalizer;
  protected final FormatProvider fFormats;

  public SourceLocalizer(ISrcNode pSrc, ILocalizer pLocalizer, FormatProvider pFormats) {
    super(pSrc);
    fLocalizer = pLocalizer;
    fFormats = pFormats;
  }

  @Override
  protected SrcNodeLnkWrapper wrapChild(ISrcNode pChild) {
    // Children are wrapped too, so files at any depth are localized with the same localizer and
    // formats.
    return new SourceLocalizer(pChild, fLocalizer, fFormats);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    OutputStream vOut = fNode.newOutputStream(pEnsureBuffered);
    // The format depends only on this node's URI (its name). With no format, the stream from the
    // wrapped node is returned unchanged.
    IL10nFormat vFormat = fFormats.getFormatForUriSource(getSrcUri());
    if(vFormat == null)
      return vOut;
    // The stream opened above is the target the localizer writes its output to.
    return fLocalizer.initSource(getSrcUri(), vFormat, null, vOut).wrapLocalizerAsOutputStream();
  }

}
