/*
 * Runs QualityChecker on a BAM whose qualities can only be Sanger and on an Illumina FASTQ. It
 * compares the single format line printed to stdout.
 */
package sylaDex;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

public class QualityCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void tellsSangerBamAndIlluminaFastqApartEvenFromOneRead() throws Exception {
		// htsjdk decodes '#' and '+' as 2 and 10, below the 31 that Phred+64 data would decode to.
		File bam = Fixtures.bam(folder.newFile("sanger.bam"), false,
				"@HD VN:1.6 SO:coordinate", "@SQ SN:chr1 LN:1000",
				"r1 0 chr1 10 60 4M * 0 0 ACGT #+II",
				"r2 0 chr1 20 60 4M * 0 0 ACGT II5#");
		File fastq = Fixtures.write(folder.newFile("illumina.fq"), "@r1\nACGT\n+\nhh@h\n");

		Fixtures.Result sanger = Fixtures.run(QualityChecker.class, "-i", bam.getPath());
		assertEquals(0, sanger.exit);
		assertEquals("Format of " + bam.getPath() + ": Sanger\n", sanger.out);
		// Limiting the run with -max 1 must give the same answer, since the first read already
		// holds '#'.
		assertEquals(sanger.out, Fixtures.run(QualityChecker.class, "-i", bam.getPath(), "-max", "1").out);
		assertEquals("Format of " + fastq.getPath() + ": Illumina\n", Fixtures.run(QualityChecker.class, "-i", fastq.getPath()).out);
	}
}
