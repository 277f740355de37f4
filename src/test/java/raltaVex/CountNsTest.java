/*
 * Runs CountNs on a FASTA of three single-line sequences with its .fai. It checks the tab output
 * of name, 1-based start, end and N count, first for whole sequences, then for -ws windows, then
 * for windows stepped by -ss within the one sequence chosen by -seq.
 */
package raltaVex;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Fixtures;

public class CountNsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void countsWholeSequencesAndWindowsUpToTheLastBase() throws Exception {
		// chr1 has 21 bases and 3 Ns, one of them lowercase; chr2 has 25 bases and 3 Ns; chr3 is a
		// single N.
		File fasta = Fixtures.fasta(folder.newFile("ref.fa"),
				"chr1", "ACGTNACGTACGTACGTACnN",
				"chr2", "NNACGTACGTACGTACGTACGTACN",
				"chr3", "N");
		File out = new File(folder.getRoot(), "out.tab");

		assertEquals(0, Fixtures.run(CountNs.class, "-i", fasta.getPath(), "-o", out.getPath()).exit);
		assertEquals("chr1\t1\t21\t3\nchr2\t1\t25\t3\nchr3\t1\t1\t1\n", Fixtures.read(out));

		assertEquals(0, Fixtures.run(CountNs.class, "-i", fasta.getPath(), "-o", out.getPath(), "-ws", "10").exit);
		// The last window of 10 is clipped at the final base, so chr1 ends with 21-21 and chr2
		// with 21-25.
		assertEquals("chr1\t1\t10\t1\nchr1\t11\t20\t1\nchr1\t21\t21\t1\n"
				+ "chr2\t1\t10\t2\nchr2\t11\t20\t0\nchr2\t21\t25\t1\nchr3\t1\t1\t1\n", Fixtures.read(out));

		assertEquals(0, Fixtures.run(CountNs.class, "-i", fasta.getPath(), "-o", out.getPath(), "-ws", "10", "-ss", "5", "-seq", "chr2").exit);
		// With a step of 5, a window starts every 5 bases and is clipped at base 25, giving 16-25
		// and then 21-25.
		assertEquals("chr2\t1\t10\t2\nchr2\t6\t15\t0\nchr2\t11\t20\t0\nchr2\t16\t25\t1\nchr2\t21\t25\t1\n", Fixtures.read(out));
	}
}
