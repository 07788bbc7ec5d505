/*
 * One log entry, filled field by field by ErrorsLogAnalyzer and read back by its text format and
 * by callers such as the issue reporter. The header block gives the date and message, the version
 * block gives the three DLL fields, and the block after it gives the product, Windows version,
 * database and license fields. The stack block becomes the element list. Plain setters hold the
 * values, and the only derived fact is validity, which rests on the date alone.
 */
package com.gartetec.tools.stacktrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of an error log, as ErrorsLogAnalyzer fills it from the entry's four blocks.
 */
public class LogEntry {
    /**
     * Stays null when the header date cannot be parsed, so isValid is false and the text format
     * leaves the entry out.
     */
    private Date timeStamp;
    /**
     * Holds the message with any hex byte groups already turned into text, as the tests expect.
     */
    private String message;
    /**
     * Read from the version block's "FridgeFormat:" item, as with the two fields below it.
     */
    private String fridgeFormat;
    private String sourceFrDll;
    private String fridgeDLL;
    /**
     * The text before the first ';' of the product line.
     */
    private String productId;
    /**
     * The text inside the "[Windows Version ...]" bracket, such as "6.1 SP1".
     */
    private String windowsVersion;
    private String database;
    /**
     * This field and the four after it come from the profile line, whether it is plain or encoded;
     * a decoded profile may give an empty license number.
     */
    private String licenseNumber;
    private String licenseIndex;
    private String productVersion;
    private String productBuild;
    private String licenseData;
    /**
     * Holds Smalltalk and Java elements in log order; the getter returns this list itself, so the
     * parser adds to it directly.
     */
    private List<StackElement> stackElements = new ArrayList<StackElement>();

    /**
     * An entry is valid once its date was parsed, so getInTextFormat can write it.
     */
    public boolean isValid() {
        return timeStamp != null;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFridgeFormat() {
        return fridgeFormat;
    }

    public void setFridgeFormat(String fridgeFormat) {
        this.fridgeFormat = fridgeFormat;
    }

    public String getSourceFrDll() {
        return sourceFrDll;
    }

    public void setSourceFrDll(String sourceFrDll) {
        this.sourceFrDll = sourceFrDll;
    }

    public String getFridgeDLL() {
        return fridgeDLL;
    }

    public void setFridgeDLL(String fridgeDLL) {
        this.fridgeDLL = fridgeDLL;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getWindowsVersion() {
        return windowsVersion;
    }

    public void setWindowsVersion(String windowsVersion) {
        this.windowsVersion = windowsVersion;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public String getLicenseIndex() {
        return licenseIndex;
    }

    public void setLicenseIndex(String licenseIndex) {
        this.licenseIndex = licenseIndex;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getProductBuild() {
        return productBuild;
    }

    public void setProductBuild(String productBuild) {
        this.productBuild = productBuild;
    }

    public String getLicenseData() {
        return licenseData;
    }

    public void setLicenseData(String licenseData) {
        this.licenseData = licenseData;
    }

    public List<StackElement> getStackElements() {
        return stackElements;
    }
}
