/*
 * Parses a text error log into LogEntry objects and can render the parsed entries back as text.
 * parse reads the scanner line by line, gathers the text between lines made only of asterisks into
 * blocks, and passes each block with its ordinal to parseInputBlock. Blocks 1 to 3 fill the
 * timestamp and message, the version info, and the product, database and license fields of the
 * shared currentEntry. The fourth block's stack trace completes the entry, which is appended to
 * entries and replaced by a fresh one. The license line is first passed through the inner
 * Decrypter and then split on "|". Call parse before getEntries or getInTextFormat, because both
 * only read the list that parse fills.
 */
package com.gartetec.tools.stacktrace;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class ErrorsLogAnalyzer {
    /**
     * Consumed once by parse; a second parse call finds no more lines.
     */
    private Scanner scanner;
    /**
     * Completed entries in file order; only parseInputBlock appends to it, and invalid entries are
     * kept here too.
     */
    private List<LogEntry> entries = new ArrayList<LogEntry>();
    /**
     * Entry being filled by the block parsers; parseInputBlock swaps in a new one after each
     * stack-trace block.
     */
    private LogEntry currentEntry = new LogEntry();
    /**
     * Shared by parseErrorInfoBlock for reading and getInTextFormat for writing, so both sides use
     * the same day.month.year hour:min:sec layout.
     */
    private DateFormat dateFormat = new SimpleDateFormat("d.M.yyyy H:mm:ss");

    public ErrorsLogAnalyzer(InputStream stream) {
        // The stream is decoded as windows-1252, whatever the platform default charset is.
        this.scanner = new Scanner(stream, "windows-1252");
    }
    public ErrorsLogAnalyzer(String s) {
        this.scanner = new Scanner(s);
    }

    /**
     * Rebuilds a profile string from its letter-encoded form by running a fixed chain of byte
     * transforms, then reads a length-prefixed text out of the result.
     */
    private class Decrypter {

        private String encoded;

        public Decrypter(String encoded) {
            this.encoded = encoded;
        }

        public String decode() {
            // decodeBytes rejects inputs that do not have the encoded shape, and those are
            // returned unchanged, so plain text passes straight through.
            byte[] bytes = decodeBytes(encoded);
            if (bytes == null) {
                return encoded;
            }
            // Every step works on indices 1 through the last index, so bytes[0] is never changed.
            // The step order and constants are fixed, and changing either gives different output.
            int to = bytes.length - 1;


            rippleSubExtra(bytes, 6, true, 1, to);
            crazyRotate(bytes, false, 1, to);
            crossXor(bytes, 1, to);
            rippleSubExtra(bytes, 137, false, 1, to);
            crazyRotate(bytes, false, 1, to);
            rippleSubExtra(bytes, 42, true, 1, to);
            crossXor(bytes, 1, to);
            return extractProfileString(bytes);
        }

        private String extractProfileString(byte[] bytes) {
            // The length is the signed bytes[1] plus weighted unsigned bytes 2 to 4. For example,
            // bytes[1]=10 and bytes[2]=1 with zeros after them give 10 + 255 = 265.
            int size = bytes[1] + 255 * (bytes[2] & 0x0FF) + 65535 * (bytes[3] & 0x0FF) + 16777215 * (bytes[4] & 0x0FF);
            String res = "";

            // If the four bytes after the length match the marker, the text is read as UTF-8
            // starting at offset 5. Otherwise a charset is chosen, and a prefix with five
            // separators is added so that the caller's split puts the whole text into field 5.
            if (bytes.length > 8 && bytes[5] == 76 && bytes[6] == 73 && bytes[7] == 49 && bytes[8] == 124) {
                try {
                    res = new String(bytes, 5, size, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                String encoding = "ISO-8859-1";
                try {
                    // The whole remainder is scanned. A single zero byte anywhere switches the
                    // charset to UTF-16LE, and without one it stays ISO-8859-1.
                    for (int i = 5; i < bytes.length; i++) {
                        byte b = bytes[i];
                        if (b == 0) {
                            encoding = "UTF-16LE";
                        }
                    }
                    res = new String(bytes, 5, size, encoding);
                    res = "LI1|||||" + res;
                } catch (UnsupportedEncodingException e) {
                }
            }
            return res;
        }

        /**
         * XORs each byte in the range with the XOR of all of them, leaving out the last byte when
         * the count is odd. Taking two bytes a and b: x = a^b, so a becomes b and b becomes a.
         */
        private void crossXor(byte[] bytes, int from, int to) {
            byte x = 0;
            int t;
            if ((to - from + 1) % 2 == 1) {
                t = to - 1;
            } else {
                t = to;
            }
            for (int i = from; i <= t; i++) {
                x ^= bytes[i];
            }
            for (int i = from; i <= t; i++) {
                bytes[i] ^= x;
            }
        }

        /**
         * Each step at pos rewrites bytes[pos+1] using bytes[pos]. Walking backward means a step
         * reads bytes[pos] before the step at pos-1 changes it.
         */
        private void crazyRotate(byte[] bytes, boolean e, int from, int to) {
            if (e) {
                for (int i = from; i <= to; i++) {
                    crazyRotate(bytes, e, i);
                }
            } else {
                for (int i = to - 1; i >= from; i--) {
                    crazyRotate(bytes, e, i);
                }
            }
        }

        /**
         * The count comes from bytes[pos]: rf = bits 0-2 and rt = bits 3-5, swapped so that rf <=
         * rt; rr = bits 6-7. Then rn = the bits rf..rt + rr + 1. For 0x1A: rf=2, rt=3, rr=0, bits
         * 2..3 = 2, so rn = 3, which becomes -3 when e is false and rotates right by 3.
         */
        private void crazyRotate(byte[] bytes, boolean e, int pos) {
            int b = bytes[pos];
            int rf = bitsFrom(b, 0, 2);
            int rt = bitsFrom(b, 3, 5);
            if (rt < rf) {
                int x = rt;
                rt = rf;
                rf = x;
            }
            int rr = bitsFrom(b, 6, 7);
            int rn = bitsFrom(b, rf, rt) + rr + 1;
            if (!e) {
                rn = -rn;
            }
            byte val;
            if (rn < 0) {
                val = Rotate.rotr(bytes[pos + 1], -rn % 8);
            } else {
                val = Rotate.rotl(bytes[pos + 1], rn & 8);
            }
            bytes[pos + 1] = val;
        }

        /**
         * Returns bits from..to inclusive, shifted down to bit 0. Additive operators bind tighter
         * than shift, so the mask is (1 << (to-from+1)) - 1. For example, bitsFrom(0xB4, 3, 5) =
         * 6.
         */
        private int bitsFrom(int val, int from, int to) {
            int tmp = val >> from;
            int mask = (1 << to - from + 1) - 1;
            return tmp & mask;
        }

        /**
         * Each byte becomes itself minus its neighbour minus extra, taken modulo 256. The forward
         * pass walks downward, so every neighbour it reads is still unchanged. The end byte has no
         * neighbour and only loses extra. For example, 2 - 3 - 6 = -7, which becomes 249 and is
         * stored as the byte -7.
         */
        private void rippleSubExtra(byte[] bytes, int extra, boolean forward, int from, int to) {
            if (forward) {
                for (int i = to; i > from; i--) {
                    int val;
                    // The empty loop adds 256 until the value is non-negative. Signed byte inputs
                    // keep the result in 0..255 before the cast.
                    for (val = (bytes[i] - bytes[i - 1] - extra); val < 0; val += 256) {
                    }
                    bytes[i] = (byte) val;
                }
                int val;
                for (val = (bytes[from] - extra); val < 0; val += 256) {
                }
                bytes[from] = (byte) val;
            } else {
                for (int i = from; i < to; i++) {
                    int val;
                    for (val = (bytes[i] - bytes[i + 1] - extra); val < 0; val += 256) {
                    }
                    bytes[i] = (byte) val;
                }
                int val;
                for (val = (bytes[to] - extra); val < 0; val += 256) {
                }
                bytes[to] = (byte) val;
            }
        }

        private byte[] decodeBytes(String encoded) {
            // Accepts only input of odd length that ends in "r" and has no "|". Any other input
            // yields null, and decode then returns it as is.
            if (encoded.length() % 2 == 0 || !encoded.endsWith("r") || encoded.indexOf("|") >= 0) {
                return null;
            }
            // The trailing "r" is dropped, and each pair of characters gives one byte, so a length
            // of 9 gives 4 bytes.
            int size = (encoded.length() - 1) / 2;
            byte[] bytes = new byte[size];
            for (int i = 1; i <= size; i++) {
                // The first character of a pair gives the low nibble as 120 minus its code, and
                // the second gives the high nibble the same way. For example, 'w','v' give 1 + (2
                // << 4) = 33.
                int val = (int) (120 - encoded.charAt(i * 2 - 2) + ((120 - encoded.charAt(i * 2 - 1)) << 4));
                bytes[i - 1] = (byte) val;
            }
            return bytes;
        }
    }

    /**
     * Writes only entries whose isValid is true, using CRLF line endings and the same star and
     * plus separators that parse recognises. A null reference field is appended as the text null.
     */
    public String getInTextFormat() {
        StringBuilder sb = new StringBuilder(8192);
        for (LogEntry entry : this.entries) {
            if (entry.isValid())
            {
                sb.append("********************************************************************\r\n");
                sb.append(this.dateFormat.format(entry.getTimeStamp())).append("\r\n");
                sb.append(entry.getMessage()).append("\r\n");
                sb.append("********************************************************************\r\n");
                sb.append("Fridge versionInfo - FridgeFormat: ").append(entry.getFridgeFormat()).append(" - ");
                sb.append("SourceFrDll: ").append(entry.getSourceFrDll()).append(" - FridgeDLL: ").append(entry.getFridgeDLL()).append("\r\n");
                sb.append("********************************************************************\r\n");
                // The version is added only when it is non-empty, but the "db:" line is always
                // written, even if it is empty.
                sb.append(entry.getProductId());
                String tmp = entry.getWindowsVersion();
                if (tmp != null && tmp.length() > 0) {
                    sb.append("; [Windows Version ").append(tmp).append("]");
                }
                sb.append("\r\ndb: ");
                tmp = entry.getDatabase();
                if (tmp != null && tmp.length() > 0) {
                    sb.append(tmp);
                }
                sb.append("\r\n");
                sb.append("LI1|").append(entry.getLicenseNumber()).append("|").append(entry.getLicenseIndex())
                        .append("|").append(entry.getProductVersion()).append("|").append(entry.getProductBuild())
                        .append("|").append(entry.getLicenseData()).append("\r\n");
                sb.append("********************************************************************\r\n");
                // Stack elements print in the order parseStackTraceBlock added them. Variables are
                // always printed before arguments, whatever order they had in the input.
                for (StackElement element : entry.getStackElements()) {
                    if (element instanceof StStackElement) {
                        StStackElement sse = (StStackElement) element;
                        sb.append(sse.getMessage()).append("\r\n");
                        for (MethodVariable variable : sse.getVariables()) {
                            sb.append("    ").append(variable.getName()).append(" = ").append(variable.getValue()).append("\r\n");
                        }
                        for (MethodArgument arg : sse.getArguments()) {
                            sb.append("    ").append(arg.getName()).append(" = ").append(arg.getValue()).append("\r\n");
                        }
                    }
                    if (element instanceof JavaStackElement) {
                        JavaStackElement jse = (JavaStackElement) element;
                        sb.append("+++++++++++++++++++++++++++++\r\n");
                        // The trace already starts with the element's message, so the message is
                        // not printed separately.
                        for (String s : jse.getTrace()) {
                            sb.append(s).append("\r\n");
                        }
                        sb.append("+++++++++++++++++++++++++++++\r\n");
                    }
                }
                sb.append("********************************************************************\r\n");
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    public void parse() {
        boolean atBlockStart = false;
        StringBuilder sb = new StringBuilder(8192);
        int blockNumber = 1;
        while (this.scanner.hasNextLine()) {
            String res = this.scanner.nextLine();
            // Empty lines are skipped and never become part of a block.
            if (res != null && res.length() > 0) {
                if (res.matches("\\*+")) {
                    // The separator that opens an entry does not parse anything. Each later
                    // separator closes the buffered block and hands it over with its ordinal.
                    if (!atBlockStart) {
                        atBlockStart = true;
                    } else {
                        boolean blockComplete = parseInputBlock(new Scanner(sb.toString()), blockNumber);
                        // The ordinal advances before the completion check, and a finished entry
                        // resets it to 1, so the next entry's blocks are numbered from the start
                        // again.
                        blockNumber++;
                        if (blockComplete) {
                            atBlockStart = false;
                            blockNumber = 1;
                        }
                        sb.setLength(0);
                    }
                } else {
                    sb.append(res);
                    sb.append("\r\n");
                }
            }
        }
    }

    public List<LogEntry> getEntries() {
        return this.entries;
    }

    /**
     * Every line is passed through decodeUnicodeStrings before dispatch. Blocks 1 to 3 only update
     * currentEntry when their expected first or second line is present; a block that does not
     * match is ignored but still uses up its ordinal.
     */
    private boolean parseInputBlock(Scanner scan, int blockNumber) {
        boolean entryComplete = false;
        List<String> lines = new ArrayList<String>();
        while (scan.hasNext()) {
            String res = scan.nextLine();
            res = decodeUnicodeStrings(res);
            lines.add(res);
        }
        switch (blockNumber) {
            case 1:
                if (lines.get(0).matches("\\d+\\.\\d+\\.\\d+\\s+\\d+:\\d+:.+")) {
                    parseErrorInfoBlock(lines);
                }
                break;
            case 2:
                if (lines.get(0).startsWith("Fridge versionInfo")) {
                    parseFridgeInfoBlock(lines);
                }
                break;
            case 3:
                if (lines.get(1).startsWith("db:")) {
                    parseSoftwareInfoBlock(lines);
                }
                break;
            default:
                parseStackTraceBlock(lines);
                // The entry is stored whether or not it is valid; getInTextFormat does the
                // filtering.
                this.entries.add(this.currentEntry);
                this.currentEntry = new LogEntry();
                entryComplete = true;
        }
        return entryComplete;
    }

    /**
     * Replaces each UTF16X(...), UTF16WSX(...) or UTF8X(...) marker with text decoded from the
     * whitespace-separated hex bytes inside it. The first two kinds are decoded as UTF-16LE and
     * the last as UTF-8.
     */
    private String decodeUnicodeStrings(String s) {
        int utf16WSStart = -1;
        int utf8Start = -1;
        int utf16Start;
        // The || short-circuits, so the later indexes are searched only when the earlier markers
        // are gone. Each pass replaces the first marker of the highest-priority kind still
        // present, and the loop stops when none are left.
        while ( ((utf16Start = s.indexOf("UTF16X("))) >= 0
             || ((utf16WSStart = s.indexOf("UTF16WSX("))) >= 0
             || ((utf8Start = s.indexOf("UTF8X("))) >= 0) {
            int start = -1;
            int startOffset = 0;
            String charsetName = null;
            if (utf16Start >= 0) {
                start = utf16Start;
                startOffset = 7;
                charsetName = "UTF-16LE";
            } else if (utf16WSStart >= 0) {
                start = utf16WSStart;
                startOffset = 9;
                charsetName = "UTF-16LE";
            } else if (utf8Start >= 0) {
                start = utf8Start;
                startOffset = 6;
                charsetName = "UTF-8";
            }
            if (start >= 0 && charsetName != null) {
                int end = s.indexOf(")", start);
                String hexDump = s.substring(start + startOffset, end);
                Scanner byteScan = new Scanner(hexDump);
                // Each hex byte takes at least one character, so the length of the dump is an
                // upper bound on the byte count. Reading stops at the first token that is not hex.
                ByteBuffer byteBuffer = ByteBuffer.allocate(hexDump.length());
                while (byteScan.hasNextInt(16)) {
                    byteBuffer.put((byte) byteScan.nextInt(16));
                }
                // After the flip, limit equals the number of bytes written, which sizes the array
                // below.
                byteBuffer.flip();
                try {
                    byte bytes[] = new byte[byteBuffer.limit()];
                    byteBuffer.get(bytes);
                    String convertedDump = new String(bytes, charsetName);
                    // The text from the marker through its closing parenthesis is replaced by the
                    // decoded text.
                    s = s.substring(0, start) + convertedDump + s.substring(end+1, s.length());
                } catch (UnsupportedEncodingException ignore) {
                }

            }
        }
        return s;
    }

    private void parseFridgeInfoBlock(List<String> lines) {
        String s = lines.get(0);
        // Reads only the first line. Each offset added below equals the length of the label
        // searched just before it, so the value starts right after the colon. A value runs to the
        // next hyphen, so a hyphen inside a value ends it early.
        int start = s.indexOf("FridgeFormat:");
        if (start > 0) {
            start += 13;
            int end = s.indexOf("-", start);
            String tmp = s.substring(start, end);
            this.currentEntry.setFridgeFormat(tmp.trim());

            start = s.indexOf("SourceFrDll:", end) + 12;
            end = s.indexOf("-", start);
            tmp = s.substring(start, end);
            this.currentEntry.setSourceFrDll(tmp.trim());

            start = s.indexOf("FridgeDLL:", end) + 10;
            tmp = s.substring(start);
            this.currentEntry.setFridgeDLL(tmp.trim());
        }
    }

    private void parseErrorInfoBlock(List<String> lines) {
        try {
            // DateFormat.parse reads from the start of the line and may ignore trailing text. If
            // parsing fails, the timestamp stays unset but the message is still stored.
            Date d = this.dateFormat.parse(lines.get(0));
            this.currentEntry.setTimeStamp(d);
        } catch (ParseException ignore) {
        }
        this.currentEntry.setMessage(lines.get(1));
    }

    private void parseSoftwareInfoBlock(List<String> lines) {
        String tmp = lines.get(0).trim();
        // For "Prod; [Windows Version 10.0]", the product id is "Prod". The 15 characters of the
        // label are skipped, and the closing bracket is stripped, leaving "10.0". With more than
        // one ";", neither the id nor the version is set.
        int versionBegin = tmp.indexOf("Windows Version");
        if (versionBegin > 0) {
            String[] fields = tmp.split(";");
            if (fields.length == 1) {
                this.currentEntry.setProductId(tmp);
            }
            if (fields.length == 2) {
                this.currentEntry.setProductId(fields[0].trim());
                String ver = tmp.substring(versionBegin + 15).trim();
                if (ver.endsWith("]")) {
                    ver = ver.substring(0, ver.length() - 1).trim();
                }
                this.currentEntry.setWindowsVersion(ver);
            }
        } else {
            this.currentEntry.setProductId(tmp);
        }
        // Drops the three-character "db:" prefix that parseInputBlock checked.
        tmp = lines.get(1).substring(3).trim();
        if (tmp.length() > 0) {
            this.currentEntry.setDatabase(tmp);
        }
        tmp = lines.get(2).trim();
        if (tmp.length() > 0) {
            tmp = decodeProfileString(tmp);
            if (tmp.startsWith("LI1|")) {
                // Field 0 is the marker, and fields 1 to 5 map to the setters. Extra fields are
                // ignored, and missing ones leave their values unset. String.split drops trailing
                // empty strings.
                String[] fields = tmp.split("\\|");
                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i];
                    switch (i) {
                        case 1:
                            this.currentEntry.setLicenseNumber(field);
                            break;
                        case 2:
                            this.currentEntry.setLicenseIndex(field);
                            break;
                        case 3:
                            this.currentEntry.setProductVersion(field);
                            break;
                        case 4:
                            this.currentEntry.setProductBuild(field);
                            break;
                        case 5:
                            this.currentEntry.setLicenseData(field);
                            break;
                    }
                }
            } else {
                // A decoded result without the marker is kept whole as the license data.
                this.currentEntry.setLicenseData(tmp);
            }
        }
    }

    private String decodeProfileString(String encoded) {
        return new Decrypter(encoded).decode();
    }

    /**
     * A line made only of plus signs toggles Java mode. One JavaStackElement is created per block,
     * so lines from later plus-delimited sections are added to that same element.
     */
    private void parseStackTraceBlock(List<String> lines) {
        StStackElement currentElement = null;
        boolean isJavaStack = false;
        JavaStackElement element = null;
        for (String line : lines) {
            boolean isJavaStackSeperator = line.matches("\\++");
            if (isJavaStackSeperator) {
                isJavaStack = !isJavaStack;
            }
            if (isJavaStack && !isJavaStackSeperator) {
                if (element == null) {
                    element = new JavaStackElement();
                    element.setMessage(line);
                    currentEntry.getStackElements().add(element);
                    element.getTrace().add(line);
                } else {
                    element.getTrace().add(line);
                }
            }
            // Outside Java mode, lines are tested in order: argument, then variable, then a line
            // containing ">>", which starts a new StStackElement. Argument and variable lines that
            // come before any such element are dropped.
            if (!isJavaStack) {
                line = line.trim();
                if (line.matches("arg\\d+.+=.+")) {
                    if (currentElement != null) {
                        MethodArgument arg = new MethodArgument();
                        // The name is the text from "arg" up to the first space, and the value is
                        // everything after the next "=". For example, "arg1 : String = abc" gives
                        // the name arg1 and the value abc.
                        int start = line.indexOf("arg");
                        int end = line.indexOf(" ", start);
                        String tmp = line.substring(start, end).trim();
                        arg.setName(tmp);

                        start = line.indexOf("=", end);
                        tmp = line.substring(start + 1).trim();
                        arg.setValue(tmp);
                        currentElement.getArguments().add(arg);
                    }
                } else if (line.matches("tmp\\d+.+=.+")) {
                    if (currentElement != null) {
                        MethodVariable var = new MethodVariable();
                        int start = line.indexOf("tmp");
                        int end = line.indexOf(" ", start);
                        String tmp = line.substring(start, end).trim();
                        var.setName(tmp);

                        start = line.indexOf("=", end);
                        tmp = line.substring(start + 1).trim();
                        var.setValue(tmp);
                        currentElement.getVariables().add(var);
                    }
                } else if (line.matches(".+>>.+")) {
                    currentElement = new StStackElement();
                    currentElement.setMessage(line.trim());
                    currentEntry.getStackElements().add(currentElement);
                }
            }
        }
    }
}
