package jp.gr.java_conf.float_.kcalc;

import java.math.BigDecimal;

public class Ccalc {
	public int digits, limitMode, scaleMode, exprLimit, memoryEnabled;
	public int roundingMode, displayPrecision, digitGrouping, repeatLimit, decimalGrouping, displayMode;
	public int errorCode, pendingFlag = 0;
	public double rate, rateSnapshot, rateMemory;
	public String groupSep, decimalSep, labelList;
	public String[] registers = new String[15], memory = { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
	public int[] status = new int[11];
	private int variant;

	public Ccalc(int digits, double rate, double rateMemory, int variant, String labelList, String decimalSep,
			String groupSep, int roundingMode, int displayMode, int limitMode, int digitGrouping,
			int decimalGrouping, int displayPrecision, int repeatLimit, int memory, int exprLimit, int errorCode,
			int scaleMode) {
		initialize(digits, rate, rateMemory, variant, labelList, decimalSep, groupSep, roundingMode, displayMode,
				limitMode, digitGrouping, decimalGrouping, displayPrecision, repeatLimit, memory, exprLimit, errorCode,
				scaleMode);
	}

	private void evaluate(String operator) {
		cckcal1(status, registers, operator);
		registers[0] = calculate(registers[0], registers[2], registers[3], operator);
		registers[1] = formatValue(registers[0], 1, 1);
		ccif(298, status, registers, "", -1);
		if (ccif(299, status, registers, "", limitMode)) {
			registers[0] = calculate(registers[0], registers[2], registers[3], registers[4]);
			registers[1] = formatValue(registers[0], 1, 1);
		}
	}

	private String calculate(String a, String b, String c, String operator) {
		// Only the first character selects the operation, so "m" and "n" keys work here as add and
		// subtract, and an empty operator becomes " ", which matches nothing and leaves a
		// unchanged.
		operator = (operator + " ").substring(0, 1);
		if (operator.equals("+"))
			a = new BigDecimal(b).add(new BigDecimal(c)).toPlainString();
		else if (operator.equals("-") || operator.equals("n"))
			a = new BigDecimal(b).subtract(new BigDecimal(c)).toPlainString();
		else if (operator.equals("*"))
			a = new BigDecimal(b).multiply(new BigDecimal(c)).toPlainString();
		else if (operator.equals("/")) {
			// Division by zero never reaches BigDecimal: it sets status[1] to -4 and yields the
			// "E" sentinel, which checkResult then copies into registers 0 and 1.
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
			// Method -1 matches no rounding case, so this only strips trailing zeros; after that
			// the digit count is checked against the configured limit.
			a = roundTo(a, -1, -1);
			// A result with more digits than the display allows becomes the "E" sentinel with
			// status[1] = -3, and from then on every formatter passes "E" through unchanged.
			if (getDigitLength(a, 1) > digits) {
				status[1] = -3;
				a = "E";
			}
			if (displayMode == 0)
				a = formatValue(a, 1, 0);
		}
		// Once a result is "E", the working value and the display value are both forced to "E".
		if (a.equals("E"))
			registers[0] = registers[1] = a;
		return a;
	}

	private void handleInput(String operator) {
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
			applyPercent(registers[4]);
			if (!ccif(16, status, registers, operator, limitMode)) {
				evaluate(registers[4]);
				ccif(18, status, registers, operator, -1);
			}
			status[0] = 0;
		} else
			ccif(19, status, registers, operator, -1);
		ccif(20, status, registers, operator, -1);
	}

	private String formatFixed(String value, int precision, int rounding) {
		if (!value.equals("E")) {
			String s = "", sign = "", s1 = "";
			value = formatValue(value, 1, 0);
			value = roundTo(value, rounding, scaleMode);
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
				s = TextUtil.substringFrom(value, index);
			} else
				s1 = value;
			value = cckketakotei2(sign, s1, s, precision, rounding);
		}
		return value;
	}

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
					// The leading "1" keeps leading zeros of the fraction from being lost when it
					// is grouped as a number. The padding zeros and the two leading characters are
					// cut off again below.
					tmp3 = "1" + tmp2;
					tmp3 += TextUtil.repeat(r, "0");
					tmp3 = formatGroups(tmp3, 0);
					s1 = "." + TextUtil.substring(tmp3, 2, tmp3.length() - r - 2);
				}
			} else
				s2 = value;
			if (digitGrouping > 0) {
				// A single-digit integer part always takes grouping style 0; style 1 is used only
				// for longer parts when digitGrouping is above 1.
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
	 * Method 0 truncates, 1 rounds away from zero, 2 is half-up and 3 is half-even. Any other
	 * method leaves the value unscaled and only strips trailing zeros.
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
		// Routes "." through a placeholder "x" so that a groupSep equal to "." is not then turned
		// into decimalSep. This only works while neither separator contains "x".
		return text.replace(".", "x").replace(",", groupSep).replace("x", decimalSep);
	}

	private native String ccget_vEnzan(int[] status, String[] registers);

	private native String ccget_vEqual(int[] status, String[] registers);

	private native String ccget_vdp(int[] status, String[] registers, int digits, int precision, String groupSep);

	private native String ccget_vgtm(int[] status, String[] registers);

	private native String ccget_vmem(int[] status, String[] registers, String memoryValue);

	private native String ccget_vmemm(int[] status, String[] registers);

	private native boolean ccif(int ruleId, int[] status, String[] registers, String key, int param);

	private native int ccif2(int ruleId, int[] status, String[] registers, String key, int param);

	private native void ccinit(String mode, int[] status, String[] registers, String[] memory, String label);

	private native boolean ccjinadd(String key, int[] status, String[] registers, String groupSep, int digits);

	private native int ccjketa_len(String value, int count);

	private native String cck3ketaFormat(String text, int groupSize);

	private native boolean cckcal(String key, int[] status, String[] registers, String[] memory,
			String label, int digits);

	private native void cckcal1(int[] status, String[] registers, String operator);

	private native int cckexp(int action, int[] status, String[] registers);

	private native String cckketakotei2(String sign, String intPart, String fracPart, int precision, int digits);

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
		if (repeatLimit > 0 && formatValue(registers[0], 1, 0).equals(formatValue(registers[9], 1, 0)))
			registers[10] = "OK";
		registers[9] = registers[0];
	}

	private void updateMemory() {
		if (ccif(221, status, registers, "", memoryEnabled)) {
			String r = calculate(registers[8], registers[8], registers[0], "+");
			ccif(222, status, registers, r, -1);
		}
	}

	private void appendDigit(String key) {
		if (ccjinadd(key, status, registers, ",", digits))
			registers[1] = formatValue(registers[0], 0, 1);
	}

	private void applyFixedFormat() {
		if (ccif(251, status, registers, "", errorCode)) {
			registers[0] = formatFixed(registers[0], digits, Math.abs(errorCode));
			registers[1] = formatValue(registers[0], 0, 1);
		}
	}

	/**
	 * Cuts a plain number so that its integer and fraction digits fit displayArea. For example,
	 * "123.4567" with area 5 keeps two decimals, then rounds with roundingMode.
	 */
	private String limitDigits(String value, int displayArea) {
		if (!value.equals("E")) {
			String s = "", rounded = "", sign = "", s1 = "", s2 = "";
			// Strips both "," and the user's group separator and turns the user's decimal
			// separator back into ".", so both internal and displayed forms are accepted.
			value = value.replace(",", "").replace(this.groupSep, "").replace(this.decimalSep, ".");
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
			int decimalArea = displayArea - s1.length();
			if (decimalArea < 0)
				decimalArea = 0;
			rounded = sign + s1 + s;
			// In displayMode 1 the value is first rounded half-even one digit past the limit, so
			// the final rounding works from a prepared digit and not from the raw tail.
			if (displayMode == 1)
				rounded = roundTo(rounded, decimalArea + 1, 3);
			value = roundTo(rounded, decimalArea, roundingMode);
		}
		return value;
	}

	private void repeatLastOp(int direction) {
		ccif(261, status, registers, "", direction);
		switch (Math.abs(status[5])) {
		case 0:
			registers[12] = registers[0];
			status[10] = status[0];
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

	private void applyPercentage(int step) {
		String source = "", rate2, result = "";
		switch (step) {
		case -1:
			if (ccif2(272, status, registers, "", -1) == 2) {
				if (rate != 0) {
					source = registers[12];
					// Backs a rate out of a value that includes it as a fraction of the base. With
					// rate 5 the divisor is 100/5 + 1 = 21. A zero rate gives 0 because of the
					// guard above.
					rate2 = String.valueOf(100.0 / rate + 1.0);
					result = calculate(registers[0], source, rate2, "/");
				} else {
					result = "0";
				}
			} else {
				source = registers[12];
				// Removes an added rate. With rate 8 the divisor is 1.08, so 108 becomes 100.
				rate2 = String.valueOf((rate + 100.0) / 100.0);
				result = calculate(registers[0], source, rate2, "/");
			}
			break;
		case 0:
			result = registers[0];
			break;
		case 1:
			source = registers[12];
			int t = ccif2(271, status, registers, "", -1);
			if (t != 2)
				rate2 = String.valueOf((100.0 + rate) / 100.0);
			else
				rate2 = String.valueOf(rate / 100.0);
			result = calculate(registers[0], source, rate2, "*");
			break;
		default:
			result = "0";
		}
		// On an error result, registers stay as checkResult left them, already set to "E".
		if (!result.equals("E")) {
			if (displayMode == 0)
				result = formatValue(result, 1, 0);
			registers[0] = result;
			registers[1] = formatValue(registers[0], 1, 1);
			applyFixedFormat();
		}
	}

	public void pressKey(String keyString) {
		String key;
		int mode = status[6];
		int limit = status[4];
		int place = status[7];
		// An exponent entry in progress is finished first, so the key below acts on the finished
		// value.
		if (ccif(2, status, registers, keyString, -1)) {
			applyExponent(2);
		} else if (ccif(3, status, registers, keyString, -1))
			reset("e");
		// the native rule table decides whether this key is handled at all
		if (ccif(4, status, registers, keyString, -1)) {
			switch (keyString.charAt(0)) {
			case '*':
			case '+':
			case '-':
			case '/':
				handleInput(keyString);
				break;
			case 'a':
				// These keys bring rate back to the value captured at initialize, which undoes any
				// rate taken from rateMemory through the two-character q or z keys.
				rate = rateSnapshot;
				cckcal(keyString, status, registers, memory, "", place);
				break;
			case 'c':
				rate = rateSnapshot;
				// falls through
			case 'e':
			case 'x':
				if (!ccif(7, status, registers, keyString, -1))
					rate = rateSnapshot;
				cckcal(keyString, status, registers, memory, formatValue(registers[2], 1, 1), digits);
				break;
			case 'E':
				if (ccif(61, status, registers, keyString, -1)) {
					applyExponent(status[8] + 1);
				} else
					reset("e");
				break;
			case 'b':
				key = registers[0];
				if (ccif(161, status, registers, keyString, -1))
					key = "1";
				// The single digit after 'b' gives a power of ten. For "b3" the value is
				// multiplied by 1000. The rule can replace the value with 1 first.
				key = calculate(key, key,
						"1" + TextUtil.repeat(TextUtil.parseInt(TextUtil.substring(keyString, 1, 1)), "0"), "*");
				if (ccif(162, status, registers, key, -1))
					registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'm':
			case 'n':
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
				if (ccif(41, status, registers, keyString, mode))
					registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'q':
				if (keyString.length() == 1) {
					if (status[5] == 0)
						rate = rateSnapshot;
				} else if (keyString.length() == 2) {
					if (status[5] == -1 || status[5] == -2) {
						// The memorised rate is swapped in only when it differs from both the
						// snapshot and the current rate. The value and mode saved before the last
						// repeat are restored so that it can be redone at the new rate.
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
				cckcal(keyString, status, registers, memory, "", limit);
				if (ccif(51, status, registers, keyString, memoryEnabled))
					registers[1] = formatValue(registers[0], 1, 1);
				break;
			case 'K':
				if (keyString.charAt(1) == 'R') {
					if (ccif(81, status, registers, keyString, -1)) {
						// A negative value gives "E" with status[1] = -5, so the square root call
						// never sees a negative number.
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
				// Pi to well beyond any display width. The result is cut to the digit limit in
				// calculate.
				key = "3.14159265358979323846264338327950288419716939937510582097494459230781640628620899862803482534211706798214808651328230664709384460955058";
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
				status[0] = 2;
				break;
			case '=':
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
					// The error state from before this key is kept so that the closing rules can
					// compare it with the state after evaluation.
					int prev = status[1];
					applyPercent(registers[4]);
					switch (registers[4].charAt(0)) {
					case '+':
					case '-':
						if (ccif(101, status, registers, keyString, -1)) {
							if (ccif(102, status, registers, keyString, -1)) {
								// For + and -, the entered value is taken as a percentage of the
								// operand chosen by the rule, so with 200 and 10 the value becomes
								// 20 before the pending operation runs.
								registers[0] = calculate(registers[0], registers[0], registers[3], "*");
								registers[0] = calculate(registers[0], registers[0], "100", "/");
							} else {
								registers[0] = calculate(registers[0], registers[0], registers[2], "*");
								registers[0] = calculate(registers[0], registers[0], "100", "/");
							}
							evaluate(registers[4]);
							if (ccif(103, status, registers, keyString, prev)) {
								recordHistory();
								updateMemory();
							}
						}
						break;
					case '*':
						registers[0] = calculate(registers[0], registers[0], "100", "/");
						registers[1] = formatValue(registers[0], 1, 1);
						evaluate(registers[4]);
						if (ccif(112, status, registers, keyString, prev)) {
							recordHistory();
							updateMemory();
						}
						break;
					case '/':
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
						// The returned value is discarded. The call still matters because it sets
						// "E" and status[1] when the value has grown past the digit limit.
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
				if (pendingFlag == 1)
					status[0] = 1;
				break;
			case '#':
				// The digit after '#' gives how many zeros to append, so "#3" appends three zeros
				// through the usual entry path.
				for (int i = 0; i < keyString.charAt(1) - '0'; i++)
					appendDigit("0");
				break;
			case '!':
				cckcal(keyString, status, registers, memory, "", -1);
			}
			ccif(168, status, registers, keyString, exprLimit);
		}
	}

	public void applyExponent(int key) {
		int mode = cckexp(key, status, registers);
		if (mode == 2) {
			Double d = Double.parseDouble(registers[0]);
			// The exponent is limited to ±digits before 10^d is computed, which keeps the factor
			// within the range that can be shown.
			d = d > digits ? digits : d;
			d = d < -digits ? -digits : d;
			String value = BigDecimal.valueOf(Math.pow(10, d)).toPlainString();
			value = calculate(registers[11], registers[11], value, "*");
			if (displayMode == 0)
				value = formatValue(value, 1, 0);
			registers[0] = value;
			registers[1] = formatValue(registers[0], 1, 1);
		}
		// Any positive result ends exponent entry: the saved mantissa and the exponent counter are
		// cleared.
		if (mode > 0) {
			registers[11] = "";
			status[8] = 0;
		}
	}

	public void setValue(String text) {
		// External text is normalised to a plain decimal before formatting. The value is marked
		// with state 2, the same state pi entry leaves.
		text = TextUtil.toBigDecimal(text).toPlainString();
		registers[0] = formatValue(text, 1, 0);
		registers[1] = formatValue(registers[0], 0, 1);
		status[0] = 2;
	}

	public void setMemoryTotal(String text) {
		registers[8] = text;
	}

	public void setMemoryValue(String text) {
		registers[7] = text;
	}

	public int getMode() {
		return status[7];
	}

	public String getExpression() {
		return ccget_vEnzan(status, registers);
	}

	public String getStatusText(String mode, String ADD2) {
		String r = "", type;
		if (status[1] > 0) {
			if (status[5] != 0) {
				// labelList must hold at least four comma-separated labels, or the index for a
				// status[5] of -2 goes out of bounds.
				String[] labels = labelList.split(",");
				type = labels[0];
				if (status[5] == 2)
					type = labels[2];
				else if (status[5] == -2)
					type = labels[3];
				else if (status[5] == 3 || status[5] == -3)
					type = labels[1];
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
		// Only the mantissa before "e" is grouped, and the exponent suffix is appended unchanged.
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
		if (memoryEnabled == 0)
			return "";
		String t = formatValue(registers[8], 1, 1);
		// A zero or empty memory shows as blank.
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
		// The snapshot and the memory rate both begin equal to rate, so the two-character q and z
		// swaps do nothing until something changes rate.
		this.rateSnapshot = rate;
		this.rateMemory = rate;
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
		reset("a");
	}

	public void reset(String mode) {
		// Before the first reset registers[2] is null, so it is mapped to an empty value before
		// formatting.
		ccinit(mode, status, registers, memory, formatValue(TextUtil.orEmpty(registers[2]), 1, 1));
	}

	public int getDigitLength(String value, int TMP) {
		return ccjketa_len(value, TMP);
	}

	public String formatValue(String text, int TMP1, int TMP2) {
		return formatValueDigits(text, TMP1, TMP2, this.digits);
	}

	public String formatValueDigits(String value, int TMP1, int ORG, int digits) {
		// The first flag limits digits to the given width and the second adds grouping. "E" is
		// never changed.
		if (!value.equals("E")) {
			if (TMP1 == 1)
				value = limitDigits(value, digits);
			if (ORG == 1)
				value = applyGrouping(value);
		}
		return value;
	}

	public String formatGroups(String tmp3, int TMP1) {
		return cck3ketaFormat(tmp3, TMP1);
	}
}
