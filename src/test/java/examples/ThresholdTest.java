/*
 * Tests Threshold, which is built from a tag, an operation name and a value, prints itself as tag,
 * symbol and value, and scores a record with its mate through operate. Each Threshold keeps its
 * own rule, and an unknown operation name is refused when constructing.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import org.junit.Test;

public class ThresholdTest {

	private static SAMRecord withNM(int mismatches) {
		SAMRecord record = new SAMRecord(new SAMFileHeader());
		record.setAttribute("NM", mismatches);
		return record;
	}

	@Test
	public void eachThresholdKeepsItsOwnRule() throws Exception {
		SAMRecord record = withNM(2);
		SAMRecord mate = withNM(1);
		Threshold lower = new Threshold("NM", "lower", "3");
		Threshold bigger = new Threshold("NM", "bigger", "1");

		assertEquals("NM<3", lower.toString());
		assertEquals("NM>1", bigger.toString());
		// The expected results fit a pair passing only when both reads meet the rule: 2<3 and 1<3
		// give 1, but the mate's NM of 1 is not above 1, so bigger gives 0.
		assertEquals(1, lower.operate(record, mate));
		assertEquals(0, bigger.operate(record, mate));
		// A mate with no NM tag makes the pair fail even the rule it would otherwise pass.
		assertEquals(0, lower.operate(record, new SAMRecord(new SAMFileHeader())));
	}

	@Test
	public void refusesAnUnknownOperation() {
		try {
			new Threshold("NM", "equal", "3");
			fail("no exception");
		} catch (Exception e) {
			assertEquals("Invalid operation in threshold", e.getMessage());
		}
	}
}
