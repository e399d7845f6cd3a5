/*
 * Simulates a desk calculator that works on decimal strings. pressKey takes one key code at a time
 * and asks the rule table in ccif whether and how the key acts. Arithmetic goes through calculate,
 * which uses BigDecimal and turns overflow, division by zero or a negative square root into "E"
 * with a negative code in status[1]. All working state lives in the registers and status arrays,
 * which every helper shares, plus the settings copied in by initialize; the constructor calls
 * initialize, so it runs before any key. Values pass through formatValue, which limits digits and
 * inserts separators, and the public getters turn the result into display text with toDisplay.
 */
package jp.gr.java_conf.float_.kcalc;

import java.math.BigDecimal;

public class Ccalc {
	/**
	 * Settings copied in by initialize; digits is the display width and also the limit for typed
	 * digits and for the integer part of any result.
	 */
	public int digits, limitMode, scaleMode, exprLimit, memoryEnabled;
	public int roundingMode, displayPrecision, digitGrouping, repeatLimit, decimalGrouping, displayMode;
	/**
	 * errorCode selects the fixed-decimal mode: -1 none, -2 ADD2 (two decimals added to typed
	 * whole numbers), 0 or more a fixed count of decimals. pendingFlag 1 makes backspace put the
	 * entry back into typing state.
	 */
	public int errorCode, pendingFlag = 0;
	/**
	 * rate is the tax percentage in use; rateSnapshot and rateMemory hold the two rates it is
	 * restored from.
	 */
	public double rate, rateSnapshot, rateMemory;
	/**
	 * labelList is comma-separated, and getStatusText reads indexes 0 to 3, so it needs at least
	 * four labels.
	 */
	public String groupSep, decimalSep, labelList;
	/**
	 * Registers: 0 entry or result, 1 its formatted text, 2 first operand, 3 second operand, 4
	 * pending operator ("" when none), 5 and 6 the constant operand and operator for a repeated =,
	 * 7 memory M, 8 grand total, 9 last result, 10 the mark shown by getEqualText, 11 exponent
	 * mantissa, 12 value before a tax step. memory holds the ten numbered slots.
	 */
	public String[] registers = new String[15], memory = { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
	/**
	 * Status: 0 entry state (0 nothing typed since an operator, 1 typing, 2 value set by a key), 1
	 * error code (positive is fine, 2 means an expression is shown), 4 GT pressed, 5 tax step, 6
	 * pending minus sign, 7 STO/RCL key code, 8 exponent entry, 10 entry state saved before a tax
	 * step.
	 */
	public int[] status = new int[11];
	private int variant;

	/**
	 * The int memory argument lands in memoryEnabled; the arguments are otherwise passed to
	 * initialize in the same order.
	 */
	public Ccalc(int digits, double rate, double rateMemory, int variant, String labelList, String decimalSep,
			String groupSep, int roundingMode, int displayMode, int limitMode, int digitGrouping,
			int decimalGrouping, int displayPrecision, int repeatLimit, int memory, int exprLimit, int errorCode,
			int scaleMode) {
		initialize(digits, rate, rateMemory, variant, labelList, decimalSep, groupSep, roundingMode, displayMode,
				limitMode, digitGrouping, decimalGrouping, displayPrecision, repeatLimit, memory, exprLimit, errorCode,
				scaleMode);
	}

	private void evaluate(String operator) {
		// A number typed since the operator becomes the second operand; otherwise registers[3]
		// keeps its earlier value, which is what lets a repeated = reuse the constant.
		cckcal1(status, registers, operator);
		registers[0] = calculate(registers[0], registers[2], registers[3], operator);
		registers[1] = formatValue(registers[0], 1, 1);
		// Keeps the second operand and operator as the constant, but only when the calculation
		// raised no error.
		ccif(298, status, registers, "", -1);
		if (ccif(299, status, registers, "", limitMode)) {
			registers[0] = calculate(registers[0], registers[2], registers[3], registers[4]);
			registers[1] = formatValue(registers[0], 1, 1);
		}
	}

	private String calculate(String a, String b, String c, String operator) {
		// Only the first character is matched, so an empty operator becomes " ", matches no
		// branch, and a is returned through checkResult unchanged.
		operator = (operator + " ").substring(0, 1);
		if (operator.equals("+"))
			a = new BigDecimal(b).add(new BigDecimal(c)).toPlainString();
		else if (operator.equals("-") || operator.equals("n"))
			a = new BigDecimal(b).subtract(new BigDecimal(c)).toPlainString();
		else if (operator.equals("*"))
			a = new BigDecimal(b).multiply(new BigDecimal(c)).toPlainString();
		else if (operator.equals("/")) {
			// A zero divisor gives "E" with code -4 instead of an ArithmeticException from
			// BigDecimal.divide.
			if (new BigDecimal(c).compareTo(new BigDecimal("0")) == 0) {
				status[1] = -4;
				a = "E";
			} else
				a = new BigDecimal(b).divide(new BigDecimal(c), 42, BigDecimal.ROUND_HALF_EVEN).toPlainString();
		} else if (operator.equals("m"))
			a = new BigDecimal(b).add(new BigDecimal(c)).toPlainString();
		return checkResult(a);
	}

	private String checkResult(String a) {
		if (!a.equals("E")) {
			// Method -1 matches no case in roundTo, so this step only trims trailing zeros.
			a = roundTo(a, -1, -1);
			// Only integer digits are counted: with digits 10, 12345678901 (11 digits) becomes "E"
			// with code -3, while 0.333… passes and is cut to the display width below.
			if (getDigitLength(a, 1) > digits) {
				status[1] = -3;
				a = "E";
			}
			if (displayMode == 0)
				a = formatValue(a, 1, 0);
		}
		// On any error both the value and its display text become "E", so the display shows the
		// error even when the caller discards the return value.
		if (a.equals("E"))
			registers[0] = registers[1] = a;
		return a;
	}

	private void handleInput(String operator) {
		// No pending operator: ADD2 may rescale the typed value, then rule 12 makes it the first
		// operand and stores the operator.
		if (ccif(11, status, registers, operator, -1)) {
			applyPercent(operator);
			ccif(12, status, registers, operator, -1);
		} else if (ccif(13, status, registers, operator, limitMode)) {
			registers[2] = calculate(registers[2], registers[5], registers[2], registers[6]);
			ccif2(13, status, registers, "", -1);
			registers[1] = formatValue(registers[0], 1, 1);
		} else if (ccif(14, status, registers, operator, limitMode)) {
			registers[2] = calculate(registers[0], registers[0], registers[2], operator);
			ccif2(14, status, registers, "", -1);
			registers[1] = formatValue(registers[0], 1, 1);
		} else if (ccif(15, status, registers, operator, -1)) {
			// A second operand was typed: the pending calculation runs, and rule 18 takes its
			// result as the new first operand. For 2 + 3 *, the * evaluates 2+3=5, then stores 5
			// and "*".
			applyPercent(registers[4]);
			if (!ccif(16, status, registers, operator, limitMode)) {
				evaluate(registers[4]);
				ccif(18, status, registers, operator, -1);
			}
			status[0] = 0;
		} else
			ccif(19, status, registers, operator, -1);
		// Entry state goes back to 0, so the next digit starts a new number instead of extending
		// this one.
		ccif(20, status, registers, operator, -1);
	}

	/**
	 * Formats value with exactly decimals places, within precision digits. For "2.5" with decimals
	 * 2, the split gives "2" and ".5", and cckketakotei2 pads the fraction to "2.50".
	 */
	private String formatFixed(String value, int precision, int decimals) {
		if (!value.equals("E")) {
			String s = "", sign = "", s1 = "";
			value = formatValue(value, 1, 0);
			// scaleMode picks the rounding as in roundTo; a value outside 0 to 3 leaves the number
			// unrounded and only trims it.
			value = roundTo(value, decimals, scaleMode);
			if (value.length() == 0)
				value = "0";
			// The sign is removed before splitting and put back by cckketakotei2, so the
			// integer-digit count does not include "-".
			if (new BigDecimal(value).compareTo(new BigDecimal("0")) < 0) {
				sign = "-";
				value = value.replace("-", "");
			}
			int index = value.indexOf(".");
			if (index >= 0) {
				s1 = TextUtil.substring(value, 0, index);
				if (s1.length() == 0)
					s1 = "0";
				s = TextUtil.substringFrom(value, index);
			} else
				s1 = value;
			value = cckketakotei2(sign, s1, s, precision, decimals);
		}
		return value;
	}

	/**
	 * Inserts "," group separators; toDisplay later maps them to the user's separator. The sign is
	 * removed first because cck3ketaFormat would otherwise count it as a digit.
	 */
	private String applyGrouping(String value) {
		if (!value.equals("E")) {
			String sign = "", s1 = "", s2 = "", tmp2, tmp3;
			int index = value.indexOf("-");
			if (index >= 0) {
				sign = "-";
				value = value.replace("-", "");
			}
			int index2 = value.indexOf(".");
			if (index2 >= 0) {
				s2 = value.substring(0, index2).replace("-", "");
				s1 = TextUtil.substringFrom(value, index2);
				if (decimalGrouping == 1) {
					// pad the fraction to whole groups of three before grouping it
					int u = (1 + s1.length()) % 3;
					int r = 2 - u;
					tmp2 = s1.replace(".", "");
					tmp3 = "1" + tmp2;
					tmp3 += TextUtil.repeat(r, "0");
					tmp3 = formatGroups(tmp3, 0);
					s1 = "." + TextUtil.substring(tmp3, 2, tmp3.length() - r - 2);
				}
			} else
				s2 = value;
			if (digitGrouping > 0) {
				// Style 1 groups by four digits and is used for digitGrouping above 1, except for
				// a single digit.
				if (digitGrouping == 1 || s2.length() == 1)
					tmp2 = formatGroups(s2, 0);
				else
					tmp2 = formatGroups(s2, 1);
				s2 = tmp2;
			}
			value = sign + s2 + s1;
		}
		return value;
	}

	/**
	 * Method 0 truncates, 1 rounds away from zero, 2 rounds half up and 3 rounds half even; any
	 * other method leaves the number as it is. Every path ends by trimming trailing zeros.
	 */
	private String roundTo(String value, int precision, int method) {
		BigDecimal b;
		switch (method) {
		case 0:
			b = new BigDecimal(value).setScale(precision, BigDecimal.ROUND_DOWN);
			value = b.toPlainString();
			break;
		case 1:
			b = new BigDecimal(value).setScale(precision, BigDecimal.ROUND_UP);
			value = b.toPlainString();
			break;
		case 2:
			b = new BigDecimal(value).setScale(precision, BigDecimal.ROUND_HALF_UP);
			value = b.toPlainString();
			break;
		case 3:
			b = new BigDecimal(value).setScale(precision, BigDecimal.ROUND_HALF_EVEN);
			value = b.toPlainString();
		}
		value = TextUtil.trimTrailingZeros(value);
		return value;
	}

	private String toDisplay(String text) {
		// "x" is a placeholder so that "." and "," can swap without clobbering each other: with
		// groupSep "." and decimalSep ",", "1,234.5" becomes "1.234,5".
		return text.replace(".", "x").replace(",", groupSep).replace("x", decimalSep);
	}

	private String ccget_vEnzan(int[] status, String[] registers) {
		// the pending calculation: first operand and operator
		return registers[4].length() == 0 ? "" : formatValue(registers[2], 1, 1) + " " + registers[4];
	}

	private String ccget_vEqual(int[] status, String[] registers) {
		return registers[10];
	}

	private String ccget_vdp(int[] status, String[] registers, int digits, int precision, String groupSep) {
		// status[6] is set when +/- was pressed on zero and the number has not been typed yet, so
		// the minus shows before any digit.
		String sign = status[6] == 1 ? "-" : "";
		// While an exponent is typed the display shows mantissa, "e" and the exponent.
		if (status[8] > 0)
			return registers[11] + "e" + sign + registers[0];
		return sign + registers[1];
	}

	private String ccget_vgtm(int[] status, String[] registers) {
		// The GT indicator shows whenever the grand total is nonzero.
		return new BigDecimal(registers[8]).signum() == 0 ? "" : "GT";
	}

	private String ccget_vmem(int[] status, String[] registers, String memoryValue) {
		// memoryValue is the formatted memory, so "M" shows for any nonzero memory.
		return memoryValue.equals("0") ? "" : "M";
	}

	private String ccget_vmemm(int[] status, String[] registers) {
		return new BigDecimal(registers[7]).signum() < 0 ? "-" : "";
	}

	private boolean ccif(int ruleId, int[] status, String[] registers, String key, int param) {
		// ok means no error is showing. Each case reports whether its rule holds, and several also
		// change the state; callers use the result to choose the next step.
		boolean ok = status[1] > 0;
		switch (ruleId) {
		case 2: // an exponent is being typed and this key does not edit it
			// key must not be empty, since its first character is read.
			return status[8] > 0 && "0123456789.#pE<ace".indexOf(key.charAt(0)) < 0;
		case 3: // a clear key drops the exponent being typed
			return status[8] > 0 && "ace".indexOf(key.charAt(0)) >= 0;
		case 4: // while an error shows only the clear keys work
			return ok || "ace".indexOf(key.charAt(0)) >= 0;
		case 7: // the rate needs no restoring outside a tax step
			return status[5] == 0;
		case 8: // a digit after STO or RCL names a slot
			return param != 0 && key.charAt(0) != '.';
		case 11: // no calculation pending: the operator takes the value as first operand
			return registers[4].length() == 0;
		case 12:
		case 18:
			// The value becomes both operands, and the key becomes the pending operator.
			registers[2] = registers[3] = registers[0];
			registers[4] = key;
			return true;
		case 15: // a second operand was entered: the pending calculation runs first
			return status[0] != 0;
		case 19: // operator after operator: the new one replaces it
			registers[4] = key;
			return true;
		case 20:
			status[0] = 0;
			return true;
		case 21: // = runs the pending calculation, or repeats the last one with its constant
			if (registers[4].length() > 0)
				return true;
			if (registers[6].length() == 0)
				return false;
			registers[2] = registers[0];
			registers[3] = registers[5];
			registers[4] = registers[6];
			status[0] = 0;
			return true;
		case 22:
			// = succeeded only with no error and an operator still pending; the operator is
			// cleared either way.
			ok = ok && registers[4].length() > 0;
			registers[4] = "";
			status[0] = 0;
			return ok;
		case 31: // M+ and M- finish a pending calculation
			return registers[4].length() > 0;
		// A second operand has been typed.
		case 32:
			return status[0] != 0;
		case 36:
		case 61:
		case 81:
		case 123:
		case 127:
		case 153:
		case 232: // no error shows
			return ok;
		case 162:
			// A unit key's result goes into the value only when no error is showing; the caller
			// passes that result in as key.
			if (!ok)
				return false;
			registers[0] = key;
			status[0] = 2;
			return true;
		case 37:
			if (!ok)
				return false;
			// M+ or M- stores the new memory and drops the pending calculation.
			registers[7] = key;
			registers[4] = "";
			status[0] = 0;
			return true;
		case 41: // +/- on zero marks the next number typed as negative
			if (new BigDecimal(registers[0]).signum() == 0)
				status[6] = 1 - param;
			else
				registers[0] = registers[0].startsWith("-") ? registers[0].substring(1) : "-" + registers[0];
			return true;
		case 51: // GT recalls the grand total when GT summing is on; the second press only clears it
			// param is memoryEnabled; status[4] was cleared by cckcal on a second press in a row,
			// so that press recalls nothing.
			if (param != 1 || status[4] == 0)
				return false;
			registers[0] = registers[8];
			status[0] = 2;
			return true;
		case 71: // only a number being typed loses characters
			return status[0] == 1;
		case 100: // % acts on a pending calculation
			return ok && registers[4].length() > 0;
		case 101:
			return status[0] != 0;
		case 103:
		case 112:
		case 128: // the evaluation left the state as it was, with no error
			return status[1] == param;
		case 132:
			// % always ends the pending calculation; the result reports whether an error is
			// showing.
			registers[4] = "";
			status[0] = 0;
			return ok;
		case 151: // pi replaces the value unless a number is being typed
			if (status[0] == 1)
				return false;
			registers[0] = formatValue(key, 1, 0);
			return true;
		case 161: // a unit key with no number typed stands for one of that unit
			return status[0] == 0;
		case 168: // after every key: marks that last only until the next key
			if ("=%mn".indexOf(key.charAt(0)) < 0)
				registers[10] = "";
			if (key.charAt(0) != 'G')
				status[4] = 0;
			if ("zq".indexOf(key.charAt(0)) < 0)
				status[5] = 0;
			if (key.charAt(0) != 'p')
				status[6] = 0;
			if (key.charAt(0) != 'V' && key.charAt(0) != 'T')
				status[7] = 0;
			if (ok)
				status[1] = param > 0 && registers[4].length() > 0 ? 2 : 1;
			return true;
		case 221:
			// Results are added to the grand total only when memoryEnabled is 1 and no error
			// shows.
			return param == 1 && ok;
		case 222:
			// An overflowing sum arrives as "E" and leaves the grand total as it was.
			if (!key.equals("E"))
				registers[8] = key;
			return true;
		case 231: // ADD2: a typed whole number gets two decimals
			return status[0] == 1 && registers[0].indexOf(".") < 0;
		case 251:
			// Fixed decimals apply for errorCode 0 or more and for ADD2 (-2), never for -1, and
			// only without an error.
			return (param >= 0 || param == -2) && ok;
		case 261: // a tax key of the other direction starts over
			if (status[5] * param < 0)
				status[5] = 0;
			return true;
		case 262: // the value was not typed: it takes no ADD2 decimals
			return status[0] != 1;
		case 263: // a tax key on zero shows the rate
			return new BigDecimal(registers[0]).signum() == 0;
		case 264:
			// Tax step 3 means the rate itself is on the display.
			status[5] = 3;
			status[0] = 0;
			return true;
		case 265:
		case 266:
		case 267:
		case 268: // the tax step just shown; 268 is handed the direction negated
			if (ruleId == 267)
				status[5] = (Math.abs(status[5]) == 1 ? 2 : 1) * param;
			else
				status[5] = ruleId == 268 ? -param : param;
			status[0] = 2;
			return true;
		case 298: // the second operand and operator stay as the constant for a repeated =
			if (ok) {
				registers[5] = registers[3];
				registers[6] = registers[4];
			}
			return true;
		}
		// 13, 14, 16 and 299 (limit-mode rules; the app runs with limitMode 0), 102, 126 and 133
		// never hold.
		return false;
	}

	private int ccif2(int ruleId, int[] status, String[] registers, String key, int param) {
		// 271 and 272: after a price step the next tax key gives the tax amount (2), else the price (1)
		return Math.abs(status[5]) == 1 ? 2 : 1;
	}

	private void ccinit(String mode, int[] status, String[] registers, String[] memory, String label) {
		// "e" clears the entry, or an error; any other mode clears the calculation. M, GT, the last
		// result and the slots stay.
		if (!mode.equals("e") || status[1] < 0) {
			// Registers 2 to 12 are reset; 7, 8 and 9 are filled only while still null, which
			// happens on the first call from initialize.
			for (int i = 2; i < 13; i++)
				if (i < 7 || i > 9 || registers[i] == null)
					registers[i] = i == 4 || i == 6 || i == 10 || i == 11 ? "" : "0";
			status[4] = status[5] = status[7] = 0;
		}
		registers[0] = registers[1] = "0";
		registers[11] = "";
		status[0] = status[6] = status[8] = 0;
		status[1] = 1;
	}

	private boolean ccjinadd(String key, int[] status, String[] registers, String groupSep, int digits) {
		String value = registers[0];
		if (status[0] != 1) {
			// The first key of a new number starts from "0", or from "-0" when +/- was pressed on
			// zero beforehand.
			value = (status[6] == 1 ? "-" : "") + "0";
			status[0] = 1;
			status[6] = 0;
		} else if (key.equals(".") ? value.indexOf(".") >= 0 : ccjketa_len(value, 0) >= digits)
			return false;
		if (key.equals(".") || !(value.equals("0") || value.equals("-0")))
			registers[0] = value + key;
		else
			registers[0] = value.replace("0", key);
		return true;
	}

	private int ccjketa_len(String value, int integerOnly) {
		// integerOnly 1: digits before the point; otherwise all digits
		if (integerOnly == 1 && value.indexOf(".") >= 0)
			value = value.substring(0, value.indexOf("."));
		// Only digits count, not the sign or point: "-12.5" gives 3, or 2 with integerOnly 1.
		return value.replaceAll("[^0-9]", "").length();
	}

	private String cck3ketaFormat(String text, int style) {
		// style 0 groups by thousands, style 1 by ten thousands
		int size = style == 1 ? 4 : 3;
		StringBuilder sb = new StringBuilder(text);
		// Separators are inserted from the right and never at index 0: "1234567" gives "1,234,567"
		// in style 0 and "123,4567" in style 1.
		for (int i = text.length() - size; i > 0; i -= size)
			sb.insert(i, ",");
		return sb.toString();
	}

	/**
	 * Runs the state changes of the clear, exchange, recall, GT, slot and backspace keys. The
	 * result is true only when a digit recalled a slot, which tells the caller to refresh the
	 * display.
	 */
	private boolean cckcal(String key, int[] status, String[] registers, String[] memory,
			String label, int param) {
		switch (key.charAt(0)) {
		case 'a':
		case 'c':
		case 'e':
			ccinit(key, status, registers, memory, label);
			break;
		case 'x': // the pending operand and the entry change places
			String first = registers[2];
			registers[2] = registers[0];
			registers[0] = first;
			registers[1] = label;
			status[0] = 2;
			break;
		case 'A': // a last result that overflowed (M+ past the digits) comes back as that error
			registers[0] = registers[9];
			status[0] = 2;
			if (registers[0].equals("E"))
				status[1] = -3;
			break;
		case 'r':
			registers[0] = registers[7];
			status[0] = 2;
			break;
		case 'G': // a second press in a row clears the grand total
			if (param > 0) {
				// param is status[4] from before this key; it is still set only when the previous
				// key was also G.
				registers[8] = "0";
				status[4] = 0;
			} else
				status[4] = 1;
			break;
		case 'K':
			status[0] = 2;
			break;
		case 'V':
		case 'T':
			// Stores the key's character code, STO or RCL, so that the next digit can select a
			// slot.
			status[7] = key.charAt(0);
			break;
		case 'o':
			registers[7] = "0";
			break;
		case '!':
			for (int i = 0; i < memory.length; i++)
				memory[i] = "0";
			break;
		case '<':
			// Rule 71 lets this run only while a number is being typed, so registers[0] is not
			// empty here.
			registers[0] = registers[0].substring(0, registers[0].length() - 1);
			if (registers[0].length() == 0 || registers[0].equals("-"))
				registers[0] = "0";
			break;
		default: // a digit after STO stores the value in its slot, after RCL recalls it
			// The key is a single digit, so slot is 0 to 9. The mode is consumed by this one
			// digit.
			int slot = key.charAt(0) - '0';
			status[7] = 0;
			if (param == 'V') {
				memory[slot] = registers[0];
				return false;
			}
			registers[0] = memory[slot];
			status[0] = 2;
			return true;
		}
		return false;
	}

	private void cckcal1(int[] status, String[] registers, String operator) {
		// a value entered since the operator is the second operand
		if (status[0] != 0)
			registers[3] = registers[0];
	}

	private int cckexp(int action, int[] status, String[] registers) {
		// 1: EXP starts the exponent, keeping the value as mantissa; 2: the exponent is finished
		if (status[8] > 0)
			return 2;
		if (action == 1) {
			registers[11] = registers[0];
			registers[0] = registers[1] = "0";
			status[8] = 1;
			status[0] = status[6] = 0;
		}
		return 0;
	}

	private String cckketakotei2(String sign, String intPart, String fracPart, int precision, int decimals) {
		// exactly the fixed number of decimals, fewer when the digit limit leaves no room
		decimals = Math.max(0, Math.min(decimals, precision - intPart.length()));
		// The fraction is padded with zeros and then cut, so ".5" with two decimals gives "50".
		String fraction = (fracPart.replace(".", "") + TextUtil.repeat(decimals, "0")).substring(0, decimals);
		return sign + intPart + (decimals > 0 ? "." + fraction : "");
	}

	/**
	 * The ADD2 step: in errorCode -2, a typed whole number is divided by 100 and given two fixed
	 * decimals, so 1234 becomes 12.34. key only reaches rule 231, which does not read it.
	 */
	private void applyPercent(String key) {
		if (errorCode == -2) {
			if (ccif(231, status, registers, key, -1)) {
				key = calculate(registers[0], registers[0], "100", "/");
				if (ccif(232, status, registers, "", -1)) {
					registers[0] = formatFixed(key, digits, 2);
					registers[1] = formatValue(registers[0], 0, 1);
				}
			}
		}
	}

	private void recordHistory() {
		// When the result equals the previous one and repeatLimit is positive, the "OK" mark is
		// set for getEqualText; rule 168 clears it on the next key unless that key is =, %, M+ or
		// M-.
		if (repeatLimit > 0 && formatValue(registers[0], 1, 0).equals(formatValue(registers[9], 1, 0)))
			registers[10] = "OK";
		registers[9] = registers[0];
	}

	private void updateMemory() {
		if (ccif(221, status, registers, "", memoryEnabled)) {
			// Adds the result to the grand total.
			String r = calculate(registers[8], registers[8], registers[0], "+");
			ccif(222, status, registers, r, -1);
		}
	}

	private void appendDigit(String key) {
		// The display text skips limitDigits and only groups the digits, so the typed form such as
		// "12." is shown as typed rather than rounded.
		if (ccjinadd(key, status, registers, ",", digits))
			registers[1] = formatValue(registers[0], 0, 1);
	}

	private void applyFixedFormat() {
		if (ccif(251, status, registers, "", errorCode)) {
			// Math.abs turns ADD2's -2 into two decimals; for errorCode 0 or more it is the fixed
			// count itself.
			registers[0] = formatFixed(registers[0], digits, Math.abs(errorCode));
			registers[1] = formatValue(registers[0], 0, 1);
		}
	}

	private String limitDigits(String value, int displayArea) {
		if (!value.equals("E")) {
			String s = "", rounded = "", sign = "", s1 = "", s2 = "";
			// Strips both "," and the user's group separator (unless that is ".", the internal
			// decimal point) and turns the user's decimal separator back into ".".
			value = value.replace(",", "").replace(this.groupSep.equals(".") ? "," : this.groupSep, "").replace(this.decimalSep, ".");
			if (value.length() == 0)
				value = "0";
			if (new BigDecimal(value).compareTo(new BigDecimal("0")) < 0) {
				sign = "-";
				value = value.replace("-", "");
			}
			int index = value.indexOf(".");
			if (index >= 0) {
				s1 = TextUtil.substring(value, 0, index);
				if (s1.length() == 0)
					s1 = "0";
				s2 = TextUtil.substringFrom(value, index);
			} else
				s1 = value;
			// an integer part longer than the display drops the fraction
			if (s1.length() > displayArea)
				s1 = TextUtil.substring(s1, 0, displayArea);
			else
				s = s2;
			// Decimals get whatever width the integer part leaves: with digits 10 and
			// "123.456789012", 7 decimals remain.
			int decimalArea = displayArea - s1.length();
			if (decimalArea < 0)
				decimalArea = 0;
			rounded = sign + s1 + s;
			// displayMode 1 first rounds half-even to one extra place, and then rounds with
			// roundingMode to the display.
			if (displayMode == 1)
				rounded = roundTo(rounded, decimalArea + 1, 3);
			value = roundTo(rounded, decimalArea, roundingMode);
		}
		return value;
	}

	/**
	 * Runs a tax key. Direction 1 adds tax (z) and -1 removes it (q). status[5] records the step
	 * just shown, and the next press of the same direction moves on to the next step.
	 */
	private void repeatLastOp(int direction) {
		ccif(261, status, registers, "", direction);
		switch (Math.abs(status[5])) {
		case 0:
			// The value and entry state are saved so that the first step and a later rate swap can
			// work from the pre-tax value.
			registers[12] = registers[0];
			status[10] = status[0];
			// The value was not typed: a zero shows the rate instead of a tax result.
			if (ccif(262, status, registers, "", direction)) {
				if (ccif(263, status, registers, "", -1)) {
					registers[0] = formatValue(String.valueOf(rate), 1, 0);
					registers[1] = formatValue(registers[0], 0, 1);
					ccif(264, status, registers, "", variant);
				} else {
					applyPercent("+");
					applyPercentage(direction);
					ccif(265, status, registers, "", direction);
				}
			} else {
				applyPercent("+");
				// In ADD2 the typed value was just rescaled, so the saved pre-tax value is taken
				// again after the rescaling.
				if (errorCode == -2)
					registers[12] = registers[0];
				applyPercentage(direction);
				ccif(266, status, registers, "", direction);
			}
			break;
		case 1:
		case 2:
			applyPercent("+");
			applyPercentage(direction);
			ccif(267, status, registers, "", direction);
			break;
		case 3:
			applyPercent("+");
			applyPercentage(direction);
			ccif(268, status, registers, "", -direction);
		}
	}

	/**
	 * Computes from the pre-tax value in registers[12]. Step 1 gives a price, 100 × 1.1 = 110 at
	 * 10%, or the tax, 100 × 0.1 = 10. Step -1 gives the net price, 110 / 1.1 = 100, or the tax,
	 * 110 / 11 = 10. Which of the two each step gives comes from ccif2. Any other step gives "0",
	 * and step 0 keeps the value.
	 */
	private void applyPercentage(int step) {
		String source = "", factor, result = "";
		switch (step) {
		case -1:
			if (ccif2(272, status, registers, "", -1) == 2) {
				if (rate != 0) {
					source = registers[12];
					factor = String.valueOf(100.0 / rate + 1.0);
					result = calculate(registers[0], source, factor, "/");
				} else {
					// With a zero rate the factor 100/rate cannot be formed, so the tax removed is
					// 0.
					result = "0";
				}
			} else {
				source = registers[12];
				factor = String.valueOf((rate + 100.0) / 100.0);
				result = calculate(registers[0], source, factor, "/");
			}
			break;
		case 0:
			result = registers[0];
			break;
		case 1:
			source = registers[12];
			int t = ccif2(271, status, registers, "", -1);
			if (t != 2)
				factor = String.valueOf((100.0 + rate) / 100.0);
			else
				factor = String.valueOf(rate / 100.0);
			result = calculate(registers[0], source, factor, "*");
			break;
		default:
			result = "0";
		}
		// An error result is left alone, since checkResult has already written "E" into registers
		// 0 and 1.
		if (!result.equals("E")) {
			if (displayMode == 0)
				result = formatValue(result, 1, 0);
			registers[0] = result;
			registers[1] = formatValue(registers[0], 1, 1);
			applyFixedFormat();
		}
	}

	public void pressKey(String keyString) {
		// Key codes are single characters, except bN (times 10 to the N), #N (N zeros), KR (square
		// root) and the two-character q and z that switch to the second rate.
		String key;
		// These three are read before rule 168 at the end clears them, because the handlers need
		// the values left by the previous key.
		int signMode = status[6];
		int gtPresses = status[4];
		int place = status[7];
		// A key that does not edit the exponent first finishes it, so 2 EXP 3 + works with 2000.
		if (ccif(2, status, registers, keyString, -1)) {
			applyExponent(2);
		} else if (ccif(3, status, registers, keyString, -1))
			reset("e");
		// the rule table decides whether this key is handled at all
		if (ccif(4, status, registers, keyString, -1)) {
			switch (keyString.charAt(0)) {
			case '*':
			case '+':
			case '-':
			case '/':
				handleInput(keyString);
				break;
			case 'a':
				rate = rateSnapshot;
				cckcal(keyString, status, registers, memory, "", place);
				break;
			case 'c':
				rate = rateSnapshot;
				// falls through
			case 'e':
			case 'x':
				// Inside a tax step the clear and exchange keys also put the rate back.
				if (!ccif(7, status, registers, keyString, -1))
					rate = rateSnapshot;
				cckcal(keyString, status, registers, memory, formatValue(registers[2], 1, 1), digits);
				break;
			case 'E':
				if (ccif(61, status, registers, keyString, -1)) {
					// Starts an exponent, or finishes the one being typed, since cckexp returns 2
					// whenever one is in progress.
					applyExponent(status[8] + 1);
				} else
					reset("e");
				break;
			case 'b':
				key = registers[0];
				if (ccif(161, status, registers, keyString, -1))
					key = "1";
				key = calculate(key, key,
						"1" + TextUtil.repeat(TextUtil.parseInt(TextUtil.substring(keyString, 1, 1)), "0"), "*");
				if (ccif(162, status, registers, key, -1))
					registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'm':
			case 'n':
				// A second operand typed before M+ or M- first runs the pending calculation, and
				// its result is what goes into memory.
				if (ccif(31, status, registers, keyString, limitMode)) {
					if (ccif(32, status, registers, keyString, -1)) {
						applyPercent(registers[4]);
						evaluate(registers[4]);
						registers[2] = registers[3] = "0";
					}
				}
				if (ccif(36, status, registers, keyString, -1)) {
					key = calculate(registers[7], registers[7], registers[0], keyString);
					ccif(37, status, registers, key, -1);
					applyFixedFormat();
					recordHistory();
				}
				break;
			case 'p':
				if (ccif(41, status, registers, keyString, signMode))
					registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'q':
				if (keyString.length() == 1) {
					// A one-character q puts the base rate back unless a tax step is in progress.
					if (status[5] == 0)
						rate = rateSnapshot;
				} else if (keyString.length() == 2) {
					// The two-character form only acts right after a remove-tax step and when the
					// second rate is not already in use: it switches the rate, restores the
					// pre-tax value and entry state, and recomputes.
					if (status[5] == -1 || status[5] == -2) {
						if (rateSnapshot != rateMemory && rate != rateMemory) {
							rate = rateMemory;
							status[5] = 0;
							registers[0] = registers[12];
							status[0] = status[10];
						} else
							break;
					} else
						break;
				} else
					break;
				repeatLastOp(-1);
				break;
			case 'z':
				if (keyString.length() == 2) {
					if (status[5] == 1 || status[5] == 2) {
						if (rateSnapshot != rateMemory && rate != rateMemory) {
							rate = rateMemory;
							status[5] = 0;
							registers[0] = registers[12];
							status[0] = status[10];
						} else
							break;
					} else
						break;
				} else if (keyString.length() != 1)
					break;
				repeatLastOp(1);
				break;
			case 'A':
				cckcal(keyString, status, registers, memory, "", -1);
				registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'G':
				cckcal(keyString, status, registers, memory, "", gtPresses);
				if (ccif(51, status, registers, keyString, memoryEnabled))
					registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'K':
				// keyString must have a second character here. Only KR computes; it keeps 42
				// digits, and a negative value gives "E" with code -5.
				if (keyString.charAt(1) == 'R') {
					if (ccif(81, status, registers, keyString, -1)) {
						if (new BigDecimal(registers[0]).compareTo(new BigDecimal("0")) < 0) {
							registers[0] = "E";
							status[1] = -5;
						} else {
							registers[0] = TextUtil.sqrt(new BigDecimal(registers[0]), 42).toPlainString();
							if (displayMode == 0)
								registers[0] = formatValue(registers[0], 1, 0);
						}
					}
					cckcal(keyString, status, registers, memory, "", -1);
				}
				registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'T':
				cckcal(keyString, status, registers, memory, "", place);
				break;
			case 'V':
				cckcal(keyString, status, registers, memory, "", -1);
				break;
			case 'o':
				cckcal(keyString, status, registers, memory, "", -1);
				break;
			case 'r':
				cckcal(keyString, status, registers, memory, "", -1);
				registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'P':
				key = "3.14159265358979323846264338327950288419716939937510582097494459230781640628620899862803482534211706798214808651328230664709384460955058";
				// With no number being typed the value becomes pi; otherwise the typed value is
				// multiplied by pi, so 3 P gives 3π.
				if (ccif(151, status, registers, key, -1))
					registers[1] = formatValue(registers[0], 1, 1);
				else {
					key = calculate(registers[0], registers[0], key, "*");
					if (ccif(153, status, registers, keyString, -1)) {
						if (displayMode == 0)
							key = formatValue(key, 1, 0);
						registers[0] = key;
						registers[1] = formatValue(registers[0], 1, 1);
						applyFixedFormat();
					}
				}
				// Entry state 2 makes the next digit start a new number.
				status[0] = 2;
				break;
			case '=':
				// 5 + 3 = = gives 8, then 11: the first = keeps 3 and "+" as the constant, and the
				// second reloads them through rule 21.
				if (ccif(21, status, registers, keyString, -1)) {
					applyPercent(registers[4]);
					evaluate(registers[4]);
				}
				if (ccif(22, status, registers, keyString, -1)) {
					applyFixedFormat();
					recordHistory();
					updateMemory();
					status[0] = 0;
				}
				break;
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if (ccif(8, status, registers, keyString, place)) {
					applyExponent(2);
					if (cckcal(keyString, status, registers, memory, "", place))
						registers[1] = formatValue(registers[0], 1, 1);
				} else
					appendDigit(keyString);
				break;
			case '%':
				if (ccif(100, status, registers, keyString, -1)) {
					int prev = status[1];
					applyPercent(registers[4]);
					// registers[4] is not empty here, because rule 100 required a pending
					// operator.
					switch (registers[4].charAt(0)) {
					case '+':
					case '-':
						if (ccif(101, status, registers, keyString, -1)) {
							if (ccif(102, status, registers, keyString, -1)) {
								// For + and -, the entered value is taken as a percentage of the
								// operand chosen by the rule, so with 200 and 10 the value becomes
								// 20 before the pending operation runs. Only the quotient is held to the
								// display's digits, so a long product does not become "E" midway.
								registers[0] = new BigDecimal(registers[0]).multiply(new BigDecimal(registers[3])).toPlainString();
								registers[0] = calculate(registers[0], registers[0], "100", "/");
							} else {
								registers[0] = new BigDecimal(registers[0]).multiply(new BigDecimal(registers[2])).toPlainString();
								registers[0] = calculate(registers[0], registers[0], "100", "/");
							}
							// a percent past the display's digits is already "E" and is not evaluated
							if (!registers[0].equals("E"))
								evaluate(registers[4]);
							if (ccif(103, status, registers, keyString, prev)) {
								recordHistory();
								updateMemory();
							}
						}
						break;
					case '*':
						// 200 × 10 % turns 10 into 0.1, and the product is 20.
						registers[0] = calculate(registers[0], registers[0], "100", "/");
						registers[1] = formatValue(registers[0], 1, 1);
						evaluate(registers[4]);
						if (ccif(112, status, registers, keyString, prev)) {
							recordHistory();
							updateMemory();
						}
						break;
					case '/':
						// 50 ÷ 200 % evaluates to 0.25, and the multiplication below gives 25.
						evaluate(registers[4]);
						if (ccif(123, status, registers, keyString, digits)) {
							if (ccif(126, status, registers, keyString, prev))
								registers[2] = calculate(registers[2], registers[2], "100", "*");
							if (ccif(127, status, registers, keyString, -1)) {
								registers[0] = calculate(registers[0], registers[0], "100", "*");
								registers[1] = formatValue(registers[0], 1, 1);
								if (ccif(128, status, registers, keyString, prev)) {
									recordHistory();
									updateMemory();
								}
							}
						}
					}
					if (ccif(132, status, registers, keyString, -1)) {
						// Only the error check matters here: an overflow sets "E" in registers 0
						// and 1, and the returned string is not used.
						checkResult(registers[0]);
						applyFixedFormat();
					}
				} else
					ccif(133, status, registers, keyString, -1);
				break;
			case '<':
				if (ccif(71, status, registers, keyString, -1)) {
					cckcal(keyString, status, registers, memory, ",", place);
					registers[1] = formatValue(registers[0], 0, 1);
				}
				// Otherwise backspace leaves the entry state as it is.
				if (pendingFlag == 1)
					status[0] = 1;
				break;
			case '#':
				// "#2" appends two zeros; each one goes through the same digit limit as a typed
				// zero.
				for (int i = 0; i < keyString.charAt(1) - '0'; i++)
					appendDigit("0");
				break;
			case '!':
				cckcal(keyString, status, registers, memory, "", -1);
			}
			// Runs after every accepted key, clearing the one-key marks and setting status[1] from
			// exprLimit.
			ccif(168, status, registers, keyString, exprLimit);
		}
	}

	public void applyExponent(int key) {
		int mode = cckexp(key, status, registers);
		if (mode == 2) {
			// registers[0] holds the typed exponent. It is clamped to ±digits, so with digits 10
			// an exponent of 15 scales by 10^10.
			double d = Double.parseDouble(registers[0]);
			d = d > digits ? digits : d;
			d = d < -digits ? -digits : d;
			String value = BigDecimal.valueOf(Math.pow(10, d)).toPlainString();
			value = calculate(registers[11], registers[11], value, "*");
			if (displayMode == 0)
				value = formatValue(value, 1, 0);
			registers[0] = value;
			registers[1] = formatValue(registers[0], 1, 1);
		}
		// Both finishing and dropping an exponent clear the mantissa and the exponent flag.
		if (mode > 0) {
			registers[11] = "";
			status[8] = 0;
		}
	}

	public void setValue(String text) {
		text = TextUtil.toBigDecimal(text).toPlainString();
		registers[0] = formatValue(text, 1, 0);
		registers[1] = formatValue(registers[0], 0, 1);
		// Entry state 2 means the next digit replaces this value instead of extending it.
		status[0] = 2;
	}

	public void setMemoryTotal(String text) {
		// The text is stored as given, but ccget_vgtm and formatValue later parse it as a number,
		// so it must hold a plain decimal.
		registers[8] = text;
	}

	public void setMemoryValue(String text) {
		registers[7] = text;
	}

	public int getMode() {
		// Returns 'V' or 'T' while a slot digit is expected, otherwise 0.
		return status[7];
	}

	public String getExpression() {
		return ccget_vEnzan(status, registers);
	}

	public String getStatusText(String mode, String ADD2) {
		String r = "", type;
		// The status line is blank while an error shows. Otherwise it is chosen in this order: tax
		// label with rate, pending expression, "OK" mark, then the decimal mode tag.
		if (status[1] > 0) {
			if (status[5] != 0) {
				String[] labels = labelList.split(",");
				type = labels[0];
				if (status[5] == 2)
					type = labels[2];
				else if (status[5] == -2)
					type = labels[3];
				else if (status[5] == 3 || status[5] == -3)
					type = labels[1];
				// Steps ±1 use label 0, 2 uses label 2, -2 uses label 3, and ±3 (rate shown) uses
				// label 1. The rate is limited to five digits.
				r = type + " " + formatValueDigits("" + rate, 1, 0, 5) + "%";
			} else if (status[1] == 2)
				r = getExpression();
			else if (registers[10].length() > 0)
				r = getEqualText();
			else if (errorCode == -1)
				r = "";
			else if (errorCode < 0)
				r = "[ADD2]";
			else
				r = "[Fix" + errorCode + "]";
		}
		return r;
	}

	public String getEqualText() {
		return ccget_vEqual(status, registers);
	}

	public String getFormattedValue(String mode) {
		String t = ccget_vdp(status, registers, digits, displayPrecision, mode);
		// Only the mantissa before "e" is grouped, so "1234e5" becomes "1,234e5".
		int index = t.indexOf("e");
		if (index >= 0) {
			String s = t.substring(0, index);
			s = formatValue(s, 0, 1);
			s += t.substring(index);
			t = s;
		}
		return toDisplay(t);
	}

	public String getDisplay() {
		return getFormattedValue("");
	}

	public String getMemoryDisplay() {
		// Shows the grand total in registers[8], not M, and is blank when memory is off or the
		// total is zero.
		if (memoryEnabled == 0)
			return "";
		String t = formatValue(registers[8], 1, 1);
		return toDisplay((t.equals("0") || t.length() == 0) ? "" : t);
	}

	public String getTotal() {
		return ccget_vgtm(status, registers);
	}

	public String getOperand() {
		String t = formatValue(registers[2], 1, 1);
		return toDisplay(t);
	}

	public String getSecondOperand() {
		String t = formatValue(registers[3], 1, 1);
		return toDisplay(t);
	}

	public String getMemoryText() {
		String t = formatValue(registers[7], 1, 1);
		// Gives the "M" indicator for nonzero memory, passed through toDisplay.
		return toDisplay(ccget_vmem(status, registers, t));
	}

	public String getMemoryMinus() {
		return ccget_vmemm(status, registers);
	}

	public void initialize(int digits, double rate, double rateMemory, int variant, String labelList,
			String decimalSep, String groupSep, int roundingMode, int displayMode, int limitMode,
			int digitGrouping, int decimalGrouping, int displayPrecision, int repeatLimit, int memoryEnabled,
			int exprLimit, int errorCode, int scaleMode) {
		this.digits = digits;
		this.rate = rate;
		// The snapshot keeps rate for the keys that bring it back; the two-character q and z keys
		// swap in the second rate, rateMemory.
		this.rateSnapshot = rate;
		this.rateMemory = rateMemory;
		this.variant = variant;
		this.labelList = labelList;
		this.decimalSep = decimalSep;
		this.groupSep = groupSep;
		this.roundingMode = roundingMode;
		this.displayMode = displayMode;
		this.limitMode = limitMode;
		this.displayPrecision = displayPrecision;
		this.digitGrouping = digitGrouping;
		this.decimalGrouping = decimalGrouping;
		this.repeatLimit = repeatLimit;
		this.memoryEnabled = memoryEnabled;
		this.exprLimit = exprLimit;
		this.errorCode = errorCode;
		this.scaleMode = scaleMode;
		// A full clear, so the registers exist before any key; M, GT and the last result start at
		// "0".
		reset("a");
	}

	public void reset(String mode) {
		// registers[2] is still null on the first call from initialize, hence TextUtil.orEmpty.
		ccinit(mode, status, registers, memory, formatValue(TextUtil.orEmpty(registers[2]), 1, 1));
	}

	public int getDigitLength(String value, int integerOnly) {
		return ccjketa_len(value, integerOnly);
	}

	public String formatValue(String text, int limit, int grouping) {
		return formatValueDigits(text, limit, grouping, this.digits);
	}

	public String formatValueDigits(String value, int limit, int grouping, int digits) {
		// "E" passes unchanged. limit 1 rounds to the display width and grouping 1 inserts
		// separators; the two are applied in that order.
		if (!value.equals("E")) {
			if (limit == 1)
				value = limitDigits(value, digits);
			if (grouping == 1)
				value = applyGrouping(value);
		}
		return value;
	}

	public String formatGroups(String text, int style) {
		return cck3ketaFormat(text, style);
	}
}
