/*
 * Runs IlluminaToSanger on a one-read BAM. It checks that every quality drops by 31 and that
 * -index writes sanger.bai.
 */
package sylaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

public class IlluminaToSangerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lowersEveryQualityBy31AndIndexes() throws Exception {
		// htsjdk reads hJ@~ as 71, 41, 31 and 93. Minus 31 these are 40, 10, 0 and 62, printed
		// back as I+!_.
		File illumina = Fixtures.bam(folder.newFile("illumina.bam"), false,
				"@HD VN:1.6 SO:coordinate", "@SQ SN:chr1 LN:1000",
				"r1 0 chr1 10 60 4M * 0 0 ACGT hJ@~");
		File sanger = new File(folder.getRoot(), "sanger.bam");

		assertEquals(0, Fixtures.run(IlluminaToSanger.class, "-i", illumina.getPath(), "-o", sanger.getPath(), "-index").exit);
		assertTrue(new File(folder.getRoot(), "sanger.bai").exists());
		try (SamReader reader = SamReaderFactory.makeDefault().open(sanger)) {
			SAMRecord record = reader.iterator().next();
			assertEquals("I+!_", record.getBaseQualityString());
		}
	}
}
