/*
 * Adds configured text before, inside and after the input; init must parse the
 * "begin|position:middle|end" argument before correct is used.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import com.sohu.rd.td.util.config.ConfigFormatException;

public class StringInserter implements CharactorCorrector {
	private String beginString = null;
	private int middlePosition = -1;
	private String middleString = null;
	private String endString = null;
	
	@Override
	public void init(String arg) throws Exception {
		if (arg == null) return;
		
		// Without a limit, trailing empty fields are dropped, so "pre|" yields one field; an empty
		// begin field is "" rather than null and adds nothing.
		String[] parseResult = arg.split("\\|");
		
		if (parseResult.length >= 1) {
			beginString = parseResult[0];
		}
		
		if (parseResult.length >= 2) {
			// The middle field must have a colon; the number before it is the insert position and
			// everything after the first colon is the inserted text.
			if (parseResult[1].indexOf(':') < 0) {
				throw new ConfigFormatException("StringInserter::init() middleString arg format error. " +
						"Sample:(beginString|startPos:middleString|endString). arg is " + arg);
			}
			
			try {
                middlePosition = Integer.parseInt(parseResult[1].substring(0, parseResult[1].indexOf(':')));
            }
            catch (Exception e) {
                throw new ConfigFormatException("StringInserter::init() middleString arg format error. " +
                        "Sample:(beginString|startPos:middleString|endString). arg is " + arg);
            }
			
			middleString = parseResult[1].substring(parseResult[1].indexOf(':') + 1);
		}
		
		if (parseResult.length >= 3) {
			endString = parseResult[2];
		}
	}

	@Override
	public String correct(String charactor) {
		if (beginString != null) {
			charactor = beginString + charactor;
		}
		
		if (middleString != null) {
			// The position counts in the text after beginString is prepended, e.g. begin "ab",
			// "1:X", input "cd" gives "abcd" then "aXbcd"; a position beyond its length throws
			// StringIndexOutOfBoundsException, which is not caught.
			charactor = charactor.substring(0, middlePosition) + middleString + charactor.substring(middlePosition);
		}
		
		if (endString != null) {
			charactor += endString;
		}
		
		return charactor;
	}

}
