package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.composant.pages.HDialogPages;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Stand-in for the generation engine: a page written as the value of its zone "mainZone" (UTF-8).
 */
public class BasePage implements ITemplatePage {

  protected String fUrn;
  protected IGenerator fGenerator;

  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception {
    fUrn = pUrn;
    fGenerator = pGenerator;
    return null;
  }

  @Override
  public String getExtFileName(IAgtDialogPage pDialog) {
    return null;
  }

  @Override
  public void producePage(IAgtDialogPage pDialogPage) throws Exception {
    try(Writer vOut = new OutputStreamWriter(pDialogPage.getPage().getDestFile().newOutputStream(true), StandardCharsets.UTF_8)) {
      ((HDialogPages) pDialogPage).hGetPageCourante().hGetZone("mainZone").writeValue(vOut, pDialogPage, pDialogPage.getAgent(), pDialogPage.getParam());
    }
  }

}
