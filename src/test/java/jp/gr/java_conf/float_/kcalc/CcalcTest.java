/*
 * Unit tests that press Ccalc with the same key codes MainActivity's KEYS send and compare the
 * display text. Most checks use a fresh calculator through run(String); checks that chain several
 * steps keep one Ccalc and pass it to run.
 */
package jp.gr.java_conf.float_.kcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class CcalcTest {
    // as MainActivity creates it with the default settings: digits 12, rates 10 and 8, GT on
    private static Ccalc calc(int fix, int rounding) {
        // Only fix and rounding vary; the other arguments match MainActivity.applySettings with GT
        // on.
        return new Ccalc(12, 10, 8, 0, "TAX,RATE,TAX+,TAX-", ".", ",", 2, 0, 0, 1, 0, 0, 1, 1, 0, fix, rounding);
    }

    private static String run(Ccalc c, String keys) {
        // Codes are split at single spaces, so multi-letter codes such as "#2" or "KR" count as
        // one key each.
        for (String key : keys.split(" "))
            c.pressKey(key);
        return c.getDisplay();
    }

    private static String run(String keys) {
        return run(calc(-1, 2), keys);
    }

    @Test
    public void entryAndArithmetic() {
        assertEquals("1,234,567", run("1 2 3 4 5 6 7"));
        assertEquals("46", run("1 2 + 3 4 ="));
        // Operators apply in entry order: (2 + 3) × 4 gives 20, not 14.
        assertEquals("20", run("2 + 3 * 4 ="));
        assertEquals("0.33333333333", run("1 / 3 ="));
        assertEquals("100,000", run("1 #2 #3"));
        assertEquals("12", run("1 2 3 <"));
        assertEquals("-5", run("5 p"));
        // x swaps the operands, so 8 − 2 becomes 2 − 8.
        assertEquals("-6", run("8 - 2 x ="));
        assertEquals("120,000", run("1 2 b4"));
    }

    @Test
    public void repeatedEqualsKeepsTheSecondOperand() {
        // A second = repeats the last operator with its second operand: 5 + 3 = 8, 12 × 4 = 48, 8
        // − 2 = 6 and 50 ÷ 2 = 25.
        assertEquals("8", run("2 + 3 = ="));
        assertEquals("48", run("3 * 4 = ="));
        assertEquals("6", run("1 0 - 2 = ="));
        assertEquals("25", run("1 0 0 / 2 = ="));
    }

    @Test
    public void errorsBlockKeysUntilCleared() {
        Ccalc c = calc(-1, 2);
        assertEquals("E", run(c, "1 0 / 0 ="));
        assertEquals("E", run(c, "5"));
        assertEquals("0", run(c, "c"));
        // A product past twelve digits, a root of −9 and the overflowing sums below all give E.
        assertEquals("E", run("9 9 9 9 9 9 9 9 9 9 9 9 * 1 0 ="));
        assertEquals("E", run("9 p KR"));
        assertEquals("E", run("9 9 9 9 9 9 9 9 9 9 9 9 + 2 0 0 %"));
        assertEquals("E", run("9 9 9 9 9 9 9 9 9 9 9 9 m m a A + 5 ="));
        assertTrue(run("2 KR").startsWith("1.4142135623"));
    }

    @Test
    public void percentPerOperator() {
        // The percent result depends on the operator: 200 × 10% = 20, 200 + 10% = 220, 200 − 10% =
        // 180, and 50 ÷ 200% gives 25.
        assertEquals("20", run("2 0 0 * 1 0 %"));
        assertEquals("220", run("2 0 0 + 1 0 %"));
        assertEquals("180", run("2 0 0 - 1 0 %"));
        assertEquals("25", run("5 0 / 2 0 0 %"));
        assertEquals("110,000,000,000", run("1 0 0 0 0 0 0 0 0 0 0 0 + 1 0 %"));
    }

    @Test
    public void memoryAndGrandTotal() {
        Ccalc c = calc(-1, 2);
        // Memory: 5 + 3 − 2 = 6. The M marker shows while memory holds a value and clears with MC
        // (o).
        assertEquals("6", run(c, "5 m 3 m 2 n r"));
        assertEquals("M", c.getMemoryText());
        assertEquals("0", run(c, "o r"));
        assertEquals("", c.getMemoryText());
        // G recalls the grand total of the results, 5 + 20 = 25; two more presses clear the GT
        // marker.
        assertEquals("25", run(c, "2 + 3 = 4 * 5 = G"));
        assertEquals("GT", c.getTotal());
        run(c, "G G");
        assertEquals("", c.getTotal());
    }

    @Test
    public void taxStepsAndSecondRate() {
        Ccalc c = calc(-1, 2);
        // z adds tax at the first rate (1,000 → 1,100), and pressed again it shows the tax, 100;
        // zz uses the second rate of 8%, and AC restores rate to 10.
        assertEquals("1,100", run(c, "1 0 0 0 z"));
        assertEquals("TAX 10%", c.getStatusText("", ""));
        assertEquals("100", run(c, "z"));
        assertEquals("1,000", run("1 1 0 0 q"));
        assertEquals("1,080", run(c, "a 1 0 0 0 z zz"));
        assertEquals("TAX 8%", c.getStatusText("", ""));
        run(c, "a");
        assertEquals(10.0, c.rate, 0);
    }

    @Test
    public void piExponentAndUnits() {
        assertTrue(run("P").startsWith("3.1415926535"));
        assertTrue(run("2 P").startsWith("6.2831853071"));
        assertEquals("1,500", run("1 . 5 E 3 ="));
        assertEquals("0.001", run("1 E p 3 ="));
    }

    @Test
    public void slotsAnswerAndClears() {
        // STO V followed by 3 stores 42 in slot 3, and T 3 recalls it after AC; SCL (!) empties
        // it, so the recall gives 0.
        assertEquals("42", run("4 2 V 3 a T 3"));
        assertEquals("0", run("4 2 V 3 ! T 3"));
        assertEquals("5", run("2 + 3 = a A"));
        assertEquals("9", run("5 + 3 e 4 ="));
        assertEquals("4", run("5 + 3 c 2 + 2 ="));
        Ccalc c = calc(-1, 2);
        run(c, "2 + 3 = 2 + 3 =");
        assertEquals("OK", c.getStatusText("", ""));
    }

    @Test
    public void fixedDecimalsAdd2AndRounding() {
        Ccalc c = calc(2, 2);
        // Fix 2 with rounding 2 rounds 0.666… up to 0.67, while rounding 0 cuts it to 0.66; fix −2
        // (ADD2) reads entries in hundredths, so 123 + 456 → 5.79.
        assertEquals("0.67", run(c, "2 / 3 ="));
        assertEquals("[Fix2]", c.getStatusText("", ""));
        assertEquals("0.66", run(calc(2, 0), "2 / 3 ="));
        c = calc(-2, 2);
        assertEquals("5.79", run(c, "1 2 3 + 4 5 6 ="));
        assertEquals("[ADD2]", c.getStatusText("", ""));
    }

    @Test
    public void dotAsGroupSeparatorKeepsTheFraction() {
        Ccalc c = new Ccalc(12, 10, 8, 0, "TAX,RATE,TAX+,TAX-", ",", ".", 2, 0, 0, 1, 0, 0, 1, 1, 0, -1, 2);
        // With "," as the point and "." as the separator, the . key still enters the fraction:
        // 1234.5 + 1 shows 1.235,5.
        assertEquals("1.235,5", run(c, "1 2 3 4 . 5 + 1 ="));
    }

    @Test
    public void textHelpersKeepWhatRemains() {
        assertEquals("1", TextUtil.trimSuffix("100", "0"));
        assertEquals("a", TextUtil.trimSuffix("a", "ab"));
        assertEquals("a", TextUtil.trimRepeated("-a-", "-"));
        assertEquals(0, TextUtil.sqrt(new BigDecimal("1E-99"), 42).signum());
    }

    @Test
    public void pastedText() {
        Ccalc c = calc(-1, 2);
        // A full-width minus is accepted and the trailing zero is dropped; text that is not a
        // number gives 0.
        c.setValue("－1.50");
        assertEquals("-1.5", c.getDisplay());
        c.setValue("abc");
        assertEquals("0", c.getDisplay());
    }
}
