package quavaDor;

import htsjdk.samtools.SAMException;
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

/**
 * Command-line entry point: parses the options, loads the barcode file and hands the read pairs to
 * BarcodeSpliterMethods.
 */
public class FastqBarcodeSpliter {

	private static final String applicationName = "FastqBarcodeSpliter";
	private static final String description = "Parse pair end fastq files and output the sequences for each barcode in the same folder";
	/**
	 * Built once at class load, so the parser and the help text share this Options instance.
	 */
	private static final Options options = programOptions();

	public static Pattern barcodePattern = Pattern.compile("#([ATGCN]+)/");


	public static void main(String[] args) {
		try{
			/* Print  arguments*/
			CommandLine cmd = programParser(args);
			printLog("STARTING", (new Date()).toString());
			System.err.println();

			FastqReader reader1 = new FastqReader(new File(cmd.getOptionValue("read1")));
			printLog("PARAMETER","FASTQ_1: "+reader1.getFile().toString());
			FastqReader reader2 = new FastqReader(new File(cmd.getOptionValue("read2")));
			printLog("PARAMETER","FASTQ_2: "+reader2.getFile().toString());
			String barcodes = cmd.getOptionValue("barcodes");
			printLog("PARAMETER","Barcodes: "+barcodes);
			// The limit defaults to 0, so only exact barcodes match.
			int maximum_mismatches = (cmd.hasOption("m"))? Integer.parseInt(cmd.getOptionValue("m")) : 0;
			printLog("PARAMETER","max_mismatches: "+maximum_mismatches);
			// gz takes no argument; its presence alone turns gzip output on.
			boolean gzip = cmd.hasOption("gz");
			printLog("PARAMETER","Gzipped output: "+gzip);
			System.err.println();

			/* Generate a barcode Dictionary */
			HashMap<String, String> barcodeDict = generateBarcodeDictionary(barcodes);
			/* Split reads into different files according to the barcode */
			BarcodeSpliterMethods.SplitBarcodesInHeader(reader1, reader2, barcodeDict, maximum_mismatches, gzip);
			System.err.println();
			printLog("FINISH", (new Date()).toString());

			/* Close fastq file readers */
			reader1.close();
			// The readers are closed only on the success path, and exit code 0 marks success.
			reader2.close();
			System.exit(0);

		} catch (SAMException | IOException e) {
			// A SAM or IO failure prints its message and exits with code 1.
			exitWithError(e);
		}

	}

	public static void exitWithError(Exception e){
		System.err.println();
		printLog(" ERROR ", e.getMessage());
		printLog("FINISH", "Exit with errors");
		System.exit(1);
	}





	@Deprecated
	public static String bestBarcodeNameAll(FastqRecord read, HashMap<String,String> barcodeDict, int mismatches){
		String readBarcode = getBarcode(read);
		String best = "none";
		int minMismatch = readBarcode.length();
		for(String barcode : barcodeDict.keySet()){
			int mmCnt = mismatchesCount(readBarcode, barcode);
			if ( (mmCnt < minMismatch) && (mmCnt <= mismatches) ){
				best = barcode;
				minMismatch = mmCnt;
			}
		}
		return best;
	}


	/*
	 Find the closest barcode within the allowed mismatches; stops at the first exact match.
	 */
	public static String bestBarcodeName(FastqRecord read, HashMap<String,String> barcodeDict, int mismatches){
		String readBarcode = getBarcode(read);
		String best = "none";
		int minMismatch = readBarcode.length();
		for(String barcode : barcodeDict.keySet()){
			int mmCnt = mismatchesCount(readBarcode, barcode);
			if ( (mmCnt < minMismatch) && (mmCnt <= mismatches) ){
				best = barcode;
				minMismatch = mmCnt;
			}
			// Ties keep the first barcode met in HashMap iteration order, and that order is not
			// defined.
			if (minMismatch == 0) return best;
		}
		return best;
	}

	/**
	 * Returns the first barcode within the limit in iteration order, not the closest one.
	 */
	public static String getBarcodeName(FastqRecord read, HashMap<String,String> barcodeDict, int mismatches){
		for(String barcode : barcodeDict.keySet()){
			if( matchBarcode(read, barcode, mismatches)) return barcode;
		}
		return "none";
	}
	
	public static boolean matchBarcode(FastqRecord read, String barcode, int mismatches){
		String readBarcode = getBarcode(read);
		int lengthReadBarcode = readBarcode.length();
		// This check is needed because mismatchesCount scores a length mismatch as the read
		// length. That score would still pass when the limit is at least that length.
		if (lengthReadBarcode != barcode.length()) return false;
		return (mismatchesCount(readBarcode, barcode) <= mismatches)? true : false;
	}

	public static int mismatchesCount(String readBarcode , String barcode){
		if (readBarcode.length() != barcode.length()) return readBarcode.length();
		int mmCnt = 0;
		for(int i = 0 ; i < readBarcode.length() ; i++){
			if (readBarcode.charAt(i) != barcode.charAt(i)) mmCnt++;
		}
		return mmCnt;
	}


	public static String getBarcode(FastqRecord read){
		String readName = read.getReadHeader();
		Matcher matcher = barcodePattern.matcher(readName);
		if (matcher.find()) {
			return matcher.group(1);
		}else{
			return "none";
		}
	}

	/**
	 * Compare the header of one pair of mates from the pair-end fastq files.
	 * It will match if the name of read is exactly the same once the "/1" or "/2" mate suffix is removed.
	 * 
	 * @param read1
	 * @param read2
	 * @return boolean
	 */
	public static boolean headerMatch(FastqRecord read1, FastqRecord read2){
		String readName1 = read1.getReadHeader().replaceAll("/[12]", "");
		String readName2 = read2.getReadHeader().replaceAll("/[12]", "");
		return (readName1.equals(readName2))? true : false;
	}

	
	/**
	 * Get the Map of barcodes to output file names from the tab-delimited barcode file
	 * 
	 * @param    barcode_file    a String with the name of the barcode file
	 * @return a Map with the barcode sequence-name association
	 * @throws IOException 
	 */
	public static HashMap<String,String> generateBarcodeDictionary(String barcode_file) throws IOException{
		printLog("INFO", "Creating Barcode Dictionary");
		HashMap<String,String> barcodeDict = new HashMap<String,String>();
		// Each line is "sequence<TAB>name". Keys are sequences and values are output names, and a
		// repeated sequence keeps the name from its last line. A line without both is skipped.
		AsciiLineReader reader = new AsciiLineReader(new FileInputStream(barcode_file));
		String line = reader.readLine();
		// One array is reused for every line of the file.
		String[] params = new String[2];
		while(line != null){
			if (StringUtil.split(line, params, '\t') == 2)
				barcodeDict.put(params[0], params[1]);
			line = reader.readLine();
		}
		printLog("INFO", "Barcode file contains "+barcodeDict.size()+" barcodes.");
		reader.close();
		return barcodeDict;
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
		int extensionIndex = filename.lastIndexOf(".fq");

		if (extensionIndex == -1){
			return filename;
		}else{
			// Example: "/in/a_2.fq" gives folder "/in/split" and prefix "/in/split/a_2". The
			// prefix always joins with "/", whatever the platform separator.
			File folder = new File(s.substring(0, lastSeparatorIndex+1) + folderName);
			if(!folder.exists()){
				folder.mkdir();
			}
			if(printLog){
				printLog("INFO", "Output directory: "+folder.toString());
			}
			return folder.toString()+"/"+filename.substring(0, extensionIndex);
		}
	}

	 /**
	    * Auxiliary function to print information in the console
	    * @param    type    A String describing the type of information
	    * @param    log    A String describing the log information
	    */
	   public static void printLog(String type, String log){
		   // Logs go to stderr as "[TYPE]<TAB>message", leaving stdout for the help text.
		   System.err.println("["+type+"]\t"+log);
	   }

	/**
	 * Method to read the parameters from the command line (fastq files, barcodes, mismatches and gzip output)
	 *
	 * @return    CommandLine    the command line in the correct format
	 */
	public static CommandLine programParser(String[] args){
		Parser parser = new BasicParser();
		try {
			CommandLine command = parser.parse(options, args);
			/*
			 * Print the help and exit if requested
			 */
			if(command.hasOption("h")){
				// usage exits the JVM with code 0, so returning the command happens only when help
				// was not asked for.
				usage(System.out, 0, "");
			}
			return command;
		} catch (ParseException exp) {
			// "-h" alone lacks the required options, and still asks for the help.
			if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
				usage(System.out, 0, "");
			usage(System.err, 1, exp.getMessage());
			// Never reached, because usage has already exited with code 1.
			return null;
		}
	}

	/**
	 * Print the usage of the program and exit with the given code.
	 *
	 * @param out     the output stream handed over by the caller
	 * @param exit    the exit code
	 * @param error   the message printed after the options
	 */
	public static void usage(OutputStream out, int exit, String error)
	{
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter formatter = new HelpFormatter();

		formatter.printHelp(writer, formatter.getWidth(), applicationName, description, options,
				formatter.getLeftPadding(), formatter.getDescPadding(), error, true);
		writer.close();
		/* Exit with 0 when print the usage, exit with 1 when there is
		 * an argument error on the line stdin
		 */
		System.exit( exit );
	}

	/**
	 * Build the options that the program recognizes on the command line
	 *
	 * @return    Options    the options that the program recognized
	 */
	public static Options programOptions() {
		// OptionBuilder keeps static state. Each with or has call configures the option built by
		// the next create, which then resets the builder, so every block must end with create
		// before the next one begins.
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print this message and exit");
		Option help = OptionBuilder.create("h");

		OptionBuilder.withLongOpt("read1");
		OptionBuilder.withDescription("Fastq file with the first read pair (accept both plain text or gzipped).");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("read_1.fastq");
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
		
		OptionBuilder.withLongOpt("maximum_mismatches");
		OptionBuilder.withDescription("Maximum number of mismatches to use [default=0]");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		Option max = OptionBuilder.create("m");
		
		OptionBuilder.withLongOpt("out_gzip");
		OptionBuilder.withDescription("Output in gzip format [default=false]");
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
