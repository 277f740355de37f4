/*
 * Splits a pair of FASTQ files into per-barcode output pairs, reading each barcode from the read
 * header rather than from the sequence. main parses the options with programParser and loads a
 * sequence-to-name table with generateBarcodeDictionary. It then walks both readers in lockstep:
 * each pair must pass headerMatch, and each mate is assigned with bestBarcodeName. The pair goes
 * to a lazily opened writer pair named after the barcode, or to "none" when the mates disagree or
 * nothing matches. Per-sequence counts are logged to standard error at the end, and an IOException
 * or SAMException inside main ends the run through exitWithError.
 */
package quavaDor;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.fastq.BasicFastqWriter;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;
import htsjdk.samtools.util.StringUtil;
import htsjdk.tribble.readers.AsciiLineReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

public class FastqBarcodeSpliterOld {
	
	private static final String applicationName = "FastqBarcodeSpliterOld";

	private static final String description = "Parse pair end fastq files and " +
			"output the sequences for each barcode in the same folder. " +
			"The barcodes are in the 5' of the sequence and is trimmed";

	/**
	 * Built when the class loads, so the parser and usage share the same option set.
	 */
	private static final Options options = programOptions();
	
	/**
	 * Captures the run of bases between '#' and the next '/', e.g. "r7#ACGTN/1" yields "ACGTN";
	 * getBarcode uses only the first such run.
	 */
	public static Pattern barcodePattern = Pattern.compile("#([ATGCN]+)/");
	
	public static void main(String[] args) {

		try {
			
			// Parse program parameters
			CommandLine cmd = programParser(args);

			printLog("STARTING", (new Date()).toString());
			System.err.println();
			
			// Open Reader 1
			FastqReader reader1 = new FastqReader(new File(cmd.getOptionValue("read1")));
			printLog("PARAMETER", "FASTQ_1: " + reader1.getFile().toString());
			
			// Open Reader 2
			FastqReader reader2 = new FastqReader(new File(cmd.getOptionValue("read2")));
			printLog("PARAMETER", "FASTQ_2: " + reader2.getFile().toString());
			
			// Barcodes file
			String barcodes = cmd.getOptionValue("barcodes");
			printLog("PARAMETER", "Barcodes: " + barcodes);
			
			// Maximum mismatches
			int maximum_mismatches = (cmd.hasOption("n")) ? Integer.parseInt(cmd.getOptionValue("n")) : 0;
			printLog("PARAMETER", "max_mismatches: " + maximum_mismatches);
			
			// check for Gzip Output
			boolean gzip = cmd.hasOption("gz");
			printLog("PARAMETER", "Gzipped output: " + gzip);
			
			System.err.println();
			
			// Define output names 
			String prefix1 = obtainOutputPrefix(reader1.getFile().toString(), "split", true);
			// Both prefixes use the same "split" folder name; only the first call logs the folder,
			// so it is printed once.
			String prefix2 = obtainOutputPrefix(reader2.getFile().toString(), "split", false);
			
			// Create barcode dictionary
			HashMap<String, String> barcodeDict = generateBarcodeDictionary(barcodes);
			
			// Sequences counts dictionary
			HashMap<String, AtomicInteger> SequencesDict = new HashMap<String, AtomicInteger>();
			
			// File dictionary
			HashMap<String, BasicFastqWriter> FileDict = new HashMap<String, BasicFastqWriter>();
			
			// Counts read pairs, not single reads, and is the denominator of the final report.
			long total = 0;
			
			// Loop over the two files
			String to_file = "none";
			String toSeqDict = "none";
			String file_ext = (gzip) ? ".fq.gz" : ".fq";
			// Stops as soon as either file is exhausted; leftover records are detected after the
			// loop.
			while(reader1.hasNext() && reader2.hasNext()){
				
				// Obtain variables
				FastqRecord read1 = reader1.next();
				FastqRecord read2 = reader2.next();
				
				// Check Records
				// The writers are closed first, so the already written outputs are flushed.
				if(!headerMatch(read1, read2)){
					for(BasicFastqWriter writer : FileDict.values())
						writer.close();
					throw new IOException("Files malformed, read headers does not match");
				}
				
				// Obtain barcode name
				String barcode1 = bestBarcodeName(read1, barcodeDict, maximum_mismatches);
				String barcode2 = bestBarcodeName(read2, barcodeDict, maximum_mismatches);
				// A pair is assigned only when both mates resolve to the same sequence; e.g. mates
				// giving ACGT and ACGA both go to "none". When both are "none", the lookup falls
				// back to "none" unless the table has such a key.
				to_file = (barcode1.equals(barcode2)) ? barcodeDict.getOrDefault(barcode1, "none") : "none";
				// Counts are kept per sequence while files are per name, so two sequences sharing
				// one name share a file pair but are counted apart.
				toSeqDict = (barcode1.equals(barcode2)) ? barcode1 : "none";

				// Generate new output fastq
				if(!FileDict.containsKey("1" + to_file)){
					FileDict.put("1" + to_file, new BasicFastqWriter(new File(prefix1 + 
							"_" + to_file + file_ext)));
					FileDict.put("2" + to_file, new BasicFastqWriter(new File(prefix2 + 
							"_" + to_file + file_ext)));
				}

				// Initialize new dictionary barcode
				if(!SequencesDict.containsKey(toSeqDict)){
					SequencesDict.put(toSeqDict, new AtomicInteger(0));
				}
				
				// Output sequences
				FileDict.get("1" + to_file).write(read1);
				FileDict.get("2" + to_file).write(read2);
				SequencesDict.get(toSeqDict).incrementAndGet();
				total++ ;
				
			}
			
			// Close writer for each barcode
			for(BasicFastqWriter writer : FileDict.values())
				writer.close();
			
			// Records left in one file after the other ran out mean the pair counts differed; the
			// writers are already closed at this point.
			if(reader1.hasNext() || reader2.hasNext())
				throw new SAMException("One of the files is malformed");
			
			// Keys are sequences or "none"; the name is looked up again for display.
			for(String barcode : SequencesDict.keySet())
				printLog("INFO", "Barcode '" + barcodeDict.getOrDefault(barcode, "none") + 
						"'(" + barcode + "): " + SequencesDict.get(barcode) + " out of " + total + " reads");
			
			System.err.println();
			printLog("FINISH", (new Date()).toString());
			
			// Close reader
			reader1.close();
			reader2.close();
			
		} catch (IOException e) {
			
			exitWithError(e);
		
		} catch (SAMException e) {
			
			exitWithError(e);
		
		}
		// Reached only on success, since exitWithError ends the process with status 1 first.
		System.exit(0);
	}

	/**
	 * Logs the message to standard error and exits with status 1; it never returns.
	 */
	public static void exitWithError(Exception e){
		
		System.err.println();
		printLog(" ERROR ", e.getMessage());
		printLog("FINISH", "Exit with errors");
		System.exit(1);
		
	}
	
	/**
	 * Same search as bestBarcodeName but without the early return, so it always scans every
	 * barcode.
	 */
	@Deprecated
	public static String bestBarcodeNameAll(FastqRecord read, HashMap<String, String> barcodeDict, int mismatches) {
		
		String readBarcode = getBarcode(read);
		
		String best = "none";
		int minMismatch = readBarcode.length();
		int mmCnt;
		
		for(String barcode : barcodeDict.keySet())
			if((mmCnt = mismatchesCount(readBarcode, barcode)) < minMismatch && mmCnt <= mismatches){
				best = barcode;
				minMismatch = mmCnt;
			}
		
		return best;
	}

	/**
	 * Returns the barcode sequence with the fewest mismatches against the header barcode, within
	 * the limit, or "none". A candidate must strictly beat the running minimum, which starts at
	 * the read barcode's length, so a barcode of another length, or one differing at every
	 * position, never wins. With limit 1 and read ACGT, ACGA (1 mismatch) wins and TTTT (4) is
	 * ignored. Ties keep whichever barcode HashMap iteration met first, and an exact match returns
	 * at once.
	 */
	public static String bestBarcodeName(FastqRecord read, HashMap<String, String> barcodeDict, int mismatches) {
		
		String readBarcode = getBarcode(read);
		
		String best = "none";
		int minMismatch = readBarcode.length();
		int mmCnt;
		
		for(String barcode : barcodeDict.keySet())
			if((mmCnt = mismatchesCount(readBarcode, barcode)) < minMismatch && mmCnt <= mismatches){
				best = barcode;
				minMismatch = mmCnt;
				if(minMismatch == 0)
					return best;

			}
		
		return best;
	}
	
	/**
	 * Returns the first barcode within the limit in HashMap iteration order, not the closest one.
	 */
	public static String getBarcodeName(FastqRecord read, HashMap<String, String> barcodeDict, int mismatches) {
		
		for(String barcode : barcodeDict.keySet())
			if(matchBarcode(read, barcode, mismatches))
				return barcode;
		
		return "none";
	}
	
	/**
	 * Extracts the barcode from the header again on every call.
	 */
	public static boolean matchBarcode(FastqRecord read, String barcode, int mismatches){
		
		String readBarcode = getBarcode(read);
		
		// Check same length (conditions initially to save time)
		if(readBarcode.length() != barcode.length())
			return false;
		
		// Check Number of mismatches
		if(mismatchesCount(readBarcode, barcode) <= mismatches)
			return true;
		
		// No barcode Found
		return false;
		
	}
	
	/**
	 * Hamming distance of equal-length strings, e.g. ACGT against ACCA gives 2. For unequal
	 * lengths it returns the read barcode's length, which bestBarcodeName treats as no match.
	 */
	public static int mismatchesCount(String readBarcode, String barcode){
		
		if(readBarcode.length() != barcode.length())
			return readBarcode.length();
		
		int mmCnt = 0;
		for(int i = 0 ; i < readBarcode.length() ; i++)
			if(readBarcode.charAt(i) != barcode.charAt(i))
				mmCnt++;
		
		return mmCnt;
		
	}
	
	/**
	 * Returns "none" when the header has no '#bases/' part; that text then goes through matching
	 * like any other barcode.
	 */
	public static String getBarcode(FastqRecord read){
		
		// Obtain variables
		String readName = read.getReadHeader();
		
		Matcher matcher = barcodePattern.matcher(readName);
		if(matcher.find())		
			return matcher.group(1);
		
		return "none";
	}
	
	/**
	 * Every "/1" or "/2" is removed from both headers before comparing, so "r7#ACGT/1" and
	 * "r7#ACGT/2" both become "r7#ACGT" and match.
	 */
	public static boolean headerMatch(FastqRecord read1, FastqRecord read2){
		
		// Obtain variables
		String readName1 = read1.getReadHeader().replaceAll("/[12]", "");
		String readName2 = read2.getReadHeader().replaceAll("/[12]", "");
		
		// Check for matching names
		if(readName1.equals(readName2))
			return true;
		
		return false;
	}
	
	/**
	 * Reads the tab-separated barcode file into a map from sequence to name; the keys are what
	 * reads are matched against.
	 */
	public static HashMap<String, String> generateBarcodeDictionary
		(String barcode_file) throws IOException{
		
		printLog("INFO", "Creating Barcode Dictionary");
		
		// Generate barcode dictionary
		HashMap<String, String> barcodeDict = new HashMap<String, String>();
							
		// Read 
		AsciiLineReader reader = new AsciiLineReader(new FileInputStream(barcode_file));
		// The loop ends when readLine returns null at the end of the file.
		String line = reader.readLine();
		String[] params = new String[2];
		while(line != null){
			// The first tab-separated column is the sequence key and the second the name; a
			// repeated sequence keeps the last line's name. A line without both is skipped.
			if(StringUtil.split(line, params, '\t') == 2)
				barcodeDict.put(params[0], params[1]);
			line = reader.readLine();
		} 
		
		printLog("INFO", "Barcode file contains " + barcodeDict.size() + " barcodes.");
		reader.close();
		
		return barcodeDict;

	}
	
	/**
	 * Outputs go to a folder next to the input, prefixed by the name before the last ".fq" (else
	 * ".fastq"), e.g. "/data/s_1.fq.gz" and "/data/s_1.fastq" give "/data/split/s_1". A name
	 * without either, such as "reads.txt", is returned bare, so no folder is made and outputs land
	 * in the working directory.
	 */
	private static String obtainOutputPrefix(String filePath, String folderName, boolean printLog){
		
		// When the path has no separator, lastSeparatorIndex is -1 and the folder below becomes a
		// relative "split".
		String separator = System.getProperty("file.separator");
		int lastSeparatorIndex = filePath.lastIndexOf(separator);
		String filename;
		
		if (lastSeparatorIndex == -1)
	        filename = filePath;
		else 
	        filename = filePath.substring(lastSeparatorIndex + 1);

		int extensionIndex = filename.lastIndexOf(".fq");
		if(extensionIndex == -1)
			extensionIndex = filename.lastIndexOf(".fastq");
		
		if(extensionIndex == -1)
			return filename;
		
		File folder = new File(filePath.substring(0, lastSeparatorIndex + 1) 
				+ folderName);
		
		// Create directory if does not exists
		if(!folder.exists())
			folder.mkdir();
		
		if(printLog)
			printLog("INFO", "Output directory: " + folder.toString());
			
		// For example, "/data/s_1.fq.gz" gives "/data/split/s_1", to which main adds "_name.fq" or
		// "_name.fq.gz".
		return folder.toString() + "/" 
				+ filename.substring(0, extensionIndex);
		
	}
	
	/**
	 * Print log-like message into the standard error output:
	 * [LOG]	message
	 * 
	 * @param log
	 * @param description
	 */
	public static void printLog(String log, String description){
		
		System.err.println("[" + log + "]\t" + description);
		
	}
	
	/**
	 * Program parse @args using apache-common-cli and the options 
	 * provided by this program:
	 * 
	 * @param args
	 * @return
	 */
	public static CommandLine programParser(String[] args){
		
		Parser parser = new BasicParser();
		
		try {
			
			// Parse program options
			CommandLine command = parser.parse(options, args);
			
            // usage exits the process, so asking for help stops the run here.
            if(command.hasOption( "h" ))
            	usage(System.out, 0, "");
            
            return command;
            
		} catch (ParseException exp) {
			
			// "-h" alone lacks the required options, and still asks for the help.
			if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
				usage(System.out, 0, "");
			usage(System.err, 1, exp.getMessage());

		}

		// Reached only if usage returns, which it does not because it calls System.exit.
		return null;
	}
	
	/**
	 * Prints the help, with the error text as its footer, to the given stream, then exits with the
	 * given status.
	 */
	public static void usage(OutputStream out, int exit, String error){
		
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter formatter = new HelpFormatter();
		
		formatter.printHelp(writer, formatter.getWidth(), applicationName, description, 
				options, formatter.getLeftPadding(), formatter.getDescPadding(), error, true);	
		writer.close();
		System.exit(exit);
		
	}
	
	/**
	 * OptionBuilder keeps settings in static state until create, which builds the option under the
	 * short name and resets the builder, so each option's calls must directly precede its create.
	 * main looks values up by the long names read1, read2 and barcodes, which commons-cli resolves
	 * as well.
	 */
	public static Options programOptions(){
		
		// Help
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print this message and exit");
		Option help = OptionBuilder.create("h");
		
		// Input
		OptionBuilder.withLongOpt("read1");
		OptionBuilder.withDescription("Fastq file with the first read pair (accept both plain text or gzipped).");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("read_1.fastq");
		// A missing required option makes parse fail, which programParser turns into usage on
		// standard error with status 1.
		OptionBuilder.isRequired();
		Option input1 = OptionBuilder.create("r1");

		OptionBuilder.withLongOpt("read2");
		OptionBuilder.withDescription("Fastq file with the second read pair");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("read_2.fastq");
		OptionBuilder.isRequired();
		Option input2 = OptionBuilder.create("r2");
		
		OptionBuilder.withLongOpt("barcodes");
		OptionBuilder.withDescription("Tab-delimited file with the barcode sequence and the barcode name.");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("barcodes.tab");
		OptionBuilder.isRequired();
		Option barcodes = OptionBuilder.create("bc");
		
		OptionBuilder.withLongOpt("n_bases");
		OptionBuilder.withDescription("Maximum number of mismatches to use [default=0]");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		Option max = OptionBuilder.create("n");
		
		OptionBuilder.withLongOpt("out_gzip");
		OptionBuilder.withDescription("Output in gzip format [default=false]");
		// A flag without an argument; main only checks whether it is present.
		Option gzip = OptionBuilder.create("gz");
		
		Options options = new Options();
		
		options.addOption(gzip);
		options.addOption(barcodes);
		options.addOption(max);
		options.addOption(input1);
		options.addOption(input2);
		options.addOption(help);
		
		return options;
	}
	
}
