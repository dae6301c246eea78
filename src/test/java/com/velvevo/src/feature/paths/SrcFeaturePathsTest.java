/*
 * Checks how the generator resolves relative paths against a base URI and how it encodes names.
 */
package com.velvevo.src.feature.paths;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.builder.xpath.dom.ZXPathEncodeNameOd;

import org.junit.jupiter.api.Test;

/**
 * The rules of the destination paths and names of the model generator.
 */
public class SrcFeaturePathsTest {

  @Test
  void resolvePath2Uri() {
    assertEquals("/d/ss/img/a.png", SrcFeaturePaths.resolvePath2Uri("./img//a.png", "/d/ss", false));
    assertEquals("/d/a.png", SrcFeaturePaths.resolvePath2Uri("../a.png", "/d/ss", false));
    // With the last flag true the base is a file, so b.xml resolves beside a.xml.
    assertEquals("/d/b.xml", SrcFeaturePaths.resolvePath2Uri("b.xml", "/d/a.xml", true));
    assertEquals("/x", SrcFeaturePaths.resolvePath2Uri("/x", "/d", false));
    // Climbing above the root yields an empty string.
    assertEquals("", SrcFeaturePaths.resolvePath2Uri("../..", "/d", false));
  }

  @Test
  void encodeNameOd() {
    // The leading digit and the space become hex codes between underscores, 31 and 20. Letters,
    // the hyphen, the dot and the underscore pass through.
    assertEquals("_31_st_20_Title-2.a_", ZXPathEncodeNameOd.encodeNameOd("1st Title-2.a_"));
  }

}
