package eu.velvevo.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ids handed out before a restart, closed or not, are never handed out again.
 */
public class SequencersTest {

  @TempDir
  Path fDir;

  @Test
  void persistentSequencerResumesAboveItsIds() throws Exception {
    Path vFile = fDir.resolve("seq/backup.seq");
    // With a start of 1 and a step of 8, the first instance hands out 1 and 2 from 1..8. An
    // instance opened after a crash resumes at 9.
    PersistentSequencer vSeq = new PersistentSequencer(vFile, 1L, 8);
    assertEquals(1, vSeq.newValue());
    assertEquals(2, vSeq.newValue());
    // Without closing (a crash), numbering restarts above the reserved step.
    vSeq = new PersistentSequencer(vFile, 1L, 8);
    assertEquals(9, vSeq.newValue());
    vSeq.closeSeq();
    vSeq = new PersistentSequencer(vFile, 1L, 8);
    // After a clean close, numbering resumes right above the highest id handed out: 9 gives 10.
    assertEquals(10, vSeq.newValue());
    assertEquals(10, vSeq.getMaxValue());
    vSeq.closeSeq();
  }

  @Test
  void recyclableSequencerNeverReusesIdsInUse() throws Exception {
    Path vFile = fDir.resolve("ids.seq");
    // Each id must be added anew across all three instances, so any reuse fails the test.
    Set<Long> vIds = new HashSet<>();
    PersistentRecyclableSequencer vSeq = new PersistentRecyclableSequencer(vFile, 4);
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
    // A step of 1 persists every id, so the recyclable sequencer continues at 7 after 1..6.
    PersistentSequencer vOld = new PersistentSequencer(vFile, 1L, 1);
    for(int i = 1; i <= 6; i++)
      assertEquals(i, vOld.newValue());
    vOld.closeSeq();
    PersistentRecyclableSequencer vSeq = new PersistentRecyclableSequencer(vFile, 4);
    assertEquals(7, vSeq.newValue());
    vSeq.closeSeq();
  }

}
