/*
 * Tests sequencers that keep their state in files under a JUnit temporary directory. Each test
 * reopens a sequencer on the same file to model a restart, either after closeSeq or after a crash
 * without it. Ids are collected into sets whose add must return true, so an id handed out twice
 * fails the test. Garbage collector cycles are checked for the id they offer to free, including
 * while the pool is refilled mid-cycle.
 */
package eu.velvevo.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.core.utils.PersistentRecyclableSequencer.EValueState;
import eu.velvevo.core.utils.PersistentRecyclableSequencer.GarbageCollectorCycle;
import eu.velvevo.core.utils.PersistentRecyclableSequencer.RecyclableSeqIterator;

/**
 * Ids handed out before a restart, closed or not, are never handed out again.
 */
public class SequencersTest {

  @TempDir
  Path fDir;

  @Test
  void persistentSequencerResumesAboveItsIds() throws Exception {
    Path vFile = fDir.resolve("seq/backup.seq");
    PersistentSequencer vSeq = new PersistentSequencer(vFile, 1L, 8);
    assertEquals(1, vSeq.newValue());
    assertEquals(2, vSeq.newValue());
    // Without closing (a crash), numbering restarts above the reserved step.
    vSeq = new PersistentSequencer(vFile, 1L, 8);
    // With start 1 and step 8, ids 1 to 8 were covered by the first reservation, so 9 comes next.
    assertEquals(9, vSeq.newValue());
    vSeq.closeSeq();
    // After a closeSeq the next id follows the last one handed out, 10 right after 9, instead of
    // jumping past the step; getMaxValue reports that id.
    vSeq = new PersistentSequencer(vFile, 1L, 8);
    assertEquals(10, vSeq.newValue());
    assertEquals(10, vSeq.getMaxValue());
    vSeq.closeSeq();
  }

  @Test
  void recyclableSequencerNeverReusesIdsInUse() throws Exception {
    Path vFile = fDir.resolve("ids.seq");
    Set<Long> vIds = new HashSet<>();
    PersistentRecyclableSequencer vSeq = new PersistentRecyclableSequencer(vFile, 4);
    // add returns false on a duplicate, so each of the 30 ids drawn across the three instances
    // must be new.
    for(int i = 0; i < 10; i++)
      assertTrue(vIds.add(vSeq.newValue()));
    vSeq.closeSeq();
    vSeq = new PersistentRecyclableSequencer(vFile, 4);
    for(int i = 0; i < 10; i++)
      assertTrue(vIds.add(vSeq.newValue()));
    // A crash leaves the pooled ids marked in use: they are skipped, not reused.
    vSeq = new PersistentRecyclableSequencer(vFile, 4);
    for(int i = 0; i < 10; i++)
      assertTrue(vIds.add(vSeq.newValue()));
    vSeq.closeSeq();
  }

  @Test
  void recyclableSequencerTakesOverAPersistentSequencerFile() throws Exception {
    Path vFile = fDir.resolve("ids.seq");
    // With a step of 1, ids 1 to 6 are handed out, and the recyclable sequencer opened on the same
    // file continues at 7 instead of starting over at 1.
    PersistentSequencer vOld = new PersistentSequencer(vFile, 1L, 1);
    for(int i = 1; i <= 6; i++)
      assertEquals(i, vOld.newValue());
    vOld.closeSeq();
    PersistentRecyclableSequencer vSeq = new PersistentRecyclableSequencer(vFile, 4);
    assertEquals(7, vSeq.newValue());
    vSeq.closeSeq();
  }

  @Test
  void recyclableSequencerGcNeverFreesIdsHandedOut() throws Exception {
    PersistentRecyclableSequencer vSeq = new PersistentRecyclableSequencer(fDir.resolve("new.seq"), 4);
    GarbageCollectorCycle vEmpty = vSeq.newGcCycle();
    // A cycle on a sequencer that has not handed out any id ends at once.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> vEmpty.close());
    vSeq.closeSeq();

    vSeq = new PersistentRecyclableSequencer(fDir.resolve("ids.seq"), 4);
    Set<Long> vIds = new HashSet<>();
    for(int i = 0; i < 6; i++)
      vIds.add(vSeq.newValue());
    GarbageCollectorCycle vGc = vSeq.newGcCycle();
    // Id 1 is left unmarked here and again in the next cycle, where 5 is also unmarked; only 1 is
    // offered, since 5 was marked used in this cycle.
    for(long v = 2; v <= 6; v++)
      vGc.markAsUsed(v);
    vGc.close();
    vGc = vSeq.newGcCycle();
    for(long v : new long[] {2, 3, 4, 6})
      vGc.markAsUsed(v);
    assertEquals(1, vGc.getNextValueToFree());
    // The pool is refilled while the cycle walks over the same bytes.
    assertTrue(vIds.add(vSeq.newValue()));
    vGc.markAsFreed(1);
    vGc.close();
    // The eight ids drawn after the cycle must all differ from the seven already handed out.
    for(int i = 0; i < 8; i++)
      assertTrue(vIds.add(vSeq.newValue()));
    vSeq.closeSeq();

    // With 2-byte buffers the cycle writes byte 2 back before the pool refill rewrites bytes 2-3.
    int vBufferSize = PersistentRecyclableSequencer.sBuffferSize;
    PersistentRecyclableSequencer.sBuffferSize = 2;
    try {
      vSeq = new PersistentRecyclableSequencer(fDir.resolve("small.seq"), 4);
      for(int i = 0; i < 10; i++)
        vSeq.newValue();
      vGc = vSeq.newGcCycle();
      // This pass leaves 9 unmarked and the next leaves 5 and 9, so 9, unmarked in both, is the
      // one offered.
      for(long v = 1; v <= 10; v++)
        if(v != 9) vGc.markAsUsed(v);
      vGc.close();
      vGc = vSeq.newGcCycle();
      for(long v = 1; v <= 10; v++)
        if(v != 5 && v != 9) vGc.markAsUsed(v);
      assertEquals(9, vGc.getNextValueToFree());
      // An id drawn mid-cycle is the new 11, not the 9 about to be freed.
      assertEquals(11, vSeq.newValue());
      vGc.markAsFreed(9);
      vGc.close();
      vGc = vSeq.newGcCycle();
      for(long v = 1; v <= 11; v++)
        if(v != 5 && v != 9) vGc.markAsUsed(v);
      // 5 was found unused by the previous cycle, so this one frees it.
      assertEquals(5, vGc.getNextValueToFree());
      vGc.close();
      vSeq.closeSeq();
    }finally {
      PersistentRecyclableSequencer.sBuffferSize = vBufferSize;
    }
  }

  @Test
  void recyclableSequencerIteratorTellsIdsHandedOutFromThePool() throws Exception {
    PersistentRecyclableSequencer vSeq = new PersistentRecyclableSequencer(fDir.resolve("ids.seq"), 4);
    assertEquals(1, vSeq.newValue());
    // Walks ids in state inUse from 0: the single id drawn from the pool is reported, then -1
    // marks the end.
    RecyclableSeqIterator vIt = vSeq.newIterator(EnumSet.of(EValueState.inUse), 0);
    assertEquals(1, vIt.nextValue());
    assertEquals(-1, vIt.nextValue());
    vSeq.closeSeq();
  }

}
