package eu.velvevo.src.transform;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The query string of a transform chain: each transform= starts the next transform; a transform's own
 * query string reads back the same.
 */
public class TfmParamsTest {

  @Test
  void chainAndQueryStringRoundTrip() {
    // "%26" and "%20" decode to "&" and a space while "+" stays a plus. The second transform=
    // starts swf2props, so x=1 belongs to it and not to imgScale.
    TfmParams vFirst = TfmParams.newTfmParamsByQueryString("transform=imgScale&sizeRules=Dim(maxDpi'96')&pattern=a+b%26c%20d&transform=swf2props&x=1", "UTF-8");
    assertEquals("imgScale", vFirst.getTransformCode());
    assertEquals("a+b&c d", vFirst.getParamValue("pattern"));
    assertNull(vFirst.getParamValue("x"));
    TfmParams vNext = vFirst.getNextTransform();
    assertEquals("swf2props", vNext.getTransformCode());
    assertEquals("1", vNext.getParamValue("x"));
    assertSame(vNext, vFirst.getLastTransform());

    // getQueryStringFromThis writes this transform only, so the reparsed params have no next
    // transform and their values must survive re-encoding.
    TfmParams vBack = TfmParams.newTfmParamsByQueryString(vFirst.getQueryStringFromThis(), "UTF-8");
    assertEquals("Dim(maxDpi'96')", vBack.getParamValue("sizeRules"));
    assertEquals("a+b&c d", vBack.getParamValue("pattern"));
    assertNull(vBack.getNextTransform());
  }

}
