/*
 * Turns infrared remote definitions into comma-separated strings: a carrier frequency followed by
 * on/off durations. init reads an LIRC-style text config, taking timing keys from the remote
 * section and then either hex codes from the codes section (SPACE_ENC) or pulse/space lists from
 * raw_codes (RAW_CODES). initFromDb instead loads tab-separated Pronto-style rows. Both fill the
 * shared codes list, and getIrSequence looks a code up by its text and chooses the Pronto, hex or
 * raw generator from freq and the code's hex flag. The hex and raw generators divide microsecond
 * times by the carrier period, so they need a nonzero freq.
 */
package com.dalnelio.irpilot;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LircConfig {
	String name;
	int freq;
	int bits;
	/**
	 * First (…1) and second (…0) numbers of the header, one and zero lines; generateCodeHex emits
	 * them in that order as microsecond times converted by getPeaksCnt.
	 */
	int header1;
	int header0;
	int one1;
	int one0;
	int zero1;
	int zero0;
	int ptrail;
	int preDataBits;
	String preData;
	int gap;
	int repeat;
	boolean isHex;
	boolean isRaw;

	List<IrCode> codes;

	public LircConfig(){
		name = "";
		freq=0;
		bits=0;
		header1=0;
		header0=0;
		one1=0;
		one0=0;
		zero1=0;
		zero0=0;
		ptrail=0;
		preDataBits=0;
		preData="";
		gap=0;
		// Number of times generateCodeHex writes the whole frame; init never leaves it at 0.
		repeat=1;
		codes = null;
	}

	/**
	 * Each row needs exactly three tab-separated fields: code text, a repeat count and
	 * space-separated words; other rows are skipped. The first four words are kept once and the
	 * words from the fifth on are appended repeats times, so 'A B C D x y' with count 2 gives 'A B
	 * C D x y x y'. A sequence with fewer than four words makes sCd[3] throw. Unless init later
	 * sets freq, getIrSequence sends these codes through generateCodePronto.
	 */
	void initFromDb(String[] lines){
		codes = new ArrayList<IrCode>();
		if(lines != null){
			for(String s:lines){
				String sTab[] = s.split("\t");
				if(sTab.length == 3){
					String code = sTab[0];
					int repeats = Integer.parseInt(sTab[1]);
					String sCd[] = sTab[2].split(" ");
					String seq = sCd[0].trim()+" "+sCd[1].trim()+" "+sCd[2].trim()+" "+sCd[3].trim();
					for(int i =0;i<repeats;i++){
						for(int k=4;k<sCd.length;k++){
							seq+=" "+sCd[k].trim();					
						}
					}
					seq = seq.replaceAll("  ", " ").trim();
					if(code != null)
						codes.add(new IrCode(code, seq,false));
				}
			}
		}
	}
	void init(List<String> confStream){
		//read values from the remote section
		if(confStream != null){
			name = getCodeValue(confStream,"name", "begin remote", "end remote");
			String sFlags = getCodeValue(confStream,"flags", "begin remote", "end remote");
			// Both tests look for the flag anywhere in the flags value; if both flags are present,
			// the codes section is the one loaded below.
			isHex = sFlags.contains("SPACE_ENC");
			isRaw = sFlags.contains("RAW_CODES");
			String sfreq = getCodeValue(confStream,"frequency", "begin remote", "end remote");
			int f = 0;
			try{ f = Integer.parseInt(sfreq);}catch(NumberFormatException e){}
			// A missing or non-numeric frequency leaves freq as it was, which is 0 after the
			// constructor and routes getIrSequence to the Pronto generator.
			if(f > 0)
				freq = f;
			String sBits = getCodeValue(confStream,"bits", "begin remote", "end remote");
			try{bits = Integer.parseInt(sBits);}catch(NumberFormatException e){bits=0;}
			String sHeader = getCodeValue(confStream,"header", "begin remote", "end remote");
			int[] hTab = parseNums(sHeader);
			// This counts tokens, not parsed numbers, because parseNums pads unparsable tokens
			// with trailing zeros; an absent key yields one empty token, so the pair stays
			// unchanged.
			if(hTab.length >= 2){
				header1 = hTab[0];
				header0 = hTab[1];
			}
			String sOne = getCodeValue(confStream,"one", "begin remote", "end remote");
			int oTab[] = parseNums(sOne);
			if(oTab.length >=2 ){
				one1 = oTab[0];
				one0 = oTab[1];
			}
			String sZero = getCodeValue(confStream,"zero", "begin remote", "end remote");
			int zTab[] = parseNums(sZero);
			if(zTab.length >=2 ){
				zero1 = zTab[0];
				zero0 = zTab[1];
			}
			String sPtrail = getCodeValue(confStream,"ptrail", "begin remote", "end remote");
			try{ptrail = Integer.parseInt(sPtrail);}catch(NumberFormatException e){ptrail=0;}
			String sPdb = getCodeValue(confStream,"pre_data_bits", "begin remote", "end remote");
			try{preDataBits = Integer.parseInt(sPdb);}catch(NumberFormatException e){preDataBits=0;}
			preData = getCodeValue(confStream,"pre_data", "begin remote", "end remote");
			String sGap = getCodeValue(confStream,"gap", "begin remote", "end remote");
			try{gap = Integer.parseInt(sGap);}catch(NumberFormatException e){gap=0;}
			String sRepeat = getCodeValue(confStream,"min_repeat", "begin remote", "end remote");
			try{
				repeat = Integer.parseInt(sRepeat);
				// A repeat of 0 would make generateCodeHex emit no frame, so it is raised to 1.
				if(repeat == 0)
					repeat = 1;
			}catch(NumberFormatException e){repeat=1;}
			
			if(isHex)
				codes = getCodes(confStream);
			else if(isRaw)
				codes = getRawCodes(confStream);
		}
	}
	
	
	/**
	 * Returns the first code whose text equals code, or null when none matches or nothing was
	 * loaded. A freq of 0 selects the Pronto path even for hex codes, because the other generators
	 * divide by freq.
	 */
	public String getIrSequence(String code){
		if(codes != null){
			for(IrCode ic:codes){
				if(code.equals(ic.getText())){
					String rCode = ic.getCode();
					if(freq == 0)
						return generateCodePronto(rCode);
					else if(ic.isHex())
						return generateCodeHex(rCode);
					else
						return generateCodeRaw(rCode);
				}
			}
		}
		return null;
	}

	/**
	 * A file that is neither SPACE_ENC nor RAW_CODES loads no codes: it counts 0.
	 */
	public int getCodesCount(){
		return codes == null ? 0 : codes.size();
	}
	
	public IrCode getCode(int index){
		return codes.get(index);
	}
	
	
	/**
	 * Tracks whether each line lies between the start and end markers, which are matched
	 * case-insensitively by prefix. Returns the trimmed remainder of the first in-section line
	 * whose key is followed by a space or tab, or "" otherwise. The whitespace check stops the key
	 * pre_data from matching 'pre_data_bits 8'.
	 */
	private String getCodeValue(List<String> input,String code,String startSection,String endSection){
		String retVal="";
		boolean insideSection = false;
		for(String line:input){
			String fString = line.trim();
			if(fString.toLowerCase().startsWith(startSection.toLowerCase()))
				insideSection = true;
			else if(fString.toLowerCase().startsWith(endSection.toLowerCase()))
				insideSection = false;
			else if(insideSection){
				if(fString.toLowerCase().startsWith(code.toLowerCase())){
					String valS = fString.substring(code.length());
					if(valS.startsWith(" ") || valS.startsWith("\t")){
						retVal = valS.trim();
						break;
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Parsed values are packed at the front, and the array keeps one slot per token. So '9000
	 * 4500' splits into '9000', '' and '4500' and returns {9000, 4500, 0}.
	 */
	private int[] parseNums(String line){
		String[] sTab = line.trim().replaceAll("\t", " ").split(" ");
		int retVal[] = new int[sTab.length];
		int n = 0; 
		for(int i=0;i<sTab.length;i++){
			try{
				int parsed = Integer.parseInt(sTab[i].trim());
				retVal[n++] = parsed;
			}catch(NumberFormatException e){
				//do nothing
			}
		}
		return retVal;
	}

	/**
	 * Only lines between 'begin codes' and 'end codes' (exact case) count. Each line's first two
	 * tokens become the name and the hex value, for example 'POWER 0x1A'; a line with one token is
	 * dropped.
	 */
	private List<IrCode> getCodes(List<String> input){
		List<IrCode> retVal = new ArrayList<IrCode>();
		boolean insideSection = false;
		for(String line:input){
			String fString = line.trim().replaceAll("\t", " ");
			if(fString.startsWith("begin codes"))
				insideSection = true;
			else if(fString.startsWith("end codes"))
				insideSection = false;
			else if(insideSection){
				int lastLength = 0;
				int currentLength = 1;
				// The replace runs until the length stops shrinking, because a single pass turns
				// three spaces into two.
				while(lastLength != currentLength){
					lastLength = fString.length();
					fString = fString.replace("  ", " ");
					currentLength = fString.length();
				}
				String[] sTab = fString.split(" ");
				if(sTab.length >=2)
					retVal.add(new IrCode(sTab[0],sTab[1],true));
			}
		}
		return retVal;
	}
	

	@SuppressLint("NewApi")
	private List<IrCode> getRawCodes(List<String> input){
		List<IrCode> retVal = new ArrayList<IrCode>();
		boolean insideSection = false;
		String code = null;
		String seq= "";
		for(String line:input){
			String fString = line.trim().replaceAll("\t", " ");
			if(fString.startsWith("begin raw_codes") )
				insideSection = true;
			else if(fString.startsWith("end raw_codes"))
				insideSection = false;
			else if(!fString.trim().isEmpty() && insideSection){
				// Any character above '9' marks a name line. It closes the previous code, and its
				// whole trimmed text becomes the new code's text. Numeric lines before the first
				// name line are discarded when seq is reset.
				boolean isAlpha = false;
				for(int i=0;i<fString.length();i++){
					if(fString.charAt(i) > '9'){
						isAlpha = true;
						break;
					}					
				}
				if(isAlpha){
					if(code!= null)
						retVal.add(new IrCode(code,seq,false));
					code = fString;
					seq = "";
				}else
					seq = (seq + " "+fString).trim();
			}

		}
		// The last code has no following name line, so it is flushed here.
		if(code != null)
			retVal.add(new IrCode(code,seq,false));
		return retVal;
	}
	
	@SuppressLint("NewApi")
	private String generateCodeHex(String hexCode){
		// Writes freq, then repeat frames made of the header pair, the pre_data bits, the code
		// bits and the ptrail value twice, each as carrier-period counts. Returns null for an
		// empty code.
		String retVal = null;
		if(hexCode != null && !hexCode.isEmpty()){
			retVal = ""+freq+",";
			for(int n=0;n<repeat;n++){
				// Each earlier frame ends with its gap count and no comma, so later frames need a
				// separator.
				if(n > 0)
					retVal += ",";
				if(header1 > 0)
					retVal+= getPeaksCnt(header1)+","+getPeaksCnt(header0)+",";
				if(preData != null && preData.length() >0){
					retVal += parseHexCode(preData,preDataBits,one1,one0,zero1,zero0);
				}				
				retVal += parseHexCode(hexCode,bits,one1,one0,zero1,zero0);
				if(ptrail > 0){
					retVal += getPeaksCnt(ptrail)+",";
					retVal += getPeaksCnt(ptrail)+",";
				}
				// Drops the frame's last value and keeps everything up to the comma before it,
				// then appends the gap. For example '...,21,60,' becomes '...,21,' followed by
				// getPeaksCnt(gap).
				int w = retVal.length()-1;
				String tmpStr = retVal.substring(0, w);
				while(w>1 && !tmpStr.endsWith(","))
					tmpStr = retVal.substring(0, --w);
				retVal = tmpStr + getPeaksCnt(gap);
			}
		}
		return retVal;
	}

	private String parseHexCode(String pcode,int pbits, int pone1, int pone0, int pzero1,int pzero0){
		String retVal="";
		String code = pcode.replaceAll("x", "").replaceAll("X", "");
		// Emits pbits pairs from the most significant bit down, so 0x5 with 3 bits gives a one
		// pair, a zero pair and a one pair. Bits above pbits are ignored.
		long hCode = Long.parseLong(code,16);
		for(int i=pbits-1;i>=0;i--){
			long bin = (long) Math.pow(2, i);
			if((hCode & bin)!= 0){
				retVal+= getPeaksCnt(pone1)+",";
				retVal+= getPeaksCnt(pone0)+",";
			}else{
				retVal+= getPeaksCnt(pzero1)+",";
				retVal+= getPeaksCnt(pzero0)+",";
			}
		}
		return retVal;
	}
	
	@SuppressLint("NewApi")
	private String generateCodeRaw(String rawCode){
		// Each numeric token becomes a count, and the gap count is appended last with no trailing
		// comma.
		String retVal = ""+freq+",";
	
		String times[] = rawCode.split(" ");
		for(int i=0;i<times.length;i++){
			String str = times[i].trim();
			if(!str.isEmpty()){
				try{
					int val = Integer.parseInt(str);
					retVal+= getPeaksCnt(val)+",";
				}catch(NumberFormatException e){
					//do nothing
				}
			}
		}
		retVal += getPeaksCnt(gap);
		return retVal;
	}

	private String generateCodePronto(String rawCode){
		String retVal = "";
		try{
			String times[] = rawCode.split(" ");
			// Divides 4145146 by the hex word at index 1 to get the frequency, so 006D (109) gives
			// 38028. Words from index 4 on are written in decimal without scaling, because Pronto
			// burst words already count carrier cycles. Any failure returns "".
			long f = 4145146/Long.parseLong(times[1].trim(),16);
			retVal += ""+f+",";
			for(int i=4;i<times.length;i++){
				String str = times[i].trim();
				if(!str.isEmpty()){
					try{
						long val = Long.parseLong(str,16);
						retVal+= val+",";
					}catch(NumberFormatException e){
						//do nothing
					}
				}
			}
		}catch(Exception e){
			return "";
		}
		return retVal;
	}

	private int getPeaksCnt(int time){
		// 1000000/freq is integer division before widening, so 38000 Hz gives a 26 µs period and
		// 560 µs becomes 21 (21.5 truncated). Callers must ensure freq is nonzero.
		double peak_time = 1000000/freq; //1000000 microseconds

		return (int) (time/peak_time);
	}

}
