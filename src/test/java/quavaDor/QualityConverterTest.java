/*
 * Runs QualityConverter in a child JVM on FASTQ and BAM inputs, with -q naming the input's quality
 * format. It checks the converted qualities against a shift of 31 between the Phred+64 and
 * Phred+33 encodings. It also checks that qualities outside the input format, and unknown format
 * names, end the run with exit code 1.
 */
package quavaDor;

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

public class QualityConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * '@' and '~' are the lowest and highest Phred+64 characters. Each character drops by 31: h
	 * becomes I, @ becomes !, ~ becomes _ and J becomes +.
	 */
	private static final String ILLUMINA_FASTQ = "@r1/1\nACGT\n+\nhh@~\n@r2/1\nAC\n+\nJh\n";

	@Test
	public void fastqGoesToSangerGzippedAndBack() throws Exception {
		File illumina = Fixtures.write(folder.newFile("reads.fq"), ILLUMINA_FASTQ);
		File sanger = new File(folder.getRoot(), "sanger.fq.gz");
		File back = new File(folder.getRoot(), "back.fq");

		assertEquals(0, Fixtures.run(QualityConverter.class, "-i", illumina.getPath(), "-o", sanger.getPath(), "-q", "illumina").exit);
		// Fixtures.read gunzips the .gz output. Converting it back with -q sanger must restore the
		// input exactly.
		assertEquals("@r1/1\nACGT\n+\nII!_\n@r2/1\nAC\n+\n+I\n", Fixtures.read(sanger));
		assertEquals(0, Fixtures.run(QualityConverter.class, "-i", sanger.getPath(), "-o", back.getPath(), "-q", "sanger").exit);
		assertEquals(ILLUMINA_FASTQ, Fixtures.read(back));
	}

	@Test
	public void bamGoesToSangerWithIndex() throws Exception {
		// htsjdk decodes the BAM qualities hh@~ as Phred+33 values 71, 71, 31 and 93. Lowered by
		// 31 these become 40, 40, 0 and 62, which read back as II!_.
		File illumina = Fixtures.bam(folder.newFile("reads.bam"), false,
				"@HD VN:1.6 SO:coordinate", "@SQ SN:chr1 LN:1000",
				"r1 0 chr1 10 60 4M * 0 0 ACGT hh@~",
				"r2 0 chr1 20 60 2M * 0 0 AC Jh");
		File sanger = new File(folder.getRoot(), "sanger.bam");

		assertEquals(0, Fixtures.run(QualityConverter.class, "-i", illumina.getPath(), "-o", sanger.getPath(), "-q", "illumina", "-index").exit);
		// With -index, the index is expected as sanger.bai, the output name with .bam replaced.
		assertTrue(new File(folder.getRoot(), "sanger.bai").exists());
		StringBuilder qualities = new StringBuilder();
		try (SamReader reader = SamReaderFactory.makeDefault().open(sanger)) {
			for (SAMRecord record : reader)
				qualities.append(record.getBaseQualityString()).append(' ');
		}
		assertEquals("II!_ +I ", qualities.toString());
	}

	@Test
	public void qualitiesOutsideTheInputFormatAndUnknownFormatsFail() throws Exception {
		// '#' lies below '@', the floor of Phred+64, so reading this file as illumina must fail
		// and name that character.
		File sanger = Fixtures.write(folder.newFile("sanger.fq"), "@r1\nACGT\n+\n##II\n");
		String output = new File(folder.getRoot(), "out.fq").getPath();

		Fixtures.Result lowQualities = Fixtures.run(QualityConverter.class, "-i", sanger.getPath(), "-o", output, "-q", "illumina");
		assertEquals(1, lowQualities.exit);
		assertTrue(lowQualities.err, lowQualities.err.contains("[ERROR]\tQuality '#'"));

		Fixtures.Result unknown = Fixtures.run(QualityConverter.class, "-i", sanger.getPath(), "-o", output, "-q", "solexa");
		assertEquals(1, unknown.exit);
		assertTrue(unknown.err, unknown.err.contains("Invalid format: solexa"));
	}
}
