/*
 * Holds string and number helpers. The substring variants cap an overlong length and return "" for
 * a start past the end. normalizeNumber leniently pulls the leading number out of text, accepting
 * full-width signs and points, and trimTrailingZeros cleans its result for toBigDecimal and
 * parseInt. fitTextSize binary-searches a font size against measured width, and sqrt refines a
 * double estimate of a BigDecimal root by Newton steps.
 */
package jp.gr.java_conf.float_.kcalc;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

public class TextUtil{
	public static String orEmpty(String str){
		return str == null || str.equals("") ? "" : str;
	}

	public static String trimSuffix(String strB, String strL){
		// An empty suffix is treated as a space, so trimSuffix("a  ", "") gives "a".
		if(strL.equals("")){
			strL = " ";
		}
		// The window steps back one character per match: "1.500" with "0" gives "1.5", an
		// all-match like "000" gives "", and a string shorter than the suffix comes back
		// unchanged.
		int startPos = strB.length() - strL.length();
		String sStr = startPos < 0 ? strB : "";
		while(startPos >= 0){
			if(!substring(strB, startPos, strL.length()).equals(strL)){
				return substring(strB, 0, startPos + strL.length());
			}
			startPos--;
		}
		return sStr;
	}

	public static String repeat(int count, String s){
		// count is also the initial capacity, so it must not be negative; 0 gives "".
		StringBuilder sb = new StringBuilder(count);
		for(int i = 0; i < count; ++i){
			sb.append(s);
		}
		return sb.toString();
	}

	public static String substringFrom(String strB, int sPos){
		return substring(strB, sPos, -1);
	}
 
	public static String substring(String strB, int sPos, int len){
		// Concatenation turns a null into the text "null".
		String sStr = "" + strB;
		if(len < 0){
			// A negative length means "to the end", taking at most 32001 characters.
			len = 32001;
		}
		// A start past the end gives "": substring("abc", 4, 1) is "", while substring("abc", 1,
		// 5) is "bc".
		if(sPos <= sStr.length()){
			if(sStr.length() >= sPos + len){
				return sStr.substring(sPos, sPos + len);
			}
			return sStr.substring(sPos, sStr.length());
		}
		return "";
	}

	public static String trimRepeated(String strB, String strL){
		String sStr = "";
		// An empty pattern falls back to plain whitespace trim.
		if(strL.equals("")){
			return strB.trim();
		}
		int sPos = 0;
		int ePos = -1;
		int i = 0;
		// Skips leading matches one character at a time: "00120" with "0" gives sPos 2.
		while(true){
			if(i <= strB.length() - strL.length()){
				if(substring(strB, i, strL.length()).equals(strL)){
					i++;
				} else{
					sPos = i;
					break;
				}
			} else{
				break;
			}
		}
		// Scans back from the end for the last non-matching window: in "00120" that is index 3, so
		// the result is "12". An all-match string leaves ePos at -1 and gives "".
		for(int i2 = strB.length() - strL.length(); i2 >= 0; i2--){
			if(!substring(strB, i2, strL.length()).equals(strL)){
				ePos = i2;
				break;
			}
		}
		if(sPos <= ePos){
			sStr = substring(strB, sPos, ePos - sPos + 1);
		}
		return sStr;
	}

	public static BigDecimal toBigDecimal(String str){
		// Mode 0 never skips leading text, so "abc" becomes 0, and "12abc" becomes 12.
		return new BigDecimal(normalizeNumber(str, 0));
	}

	// Extracts the leading number, accepting full-width signs and points.
	// mode 1 and 11 skip leading text; mode 10 and above stop at the decimal point.
	private static String normalizeNumber(String str, int mode){
		String sTmp = ("" + str).trim();
		int strLen = sTmp.length();
		char[] ca = sTmp.toCharArray();
		// In modes 0 and 10 the number must start at the first non-blank character; in modes 1 and
		// 11 the start is found at the first sign, point or digit.
		int sPos = mode == 1 || mode == 11 ? -1 : 0;
		int pointCount = 0;
		for(int i = 0; i < strLen; ++i){
			char c = ca[i];
			if(c == '+' || c == '\uff0b'){
				ca[i] = '+';
				if(sPos == -1){
					sPos = i;
				}
				// A sign only continues the number at its first position with more text after it:
				// "-12" stays "-12", "12-3" stops at "12", and a lone "-" gives "0".
				if(i <= sPos && sPos + 1 != strLen || sPos == -1){
					continue;
				}
			} else if(c == '-' || c == '\uff0d'){
				ca[i] = '-';
				if(sPos == -1){
					sPos = i;
				}
				if(i <= sPos && sPos + 1 != strLen || sPos == -1){
					continue;
				}
			} else if(c == '.' || c == '\uff0e'){
				// A second point ends the number ("1.5.2" gives "1.5"); in modes 10 and above the
				// first point ends it ("3.7" gives "3").
				if(mode < 10){
					ca[i] = '.';
					if(sPos == -1){
						sPos = i;
					}
					pointCount++;
					if(pointCount <= sPos + 1 && sPos + 1 != strLen || sPos == -1){
						continue;
					}
				} else if(sPos == -1){
					continue;
				}
			} else if(c >= '0' && c <= '9'){
				if(sPos == -1){
					sPos = i;
				}
				continue;
			} else if(sPos == -1){
				continue;
			}
			// the number ends before this character; a lone sign or point counts as nothing
			strLen = i - sPos;
			// For example, "-a" stops at i = 1 after a lone sign, so the result is "0".
			if(i == sPos + 1 && (ca[sPos] == '+' || ca[sPos] == '-' || ca[sPos] == '.')){
				strLen = 0;
			}
			break;
		}
		if(strLen <= 0){
			return "0";
		}
		// When the text runs to the end, strLen is still the full length, so it is cut back to
		// what follows sPos.
		if(sPos + strLen > sTmp.length()){
			strLen = sTmp.length() - sPos;
		}
		return trimTrailingZeros(new String(ca, sPos, strLen));
	}

	public static int parseInt(String str){
		// Integer.parseInt still throws for digits beyond int range, such as "3000000000".
		return Integer.parseInt(normalizeNumber(str, 10));
	}

	public static String trimTrailingZeros(String str){
		int sPos = str.indexOf('.');
		if(sPos >= 0){
			// ".5" becomes "0.5".
			if(sPos == 0){
				str = "0" + str;
			}
			String sStr = trimSuffix(str, "0");
			sPos = sStr.indexOf('.');
			// "2.000" trims to "2." and then drops the bare point to give "2"; "1.500" gives
			// "1.5"; text without a point is returned as is.
			str = sPos + 1 == sStr.length() ? substring(sStr, 0, sStr.length() - 1) : sStr;
		}
		return str;
	}

	/**
	 * Binary search starting at 800, halving the step until it falls to 1 or below. That is nine
	 * steps from 400 down to about 1.56, so the result lies within about 1.6 of the fit. Widths
	 * are padded by 3%, and maxWidth > 0 overrides the view width.
	 */
	public static float fitTextSize(TextView view, String str, String assetsFileName, int maxWidth){
		int width = maxWidth > 0 ? maxWidth : view.getWidth();
		// A view not yet laid out reports width 0, so the screen width is used.
		if(width == 0){
			width = view.getContext().getResources().getDisplayMetrics().widthPixels;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// An empty asset name uses the default typeface; otherwise the font is loaded from assets
		// on every call.
		paint.setTypeface(assetsFileName.length() == 0 ? Typeface.DEFAULT : Typeface.createFromAsset(view.getContext().getAssets(), assetsFileName));
		float sz = 800.0f;
		float maxSz = 800.0f;
		while(true){
			paint.setTextSize(sz);
			float textWidth = paint.measureText(str) * 1.03f;
			maxSz /= 2.0f;
			if(maxSz > 1.0f){
				if(textWidth < width){
					sz += maxSz;
				} else{
					sz -= maxSz;
				}
			} else{
				// Results range from 800 - 798.4375 = 1.5625 up to 800 + 798.4375 = 1598.4375.
				return sz;
			}
		}
	}

	public static BigDecimal sqrt(BigDecimal a, int scale){
		BigDecimal zero = new BigDecimal("0");
		// Zero and negative inputs both give 0.
		if(a.compareTo(zero) <= 0){
			return zero;
		}
		// The double root is rounded half-even to the requested scale: for 2 at scale 4 this gives
		// 1.4142.
		BigDecimal x0 = new BigDecimal(Math.sqrt(a.doubleValue()), MathContext.DECIMAL64).setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		// Below scale 17 the double's roughly 16 digits are used as they are.
		if(scale < 17 || x0.compareTo(zero) == 0){
			return x0;
		}
		BigDecimal xn = x0;
		BigDecimal two = new BigDecimal("2");
		int i = 16;
		// Newton iterations refine the double estimate to the requested scale
		while(i < scale){
			xn = xn.subtract(xn.multiply(xn).subtract(a).divide(xn.multiply(two), scale, BigDecimal.ROUND_HALF_EVEN));
			// Each Newton step about doubles the correct digits, which i tracks: for scale 40, i
			// goes 16, 32, 64, so two steps run.
			i *= 2;
		}
		return xn;
	}
}
