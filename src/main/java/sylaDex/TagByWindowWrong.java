package sylaDex;

import htsjdk.samtools.BamFileIoUtils;
import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

public class TagByWindowWrong {

	
	private static final String applicationName = "TagByWindowWrong";
	private static final String description = "Count the number of read-pairs that falls under/over "+
			"a cutoff for any integer tag (only proper-pairs -> mate map in the same chromosome).";
	private static final Options options = programOptions();
	
	public static void main(String[] args) {
		try {
			
			CommandLine cmd = programParser(args);
			printLog("START",new Date().toString());
			
			//Input file
			File IN_BAM = new File(cmd.getOptionValue("i"));
			printLog("PARAMETER","BAM File: "+IN_BAM.toString());
			
			
			//Output file
			PrintWriter OUT_TAB = new PrintWriter( new FileWriter( cmd.getOptionValue("o")  ), true );
			printLog("PARAMETER","OUT File: "+cmd.getOptionValue("o"));
			
			//Window size
			int window = Integer.parseInt(cmd.getOptionValue("ws"));
			printLog("PARAMETER","Window Size: "+window);
			
			//Soft Clippling (in this window)
			boolean softclip = cmd.hasOption("sc");
			printLog("PARAMETER","Soft Clipped: "+softclip);
			
			//Indel count
			boolean indel = cmd.hasOption("indel");
			printLog("PARAMETER","Indels: "+indel);
			
			//Tag thresholds to be operated
			Threshold[] thresholds = parseThresholds(cmd.getOptionValues("itag"));
			for(Threshold thr : thresholds)
			{
				printLog("PARAMETER","Threshold: "+thr.toString());
			}
			 
			Interval[] interval = null;
			if (cmd.hasOption("p")){
				interval = parseIntervals(cmd.getOptionValues("p"));
				StringBuilder interval_param = new StringBuilder();
				for(int i = 0; i< interval.length; i++)
				{
					interval_param.append(interval[i]);
					if((i+1) != interval.length){
						interval_param.append("; ");
					}
				}
				printLog("INFO","Intervals included in the analysis: "+interval_param.toString());
			}
			else
			{
				printLog("INFO","All the BAM file included in the analysis");
			}
			
			
			//Threshold matched
			int[] value = new int[thresholds.length];
			int[] window_values = new int[thresholds.length];
			Arrays.fill(window_values,0);
			
			//Values of the reads whose downstream mate was already found
			HashMap<String,int[]> visited = new HashMap<String,int[]>();

			//Open the BAM file
			SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(IN_BAM); 
			// A second reader on the same file serves the mate lookups, because htsjdk allows only
			// one open iterator per reader and the main loop keeps one open on reader for the
			// whole run.
			SamReader mateReader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(IN_BAM);

			

			//Check if the file is a bam file
			if(!BamFileIoUtils.isBamFile(IN_BAM))
			{
				OUT_TAB.close();
				System.err.println("Error");
				throw new SAMException("Input is not a BAM file.");
			}
			
			//Has a index file.
			if(!reader.hasIndex())
			{
				OUT_TAB.close();
				System.err.println("Error");
				throw new SAMException("BAM file is not indexed.");
			}
			
			//Tab header
			OUT_TAB.println(tabDelimHeader(thresholds,softclip,indel));
			
			
			//Counts how much pass on the pair and total number of reads.
			int soft_clip = 0;
			int indels = 0;
			int total = 0;
			int proper = 0;
			
			//Position start and end per window
			int start_win = 1;
			// Windows are 1-based and inclusive, so window 1000 gives 1-1000 first.
			int end_win = start_win+window-1;
			
			// Get the reference name from the first read in the file
			SAMFileHeader header = reader.getFileHeader();
			String reference = null;
			int ref_len = 0;
			boolean new_reference = true;
			
			
			//Report number of reads without alignment start
			int unmapped = 0;

			
			// With -p only the records overlapping the intervals are read, else the whole file.
			SAMRecordIterator records = (interval == null)? reader.iterator() : reader.query(toQueryIntervals(interval, header), false);
			
			// Windows only ever move forward, so this loop relies on records arriving in
			// coordinate order, grouped by reference and sorted by start.
			while(records.hasNext()){
				SAMRecord record = records.next();
				// Skip unmapped reads (alignment start is 0)
				if(record.getAlignmentStart() == 0)
				{
					unmapped++;
					continue;
				}
				
				// The first placed read chooses the starting reference, whose length clamps the first window.
				if(reference == null)
				{
					reference = record.getReferenceName();
					ref_len = header.getSequence(reference).getSequenceLength();
					end_win = Math.min(end_win, ref_len);
				}
				
				//Warning message about skipped reads.
				if(unmapped != 0)
				{
					printLog("WARNING","Skipped "+unmapped+" unnmapped reads");
					unmapped = 0;
				}
				
				
				//Close windows until the current read falls inside one
				while(!isInWin(record,start_win,end_win,reference)){
					//Out of the window, do not count it and open next window
					
					StringBuilder outputString = tabDelimWindow(reference,start_win,end_win,total,proper,
							window_values);
					
					// Soft clip and indel counters are reset only when their columns are printed,
					// so they line up with the optional header columns.
					if(softclip)
					{
						outputString.append("\t");
						outputString.append(soft_clip);
						soft_clip=0;
					}
					
					if(indel)
					{
						outputString.append("\t");
						outputString.append(indels);
						indels=0;
					}
					//Printout
					OUT_TAB.println(outputString);

					
					//New window
					start_win+=window;
					// The end is clamped to the reference length; for example, with window 1000
					// and length 2500 the windows are 1-1000, 1001-2000 and 2001-2500.
					end_win = ((end_win+window) > ref_len)?ref_len:end_win+window;
					
					//Reference changed warning 
					if(!record.getReferenceName().equals(reference))
					{
						// Warns when the old reference was left before its end was reached, since
						// its remaining positions get no rows.
						if(start_win <= ref_len)
						{
							printLog("WARNING","Skipped "+reference+":"+start_win+"-"+ref_len+" (no more reads)");
						}
						new_reference = true;
						start_win = 1;
						reference = record.getReferenceName();
						ref_len = header.getSequence(reference).getSequenceLength();
						end_win = Math.min(start_win+window-1, ref_len);
					}
					
					//Resets the total, proper and values
					total = 0;
					proper = 0;
					window_values = new int[thresholds.length];
				
				}
				
				if(new_reference)
				{
					printLog("INFO","Analysing "+reference);
					new_reference = false;
				}


				
				total++;
				
				//Number of soft clips
				if(softclip)
				{
					if(isClip(record))
					{
						soft_clip++;
					}
				}
				
				
				//Number of indels
				if(indel)
				{
					if(isIndel(record))
					{
						indels++;
					}
				}
				
				//Find the mate -> returns null if it is not downstream on the same reference
				// or it is not found
				SAMRecord mate =  findDownstreamMate(record, mateReader);
				
				// A null mate means either this is the downstream read of a pair whose upstream
				// read already stored its values, or no mate was found downstream on this
				// reference.
				if(mate == null)
				{
					//Check the hash table
					value = visited(record,visited); // returns the values for its pair (put by the upstream read)
					
					//Visited
					if(value != null)
					{
						//Update proper and delete the hash from the HashMap
						proper++;
						// Removing the entry once the downstream read is seen keeps the map
						// limited to pairs whose second read is still ahead.
						visited.remove(record.getReadName());
						// The values is already set !!
					}
					else // Upstream and no visited
					{
						//not get to the threshold -> doesn't compute soft clip and indels
						if(softclip)
						{
							if(isClip(record))
							{
								soft_clip--;
							}
						}
						
						if(indel)
						{
							if(isIndel(record))
							{
								indels--;
							}
						}
						value = new int[thresholds.length];
						Arrays.fill(value,0);
					}
						
				}
				else //MUST UPDATED THE HASH TABLE
				{
					// Both reads of a found pair increment proper, so a pair lying within one
					// window adds 2 to that window's proper count.
					proper++;
					value = tagValueThreshold(record, mate, thresholds);
					// Stored under the read name so the downstream mate can pick up the same
					// values without calling the thresholds again.
					visited.put(record.getReadName(), value);
				}
				
				
				if(start_win == 10001 && value[0] != 0)
				{
					System.out.println(record.getReadName());	
				}
				
				//Sum the values -> if it is in the threshold
				for(int i = 0; i<window_values.length; i++)
				{
					// value and window_values both have one slot per threshold, in the order the
					// itag values were given.
					window_values[i] += value[i];
				}

			}

			//Last window information
			StringBuilder outputString = tabDelimWindow(reference,start_win,end_win,total,proper,
					window_values);
			
			if(softclip)
			{
				outputString.append("\t");
				outputString.append(soft_clip);
			}
			
			if(indel)
			{
				outputString.append("\t");
				outputString.append(indels);
			}
			//Printout
			OUT_TAB.println(outputString);
			
			//Waring missing positions in the windows
			if(end_win != ref_len)
			{
				printLog("WARNING","Skipped "+reference+":"+(start_win+window)+"-"+ref_len+" (no more reads)");
			}
			
			
			
			reader.close();
			mateReader.close();
			OUT_TAB.close();
			
			printLog("FINISH",new Date().toString());
			
			System.exit(0);
			
			
		}
		catch(SAMException e)
		{
			printLog("BAM FILE ERROR",e.getMessage());
			printLog("EXIT",new Date().toString());
			System.exit(1);
		}
		catch(IOException e)
		{
			printLog("IO ERROR",e.getMessage());
			printLog("EXIT",new Date().toString());
			System.exit(1);
		}
		catch(IllegalArgumentException e)
		{
			printLog("PARSE ERROR",e.getMessage());
			printLog("EXIT",new Date().toString());
			System.exit(1);
		}
	}

	
	public static void printLog(String format, String log){
		System.err.println("["+format+"]\t"+log);
	}
	
	//Check if the record has soft clippling (CigarElements)
	public static boolean isClip(SAMRecord record)
	{
		Cigar cigar = record.getCigar();
		
		//iterate through each element
		for (final CigarElement elem : cigar.getCigarElements())
		{
			switch (elem.getOperator()) 
			{
				case S: return true;
				default: break;
            }
		}
		return false;	
	}
	
	/**
	 * True when the CIGAR has any insertion or deletion element.
	 */
	public static boolean isIndel(SAMRecord record)
	{
		Cigar cigar = record.getCigar();
		
		//iterate through each element
		for (final CigarElement elem : cigar.getCigarElements())
		{
			switch (elem.getOperator()) 
			{
				case I: return true;
				case D: return true;
				default: break;
            }
		}
		return false;	
	}
	
	/**
	 * The column order must match tabDelimHeader; the caller appends the soft clip and indel
	 * columns after these.
	 */
	public static StringBuilder tabDelimWindow(String reference,int start, int end, int total, int proper,
			int[] values)
	{
		StringBuilder newString = new StringBuilder();
		
				//Ref name, start,end, total and proper
		newString.append(reference);
		newString.append("\t");
		newString.append(start);
		newString.append("\t");
		newString.append(end);
		newString.append("\t");
		newString.append(total);
		newString.append("\t");
		newString.append(proper);
		
		for(int val : values)
		{
			newString.append("\t");
			newString.append(val);
		}
		
		return newString;
	}
	
	public static StringBuilder tabDelimHeader(Threshold[] thresholds,boolean softclip,boolean indel)
	{
		StringBuilder newString = new StringBuilder();
		
		//Ref name, start,end, total and proper
		newString.append("Ref");
		newString.append("\t");
		newString.append("Start");
		newString.append("\t");
		newString.append("End");
		newString.append("\t");
		newString.append("Total");
		newString.append("\t");
		newString.append("Proper");
		
		for(Threshold thr : thresholds)
		{
			newString.append("\t");
			newString.append(thr.toString());
		}
		
		if(softclip)
		{
			newString.append("\t");
			newString.append("SoftClip");
		}
		
		if(indel)
		{
			newString.append("\t");
			newString.append("Indels");
		}

		
		return newString; 
		
	}
	

	
	public static Threshold[] parseThresholds(String[] tags_option)
	{
		Threshold[] threshold_array = new Threshold[tags_option.length];
		
		for(int i = 0; i < tags_option.length ; i++)
		{
			threshold_array[i] = new Threshold(tags_option[i]);
		}
		return threshold_array;
	}
	
	public static Interval[] parseIntervals(String[] interval_option){
		Interval[] interval_array = new Interval[interval_option.length];
		
		for(int i = 0; i< interval_option.length; i++){
			interval_array[i] = Interval.parseInterval(interval_option[i]);
		}
		return interval_array;
	}
	
	/**
	 * The intervals as htsjdk queries them: sorted, with overlapping ones merged.
	 */
	public static QueryInterval[] toQueryIntervals(Interval[] intervals, SAMFileHeader header){
		QueryInterval[] query_array = new QueryInterval[intervals.length];
		
		for(int i = 0; i< intervals.length; i++){
			query_array[i] = intervals[i].toQueryInterval(header);
		}
		return QueryInterval.optimizeIntervals(query_array);
	}
	
	public static int[] tagValueThreshold(SAMRecord record, SAMRecord mate, Threshold[] thresholds)
	{
		int[] values = new int[thresholds.length];
		for(int i = 0; i < thresholds.length; i++)
		{
			values[i] = thresholds[i].operate(record,mate);
		}
		return values;
	}

	
	/*
	 * Checks if the record is inside the winStart and winEnd and the interval reference name
	 *  corresponds with the one given
	 */
	public static boolean isInWin(SAMRecord record, int winStart, int winEnd, String reference)
	{
		if( (record.getAlignmentStart() >= winStart ) && (record.getAlignmentStart() <= winEnd) )
		{
			if(record.getReferenceName().equals(reference))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/*
	 *Receive the SAMrecord and the visited HashMap and checks if the mate has been 
	 *visited (upstream) and return its value
	 */
	public static int[] visited(SAMRecord record, HashMap<String,int[]> visited) 
	{
		String name = record.getReadName();
		int[] value = null;
		
		if(visited.containsKey(name))
		{
			value = visited.get(name);
		}
		return value;
	}
	
	public static SAMRecord findDownstreamMate(SAMRecord record, SamReader reader)
			throws SAMException 
	{
		SAMRecord mate = null;
		SAMRecordIterator iterator;
		
		//If both reads of the PE are not on the same reference return null
		if(!record.getMateReferenceName().equals(record.getReferenceName()))
        	return mate;
		
		//Mate is downstream of the current read, or both mapped reads start at one position
        //Looks for the mate downstream
        boolean upstream = record.getAlignmentStart() < record.getMateAlignmentStart();
        if(upstream || (record.getAlignmentStart() == record.getMateAlignmentStart()
                && !record.getReadUnmappedFlag() && !record.getMateUnmappedFlag()))
        {        
            // Index query for reads starting exactly at the mate's position; the scan stops at the
            // first other read with the same name, and the iterator is closed before returning so
            // the next lookup on the same reader can open its own. When both reads start there,
            // only the one met first in the file, which meets itself first, takes the other.
            iterator = reader.queryAlignmentStart(record.getMateReferenceName(), record.getMateAlignmentStart());
            while(iterator.hasNext()) 
            {
                SAMRecord possible_mate = iterator.next();
                if(possible_mate.getReadName().equals(record.getReadName())) 
                {
					if(possible_mate.getFlags() == record.getFlags())
					{
						upstream = true;
						continue;
					}
					if(upstream) mate = possible_mate;
					break;
                }
            }
            iterator.close();
            
			return mate;
        }

        return mate;
	}
	
	/////PARSER SECTION

	/**
	 * Parse the program parameters
	 * 
	 * @param args command-line arguments
	 */
	public static CommandLine programParser(final String[] args)
	{
		final Parser parser = new BasicParser();
		
		try
		{
			// parse the command line arguments
			CommandLine command = parser.parse(options, args);
			
			// if help is requested show usage
			if(command.hasOption("h")) usage(System.out,0,"");
			return command;
		}
		catch(ParseException exp)
		{	
			// oops, something went wrong; "-h" alone lacks the required options, and still asks
			// for the help
			if(Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")) usage(System.out,0,"");
			usage(System.err,1,exp.getMessage());
			// usage always calls System.exit, so this return only satisfies the compiler.
			return null;
		}
		
		
	}
	
	/**
	 * Prints out the usage
	 * 
	 * @param out Output stream (i.e., System.out or System.err)
	 * @param exit exit status
	 * @param error error message to show
	 */
	public static void usage(OutputStream out, int exit, String error)
	{
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(writer, formatter.getWidth(), applicationName, description, options,
				formatter.getLeftPadding(), formatter.getDescPadding(), error, true);
		writer.close();
		System.exit(exit);
	}
	
	
	/**
	 * Configure the program options
	 * 
	 * @return program options
	 */
	@SuppressWarnings({ "static-access" })
	public static Options programOptions(){
		
		// help option
		OptionBuilder.withLongOpt("help");
		// OptionBuilder keeps static state: each setter configures the next create() call, which
		// resets it, so every option's calls must stay together before its own create.
		OptionBuilder.withDescription("Print this message and exit");
		Option help = OptionBuilder.create("h");
		
		// Input option 
		OptionBuilder.withLongOpt("input");
		OptionBuilder.withDescription("BAM file to have the statistic (indexed)");
		OptionBuilder.hasArg(); 
		OptionBuilder.withArgName("input.bam");
		OptionBuilder.isRequired();	
		Option input = OptionBuilder.create("i");
		
		// output option
		OptionBuilder.withLongOpt("output");
		OptionBuilder.withDescription("Output tab-delimited file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("output.tab");
		OptionBuilder.isRequired();
		Option output = OptionBuilder.create("o");
		
		// Window Size option
		OptionBuilder.withLongOpt("windowSize");
		OptionBuilder.withDescription("Window Size to perform the analysis");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		OptionBuilder.isRequired();
		Option window = OptionBuilder.create("ws");
		
		// Integer tag threshold option
		OptionBuilder.withLongOpt("int_tag");
		OptionBuilder.withDescription("Integer tag and the threshold required.");
		// itag takes several values, and each becomes one threshold column.
		OptionBuilder.hasArgs();
		OptionBuilder.withArgName("tag[>|<]threshold");
		OptionBuilder.isRequired();
		Option tag = OptionBuilder.create("itag");
				
		// SoftClip option
		OptionBuilder.withLongOpt("soft_clip");
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Count the number of soft clipped reads in the window");
		Option softclip = OptionBuilder.create("sc");
		
		//Get indel count in the current window -> only if indel are present in the alignment
		OptionBuilder.withLongOpt("count_indel");
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Count the number of reads with idels in the window");
		Option indel = OptionBuilder.create("indel");
		
		//Get an interval to count
		OptionBuilder.withLongOpt("interval_position");
		OptionBuilder.isRequired(false);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Interval to count (chrX, chrX:pos or chrX:start-end): only the reads overlapping it are counted");
		Option interval = OptionBuilder.create("p");
		
		
		Options options = new Options();
		
		options.addOption(interval);
		options.addOption(indel);
		options.addOption(softclip);
		options.addOption(tag);
		options.addOption(window);
		options.addOption(output);
		options.addOption(input);
		options.addOption(help);
		
		
		return options;
	}
	
	
	public static class Interval {
		private String reference;
		private int start;
		private int end;
		
		/*A interval coordinate at least the reference index is necessary*/
		
		public Interval(String reference, int start, int end){
			this.reference = reference ;
			this.start = start;
			this.end = end;
		}
		
		private Interval(String reference)
		{
			this(reference, 1,-1);
		}
		
		private Interval(String reference, int start)
		{
			// A single position becomes a one-base interval, since QueryInterval ends are
			// inclusive. For example, "chr1:5" gives 5-5.
			this(reference, start,start);
		}
		
		private Interval(String reference, int[] start_end)
		{
			this(reference, start_end[0], start_end[1]);
		}
		
		/* Parse the interval. The string must follow the following format:
		 * chrX:start-end
		 * chrX:pos
		 * chrX <- it is going to parse all of it
		 */
		public static Interval parseInterval(String interval)
		{
			Interval toReturn;
			
			if(interval.contains(":")){
				toReturn = parseIntervalWithPos(interval);
			}
			else
			{
				toReturn = new Interval(interval);
			}		
			return toReturn;
		}
		
		private static Interval parseIntervalWithPos(String interval)
		{
			String[] ref_pos = interval.split(":");
			
			if(ref_pos[1].contains("-")) //Start and end position
			{
				return new Interval(ref_pos[0], parseStartEnd(ref_pos[1]));
			}
			else //Single position
			{
				try
				{
					
					int start = Integer.parseInt(ref_pos[1]);	
					// Thrown inside the try so that it is caught below and replaced with a
					// message, together with any number format error.
					if(start < 1) throw new IllegalArgumentException();
					return new Interval(ref_pos[0], start);
				}
				catch(IllegalArgumentException e)
				{
					throw new IllegalArgumentException("Interval start must be a positive integer");
				}
			}
			
		}
		
		/**
		 * Both positions must be integers of at least 1 and start must not exceed end. For
		 * example, "10-20" gives [10, 20] and "20-10" is rejected.
		 */
		private static int[] parseStartEnd(String start_end)
		{
			String[] start_end_array = start_end.split("-");
			
			if(start_end_array.length != 2) throw new IllegalArgumentException("Malformed interval positions");
			
			int[] start_end_int = new int[2];
			try
			{
				for(int pos = 0; pos < start_end_array.length; pos++)
				{
					start_end_int[pos] = Integer.parseInt(start_end_array[pos]);
					if(start_end_int[pos] < 1) throw new IllegalArgumentException();
				}
				
			}
			catch(IllegalArgumentException e)
			{
				throw new IllegalArgumentException("Positions cannot be negative");
			}
			
			if(start_end_int[0] > start_end_int[1]) throw new IllegalArgumentException("Malformed interval positions");
			
			return start_end_int;
		}
		
		/*Returns the query interval. If the end is not set (user did not provide any end selection))
		 * an interval inside the whole reference will be performed (using the header to get the reference's end*/
		public QueryInterval toQueryInterval(SAMFileHeader header)
		{
			int referenceIndex = header.getSequenceIndex(reference);
			// This sets the field itself, so a later toString prints the full range.
			if(end == -1)
			{
				end = header.getSequence(referenceIndex).getSequenceLength();
			}
			return new QueryInterval(referenceIndex, start, end);
		}
		
		@Override
		public String toString()
		{
			StringBuilder string = new StringBuilder();
			
			string.append(reference);
			
			if(end != -1)
			{
				string.append(":");
				string.append(start);
				string.append("-");
				string.append(end);
			}
			
			return string.toString();
		}
	}
	
	public static class Threshold {
		private String tag;
		private Operations operation; 
		private int threshold;
		
		private static enum Operations{
			lower,
			bigger;
			
			/**
			 * The symbol form lets toString rebuild the same "tag>threshold" text, which is used
			 * as the header column name.
			 */
			public String toString()
			{
				switch(this){
					case lower:
						return "<";
					case bigger:
						return ">";
					default:
						throw new IllegalArgumentException("Invalid operation");
				}
			}
			
			public static Operations toOperation(String op)
			{
				if(op.equals(">"))
					return bigger;
				else if(op.equals("<"))
					return lower;
				
				throw new IllegalArgumentException("Invalid operation");
			}
		};
		
		public Threshold(){}
		
		public Threshold(String tag, String operation, String threshold)
		{
			ThresholdConstructor(tag,operation,threshold);
		}
		
		/**
		 * Splits on the first operator found, checking ">" before "<". For example, "NM<3" gives
		 * tag NM, operation lower and threshold 3. Without either operator the empty operation is
		 * rejected by toOperation.
		 */
		public Threshold(String threshold_string)
		{
			String split = "";
			
			if(threshold_string.contains(">"))
			{
				split = ">";
			}
			else if(threshold_string.contains("<"))
			{
				split = "<";
			}
			
			String[] arg = threshold_string.split(split);
			
			ThresholdConstructor(arg[0],split,arg[1]);
		}
		
		private void ThresholdConstructor(String tag, String operation, String threshold)
		{
			//Any invalid operation or threshold becomes an IllegalArgumentException
			try{
				this.tag = tag;
				this.operation = Operations.toOperation(operation);
				this.threshold = Integer.parseInt(threshold);
				
			}
			catch(IllegalArgumentException e)
			{
				throw new IllegalArgumentException("Invalid operation: "+operation);
			}
		}
		
		/**
		 * Returns 1 only when both reads of the pair pass, so a window column counts passing reads
		 * from passing pairs.
		 */
		public int operate(SAMRecord record, SAMRecord mate)
		{
			//Both reads must pass the integer tag threshold
			if(isInThreshold(record) && isInThreshold(mate))
			{
				return 1;
			}
			
			return 0;
		}
		
		/**
		 * Both comparisons are strict, so a value equal to the threshold never passes, and a read
		 * without the tag never passes.
		 */
		public boolean isInThreshold(SAMRecord record)
		{
			if(record.getIntegerAttribute(tag) == null) return false;
			if(operation.equals(Operations.bigger))
			{
				if(record.getIntegerAttribute(tag) > threshold)
				{
					return true;
				}
				return false;
			}
			else if(operation.equals(Operations.lower))
			{
				if(record.getIntegerAttribute(tag) < threshold)
				{
					return true;
				}
				return false;
			}
			return false;
		}
		
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append(tag);
			builder.append(operation);
			builder.append(threshold);
			
			return builder.toString();
		}
		
	}
}
