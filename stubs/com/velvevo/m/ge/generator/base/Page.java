package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.src.ISrcNode;

/**
 * Stand-in for the generation engine: a page of a generation, produced once.
 */
public class Page implements IPage {

  protected final IAgtDialogPage fDialog;
  protected final ITemplatePage fTemplatePage;
  protected ISrcNode fDestFile;
  protected boolean fDone;

  public Page(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) {
    fDialog = pDialog;
    fTemplatePage = pTemplatePage;
  }

  @Override
  public ISrcNode getDestFile() {
    return fDestFile;
  }

  public void setDestFile(ISrcNode pDestFile) {
    fDestFile = pDestFile;
  }

  public boolean isDone() {
    return fDone;
  }

  public void setDone() {
    fDone = true;
  }

  public IAgtDialogPage getDialog() {
    return fDialog;
  }

  public ITemplatePage getTemplatePage() {
    return fTemplatePage;
  }

}
