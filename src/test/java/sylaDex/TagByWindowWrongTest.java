/*
 * Runs TagByWindowWrong on a coordinate-sorted BAM of five pairs on two references. Per 1000-base
 * window it counts total reads, proper reads, reads passing each -itag threshold, and, with -sc
 * and -indel, reads with soft clips or indels. The bam helper writes the same records with or
 * without a .bai, so the last test can show that an unindexed input is refused.
 */
package sylaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

public class TagByWindowWrongTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * index decides whether a .bai is written beside pairs.bam.
	 */
	private File bam(boolean index) throws Exception {
		return Fixtures.bam(folder.newFile("pairs.bam"), index,
				"@HD VN:1.6 SO:coordinate", "@SQ SN:chr1 LN:5000", "@SQ SN:chr2 LN:3000",
				"p1 99 chr1 100 60 4M = 300 0 ACGT IIII NM:i:0",
				"p1 147 chr1 300 60 4M = 100 0 ACGT IIII NM:i:1",
				"p2 99 chr1 1200 60 2S2M = 1500 0 ACGT IIII NM:i:2",
				"p2 147 chr1 1500 60 4M = 1200 0 ACGT IIII NM:i:4",
				"p3 99 chr2 100 60 2M1I1M = 200 0 ACGT IIII NM:i:0",
				"p3 147 chr2 200 60 4M = 100 0 ACGT IIII NM:i:0",
				"p4 99 chr2 500 60 4M = 500 0 ACGT IIII NM:i:1",
				"p4 147 chr2 500 60 4M = 500 0 ACGT IIII NM:i:1",
				"p5 99 chr2 600 60 4M = 700 0 ACGT IIII",
				"p5 147 chr2 700 60 4M = 600 0 ACGT IIII NM:i:0");
	}

	@Test
	public void countsPairsPassingEachThresholdPerWindow() throws Exception {
		File out = new File(folder.getRoot(), "out.tab");
		Fixtures.Result result = Fixtures.run(TagByWindowWrong.class, "-i", bam(true).getPath(), "-o", out.getPath(),
				"-ws", "1000", "-sc", "-indel", "-itag", "NM<3", "NM>0");
		assertEquals(result.err, 0, result.exit);
		// The expected threshold counts fit a read passing only when its mate passes too. p1 (NM 0
		// and 1) passes NM<3 but not NM>0, and p2 (NM 2 and 4) does the reverse. p5's untagged
		// read makes the pair fail both. SoftClip counts p2's 2S read, and Indels counts p3's
		// 2M1I1M read.
		assertEquals("Ref\tStart\tEnd\tTotal\tProper\tNM<3\tNM>0\tSoftClip\tIndels\n"
				+ "chr1\t1\t1000\t2\t2\t2\t0\t0\t0\n"
				+ "chr1\t1001\t2000\t2\t2\t0\t2\t1\t0\n"
				+ "chr2\t1\t1000\t6\t6\t4\t2\t0\t1\n", Fixtures.read(out));
	}

	@Test
	public void countsOnlyReadsOverlappingTheIntervals() throws Exception {
		File out = new File(folder.getRoot(), "out.tab");
		Fixtures.Result result = Fixtures.run(TagByWindowWrong.class, "-i", bam(true).getPath(), "-o", out.getPath(),
				"-ws", "1000", "-itag", "NM<3", "-p", "chr1:100-900", "-p", "chr2:200");
		assertEquals(result.err, 0, result.exit);
		// An interval given without an end, chr2:200, is echoed as chr2:200-200.
		assertTrue(result.err, result.err.contains("Intervals included in the analysis: chr1:100-900; chr2:200-200\n"));
		// chr1:100-900 covers both p1 reads. chr2:200 overlaps only p3's second read, which counts
		// in Total but not as Proper or in NM<3.
		assertEquals("Ref\tStart\tEnd\tTotal\tProper\tNM<3\n"
				+ "chr1\t1\t1000\t2\t2\t2\n"
				+ "chr2\t1\t1000\t1\t0\t0\n", Fixtures.read(out));
	}

	@Test
	public void refusesAnUnindexedBam() throws Exception {
		Fixtures.Result result = Fixtures.run(TagByWindowWrong.class, "-i", bam(false).getPath(),
				"-o", new File(folder.getRoot(), "out.tab").getPath(), "-ws", "1000", "-itag", "NM<3");
		assertEquals(1, result.exit);
		assertTrue(result.err, result.err.contains("BAM file is not indexed."));
	}
}
