/*
 * Tests ErrorsLogAnalyzer on logs assembled by the entry helper, read once from a byte stream and
 * once from a string. The tests check every LogEntry field, the Smalltalk and Java stack elements,
 * and that invalid entries are left out of the text format. They also check that the text format
 * parses back to itself, and they pin the decoding of encoded profile lines and the bit rotation
 * it uses. Each test calls parse before reading getEntries.
 */
package com.gartetec.tools.stacktrace;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class ErrorsLogAnalyzerTest {

    /**
     * Closes each of an entry's four blocks and ends with CRLF, the line break the analyzer splits
     * on.
     */
    static final String STARS = "********************************************************************\r\n";

    /**
     * Builds one entry from a header block (date and message), a fixed version block, a block with
     * product, Windows version, database and profile, and the stack block. A blank line follows
     * the entry.
     */
    static String entry(String date, String message, String profile, String stack) {
        return STARS + date + "\r\n" + message + "\r\n" + STARS
                + "Fridge versionInfo - FridgeFormat: 7 - SourceFrDll: 2.1 - FridgeDLL: fr32.dll\r\n" + STARS
                + "GT-Office; [Windows Version 6.1 SP1]\r\ndb: orders\r\n" + profile + "\r\n" + STARS
                + stack + STARS + "\r\n";
    }

    /**
     * The first stack holds two Smalltalk frames and one Java block between '+' lines, giving
     * three elements. The second message mixes a non-ASCII letter with a hex group. The plain
     * profile is split on '|' into number 1, index 0, version 4.2, build 77 and data "plain".
     */
    static final String LOG = entry("3.4.2024 10:15:30", "Error in UTF8X(4F 72 64 65 72) UTF16X(21 00)", "LI1|1|0|4.2|77|plain",
            "Order>>total\r\n    arg1 = 42\r\n    tmp1 = nil\r\nShop>>run\r\n+++++++\r\njava.lang.NullPointerException\r\n\tat a.B.c(B.java:1)\r\n+++++++\r\n")
            + entry("4.4.2024 8:00:01", "F\u00fcr UTF16WSX(41 00 20 00 42 00)", "LI1|1|0|4.2|77|plain", "Main>>start\r\n");

    /**
     * Runs parse and then returns the list that parse filled.
     */
    private static List<LogEntry> parse(ErrorsLogAnalyzer analyzer) {
        analyzer.parse();
        return analyzer.getEntries();
    }

    /**
     * Places one profile line into an otherwise fixed entry and returns that entry, so a test sees
     * only the license fields change.
     */
    private static LogEntry profile(String line) {
        return parse(new ErrorsLogAnalyzer(entry("1.2.2024 9:00:00", "m", line, "A>>b\r\n"))).get(0);
    }

    @Test
    public void parsesEveryBlockFromStreamAndString() throws Exception {
        // Encoded as windows-1252 so the non-ASCII letter is one byte; the stream reader must
        // decode it to the same entries the string reader gives.
        List<LogEntry> fromStream = parse(new ErrorsLogAnalyzer(new ByteArrayInputStream(LOG.getBytes("windows-1252"))));
        List<LogEntry> fromString = parse(new ErrorsLogAnalyzer(LOG));
        for (List<LogEntry> entries : List.of(fromStream, fromString)) {
            assertEquals(2, entries.size());
            LogEntry e = entries.get(0);
            // Dates are day first, with one-digit day, month and hour allowed.
            assertEquals(new java.text.SimpleDateFormat("d.M.yyyy H:mm:ss").parse("3.4.2024 10:15:30"), e.getTimeStamp());
            // The UTF8X and UTF16X hex groups are replaced by their text, as this assertion
            // expects.
            assertEquals("Error in Order !", e.getMessage());
            assertEquals("7", e.getFridgeFormat());
            assertEquals("2.1", e.getSourceFrDll());
            assertEquals("fr32.dll", e.getFridgeDLL());
            assertEquals("GT-Office", e.getProductId());
            assertEquals("6.1 SP1", e.getWindowsVersion());
            assertEquals("orders", e.getDatabase());
            assertEquals("1", e.getLicenseNumber());
            assertEquals("0", e.getLicenseIndex());
            assertEquals("4.2", e.getProductVersion());
            assertEquals("77", e.getProductBuild());
            assertEquals("plain", e.getLicenseData());
            // Three elements: the two Smalltalk frames and the Java block.
            assertEquals(3, e.getStackElements().size());
            StStackElement frame = (StStackElement) e.getStackElements().get(0);
            assertEquals("Order>>total", frame.getMessage());
            assertEquals("arg1", frame.getArguments().get(0).getName());
            assertEquals("42", frame.getArguments().get(0).getValue());
            assertEquals("tmp1", frame.getVariables().get(0).getName());
            assertEquals("nil", frame.getVariables().get(0).getValue());
            // A frame with no argN lines under it keeps an empty argument list.
            assertTrue(((StStackElement) e.getStackElements().get(1)).getArguments().isEmpty());
            JavaStackElement java = (JavaStackElement) e.getStackElements().get(2);
            assertEquals("java.lang.NullPointerException", java.getMessage());
            // The Java element's message is the block's first line; the trace keeps every line,
            // including that first one and the leading tab, but not the '+' lines.
            assertEquals(List.of("java.lang.NullPointerException", "\tat a.B.c(B.java:1)"), java.getTrace());
            assertEquals("F\u00fcr A B", entries.get(1).getMessage());
        }
    }

    @Test
    public void textFormatParsesAgainAndLeavesOutInvalidEntries() {
        // The seconds "xx" make the date unparsable, yet the entry is still kept, as a third entry
        // with a null time stamp.
        ErrorsLogAnalyzer analyzer = new ErrorsLogAnalyzer(LOG + entry("1.2.2024 10:15:xx", "Bad date", "LI1|1|0|4.2|77|plain", "A>>b\r\n"));
        assertEquals(3, parse(analyzer).size());
        assertFalse(analyzer.getEntries().get(2).isValid());
        String text = analyzer.getInTextFormat();
        // getInTextFormat writes only valid entries.
        assertFalse(text.contains("Bad date"));
        ErrorsLogAnalyzer again = new ErrorsLogAnalyzer(text);
        assertEquals(2, parse(again).size());
        // Parsing the text format and writing it out again must give the very same text.
        assertEquals(text, again.getInTextFormat());
    }

    @Test
    public void profileVectors() {
        // An encoded profile line fills the same five fields as a plain one; these vectors pin the
        // decoded values.
        LogEntry e = profile("wwkixnootptppkijpnlvosqmlrnlomnujwluulnnplwuvvwtmtttjvvtolssjskrqqpvmssqxuljupijr");
        assertEquals("4711", e.getLicenseNumber());
        assertEquals("2", e.getLicenseIndex());
        assertEquals("5.0", e.getProductVersion());
        assertEquals("123", e.getProductBuild());
        assertEquals("Licensed to ACME", e.getLicenseData());
        e = profile("wwmqstwirsumwqmlrpjkvjlnsqnowumwttovmnjowwtxuntrr");
        assertEquals("Site licence Z\u00fcrich", e.getLicenseData());
        // An encoded profile may carry no license number, and the field is then empty, not null.
        assertEquals("", e.getLicenseNumber());
        e = profile("wwokvvuvqnijxjsormlvnutquiprmkujprr");
        assertEquals("Lizenz", e.getLicenseData());
        // An int with its top bit set rotates that bit like any other, with no sign fill.
        assertEquals(0x18000000, Rotate.rotr(0x80000001, 4));
        // Rotating left by 4 moves the top bit 0x8 around to the bottom: 0x80000001 becomes
        // 0x00000010 plus 0x8, which is 0x18. Rotating right by 4 moves the low 1 to the top as
        // 0x10000000, giving 0x18000000 together with 0x08000000.
        assertEquals(0x18, Rotate.rotl(0x80000001, 4));
    }
}
