/*
 * Filters read pairs by an integer SAM tag: each instance holds a tag, a direction ("bigger" or
 * "lower") and a limit, and operate scores a pair 1 only when both record and mate carry the tag
 * and strictly pass the comparison.
 */
package examples;

import htsjdk.samtools.SAMRecord;

/**
 * Each instance keeps its own tag, operation and threshold.
 */
public class Threshold {
	private String tag;
	private String operation;
	private int threshold;

	public Threshold() {
	}

	public Threshold(String tag, String operation, String threshold) throws Exception {
		if (validOperation(operation)) {
			this.tag = tag;
			this.operation = operation;
			// A non-numeric threshold makes parseInt throw NumberFormatException instead of the
			// Exception below.
			this.threshold = Integer.parseInt(threshold);
		} else {
			throw new Exception("Invalid operation in threshold");
		}
	}

	/**
	 * Return 0 if false and 1 if true
	 * 
	 */
	public int operate(SAMRecord record, SAMRecord mate) {
		if (isInThreshold(record) && isInThreshold(mate)) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean isInThreshold(SAMRecord record) {
		// A record without the tag never passes.
		if (record.getIntegerAttribute(tag) == null) {
			return false;
		}
		if (operation.equals("bigger")) {
			// Comparison is strict: with threshold 30, a value of 30 fails both "bigger" and
			// "lower".
			if (record.getIntegerAttribute(tag) > threshold) {
				return true;
			} else {
				return false;
			}
		} else if (operation.equals("lower")) {
			if (record.getIntegerAttribute(tag) < threshold) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private static boolean validOperation(String op) {
		if (op.equals("bigger")) {
			return true;
		} else if (op.equals("lower")) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(tag);
		// Renders as tag, sign, limit; tag "NM", "bigger", 5 gives "NM>5".
		if (operation.equals("bigger")) {
			builder.append(">");
		} else {
			builder.append("<");
		}
		builder.append(threshold);

		return builder.toString();
	}

}
