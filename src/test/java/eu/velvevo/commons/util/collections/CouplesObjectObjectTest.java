/*
 * Adds four couples under key a and one under b, then checks that setCouple leaves one couple for
 * a, two in all, and that b is untouched.
 */
package eu.velvevo.commons.util.collections;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CouplesObjectObjectTest {

  @Test
  void setCoupleReplacesEveryCoupleOfTheKey() {
    CouplesObjectObject<String, String> vCouples = new CouplesObjectObject<>();
    vCouples.addCouple("a", "1");
    vCouples.addCouple("a", "2");
    vCouples.addCouple("a", "3");
    vCouples.addCouple("a", "4");
    vCouples.addCouple("b", "5");
    vCouples.setCouple("a", "X");
    assertEquals(2, vCouples.size());
    assertEquals("X", vCouples.getOneValueByKey("a"));
    assertEquals("5", vCouples.getOneValueByKey("b"));
  }

}
