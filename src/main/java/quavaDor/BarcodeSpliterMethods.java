package quavaDor;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.fastq.BasicFastqWriter;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.OutputUtils;

/**
 * Splits paired FASTQ files into one pair of output files per barcode. Writers and counts live in
 * static maps, which each call empties when it starts.
 */
public class BarcodeSpliterMethods {
	private static Pattern barcodePattern = Pattern.compile("#([ATGCN]+)/");
	
	private static HashMap<String,AtomicInteger> SequencesDict = new HashMap<String,AtomicInteger>();
	/**
	 * Keys are the mate number followed by the output name, so "1x" and "2x" hold the two writers
	 * for output name x.
	 */
	private static HashMap<String,BasicFastqWriter> FileDict = new HashMap<String,BasicFastqWriter>();
	
	private static String prefix1;
	private static String prefix2;

	
	
	public static void SplitBarcodesInHeader(FastqReader reader1, FastqReader reader2, HashMap<String,String> barcodeDict, int maximum_mismatches, boolean gzip){
		split(reader1, reader2, barcodeDict, maximum_mismatches, gzip, false);
	}

	/**
	 * The barcodes are at the 5' start of the reads, and are cut from both mates of a pair that
	 * resolves to one barcode.
	 */
	public static void SplitBarcodesInSequence(FastqReader reader1, FastqReader reader2, HashMap<String,String> barcodeDict, int maximum_mismatches, boolean gzip){
		split(reader1, reader2, barcodeDict, maximum_mismatches, gzip, true);
	}

	private static void split(FastqReader reader1, FastqReader reader2, HashMap<String,String> barcodeDict, int maximum_mismatches, boolean gzip, boolean inSequence){
		
			/* Initialize */
			init(reader1, reader2);
			
			long total = 0;
			String to_file = "none";
			String toSeqDict = "none";
			String file_ext = (gzip)? ".fq.gz" : ".fq";
			
			// Stops when either file runs out. The writers are closed before the header and the
			// leftover checks throw, so output is flushed even when one of them fails.
			while(reader1.hasNext() && reader2.hasNext()){
				
				FastqRecord read1 = reader1.next();
				FastqRecord read2 = reader2.next();
				
				/* Check if read pair headers match, if not they were not paired-end reads and stop. */
				if (!headerMatch(read1, read2)){
					for(BasicFastqWriter writer : FileDict.values())
						writer.close();
					throw new SAMException("Files malformed, read headers does not match");
				}
						
				/* Find out the closest barcode's name for the specific record (return "none" in case all are far) */
				String barcode1 = bestBarcodeName(read1, barcodeDict, maximum_mismatches, inSequence);
				String barcode2 = bestBarcodeName(read2, barcodeDict, maximum_mismatches, inSequence);
				
				/* Get the barcode name and file name from the dictionary (in case barcodes do not match, return none) */
				to_file = (barcode1.equals(barcode2))? barcodeDict.getOrDefault(barcode1, "none") : "none";
				// Reads whose two mates resolve to different barcodes are counted under "none".
				toSeqDict = (barcode1.equals(barcode2))? barcode1 : "none";
				
				/* Cut the barcode from the 5' end of both mates */
				if (inSequence && barcodeDict.containsKey(toSeqDict)){
					read1 = trimBarcode(read1, toSeqDict.length());
					read2 = trimBarcode(read2, toSeqDict.length());
				}
				
				/* Initialize the writer for future use */
				if (!FileDict.containsKey("1"+to_file)){
					// Both mate writers are always created together, so checking the read-1 key is
					// enough.
					FileDict.put("1"+to_file, new BasicFastqWriter(new File(prefix1+"_"+to_file+file_ext)));
					FileDict.put("2"+to_file, new BasicFastqWriter(new File(prefix2+"_"+to_file+file_ext)));
				}
				
				/* Initialize the Sequence Dictionary (in case is not initialize) */
				if (!SequencesDict.containsKey(toSeqDict))
					SequencesDict.put(toSeqDict, new AtomicInteger(0));
				
				/* Add fastq read to correspond bc file */
				FileDict.get("1"+to_file).write(read1);
				FileDict.get("2"+to_file).write(read2);
				
				/* Increment by 1 the barcode counter */
				SequencesDict.get(toSeqDict).incrementAndGet();

				/* Add 1 to the total reads */
				total++;
			}
			
			/* Close the writer files */
			for(BasicFastqWriter writer : FileDict.values())
				writer.close();
			
			/* Throw error if one of the files still has reads left */
			if (reader1.hasNext() || reader2.hasNext())
				throw new SAMException("One of the files is malformed");
			else
				for (String barcode : SequencesDict.keySet())
					OutputUtils.printLog("INFO", "Barcode '"+barcodeDict.getOrDefault(barcode, "none")+"'("+barcode+"): "+SequencesDict.get(barcode)+" out of "+total+" reads");
			}

	
	/**
	 * Get the output prefix for writing barcode-related fastq output files
	 */
	
	private static void init(FastqReader reader1, FastqReader reader2) {
		
		// Only the first mate logs the output directory. This avoids a duplicate line when both
		// inputs share a folder.
		prefix1 = obtainOutputPrefix(reader1.getFile().toString(), "split", true);
		prefix2 = obtainOutputPrefix(reader2.getFile().toString(), "split", false);
		FileDict.clear();
		SequencesDict.clear();

	}

	/**
	 * Compare the header of one pair of mates from the pair-end fastq files.
	 * It will match if the name of read is exactly the same once the "/1" or "/2" mate suffix is removed.
	 * 
	 * @param read1
	 * @param read2
	 * @return boolean
	 */
	
	private static boolean headerMatch(FastqRecord read1, FastqRecord read2){
		// Every "/1" or "/2" anywhere in the header is removed before comparing, not only a
		// trailing one.
		String readName1 = read1.getReadHeader().replaceAll("/[12]", "");
		String readName2 = read2.getReadHeader().replaceAll("/[12]", "");
		return (readName1.equals(readName2))? true : false;
	}
	
	/**
	 * Find the closest barcode based on number of mismatches to the read header barcode, or with
	 * inSequence to the read's first as many bases as each barcode has.
	 * If there are ties on the minimum, the first one found is kept.
	 * 
	 * @param read
	 * @param barcodeDict
	 * @param mismatches
	 * @return name of barcode found
	 */
	private static String bestBarcodeName(FastqRecord read, HashMap<String,String> barcodeDict, int mismatches, boolean inSequence){
		String readBarcode = (inSequence)? "" : getBarcode(read);
		String best = "none";
		// A candidate must differ in fewer positions than the read barcode length. Example: read
		// "ACGT", candidate "ACGA" and limit 1 give 1 mismatch, so that candidate is chosen.
		int minMismatch = Integer.MAX_VALUE;
		
		for(String barcode : barcodeDict.keySet()){
			if (inSequence)
				readBarcode = read.getReadString().substring(0, Math.min(barcode.length(), read.getReadLength()));
			int mmCnt = mismatchesCount(readBarcode, barcode);
			if ( (mmCnt < minMismatch) && (mmCnt < readBarcode.length()) && (mmCnt <= mismatches) ){
				best = barcode;
				minMismatch = mmCnt;
			}
			// If it finds an exact match, stop iterating.
			if (minMismatch == 0) return best;
		}
		return best;
	}


	private static FastqRecord trimBarcode(FastqRecord read, int length){
		return new FastqRecord(read.getReadHeader(), read.getReadString().substring(length),
				read.getBaseQualityHeader(), read.getBaseQualityString().substring(length));
	}

	private static int mismatchesCount(String readBarcode , String barcode){
		// A length mismatch scores the full read length. That never passes the length check in
		// bestBarcodeName, so a barcode of another length is never picked there.
		if (readBarcode.length() != barcode.length()) return readBarcode.length();
		int mmCnt = 0;
		for(int i = 0 ; i < readBarcode.length() ; i++){
			if (readBarcode.charAt(i) != barcode.charAt(i)) mmCnt++;
		}
		return mmCnt;
	}
	
	
	private static String getBarcode(FastqRecord read){
		String readName = read.getReadHeader();
		Matcher matcher = barcodePattern.matcher(readName);
		if (matcher.find()) {
			return matcher.group(1);
		}else{
			return "none";
		}
	}
	
	private static String obtainOutputPrefix(String s, String folderName, boolean printLog){
		
		String filename = null;
		String separator = System.getProperty("file.separator");
		int lastSeparatorIndex = s.lastIndexOf(separator);
		if (lastSeparatorIndex == -1){
			filename = s;			
		}else{
			filename =  s.substring(lastSeparatorIndex+1);
		}
		// Example: "/data/s_1.fq.gz" gives folder "/data/split" and prefix "/data/split/s_1", and
		// so does "/data/s_1.fastq". A name without ".fq" or ".fastq" is returned bare and no
		// folder is made.
		int extensionIndex = filename.lastIndexOf(".fq");
		if (extensionIndex == -1) extensionIndex = filename.lastIndexOf(".fastq");

		if (extensionIndex == -1){
			return filename;
		}else{
			// With no separator the folder is relative to the working directory. mkdir creates
			// only the last level.
			File folder = new File(s.substring(0, lastSeparatorIndex+1) + folderName);
			if(!folder.exists()){
				folder.mkdir();
			}
			if(printLog){
				OutputUtils.printLog("INFO", "Output directory: "+folder.toString());
			}
			return folder.toString()+"/"+filename.substring(0, extensionIndex);
		}


	}
	
}
