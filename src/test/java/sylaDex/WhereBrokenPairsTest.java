/*
 * Runs WhereBrokenPairs on a BAM that mixes a proper pair, a pair split across chr1 and chr2, a
 * single-end read and an unmapped read. It checks that only the split pair's two reads are listed,
 * each as its own reference and position followed by its mate's.
 */
package sylaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

public class WhereBrokenPairsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsReadsWhoseMateIsOnAnotherReference() throws Exception {
		// Flags 97 and 145 lack the proper-pair bit that 99 and 147 carry, and p2's mate fields
		// name the other reference.
		File bam = Fixtures.bam(folder.newFile("pairs.bam"), false,
				"@HD VN:1.6 SO:coordinate", "@SQ SN:chr1 LN:5000", "@SQ SN:chr2 LN:3000",
				"p1 99 chr1 100 60 4M = 300 0 ACGT IIII",
				"p2 97 chr1 200 60 4M chr2 50 0 ACGT IIII",
				"p1 147 chr1 300 60 4M = 100 0 ACGT IIII",
				"single 0 chr1 400 60 4M * 0 0 ACGT IIII",
				"p2 145 chr2 50 60 4M chr1 200 0 ACGT IIII",
				"u 4 * 0 0 * * 0 0 ACGT IIII");
		File out = new File(folder.getRoot(), "out.tab");

		Fixtures.Result result = Fixtures.run(WhereBrokenPairs.class, "-i", bam.getPath(), "-o", out.getPath());
		assertEquals(result.err, 0, result.exit);
		assertEquals("chr1\t200\tchr2\t50\nchr2\t50\tchr1\t200\n", Fixtures.read(out));
		assertTrue(result.err, result.err.contains("[INFO]\t2 out of 5 improper reads"));
	}
}
