/*
 * Collects what Client.getIssueAuxRecords reads from an issue's record comments. CRI1 lines become
 * ClassReleaseInfo entries and CRI2 lines become note strings, both in comment order. An issue
 * without records gives two empty lists, not null.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * The release records read from an issue's [CRI RECORD] comments.
 */
public class AuxRecordSet {

	/**
	 * Starts empty, so callers can iterate it without a null check.
	 */
	private List<ClassReleaseInfo> releaseInfos = new ArrayList<ClassReleaseInfo>();
	private List<String> releaseNotes = new ArrayList<String>();

	public List<ClassReleaseInfo> getReleaseInfos() {
		return releaseInfos;
	}

	public void setReleaseInfos(List<ClassReleaseInfo> releaseInfos) {
		this.releaseInfos = releaseInfos;
	}

	public List<String> getReleaseNotes() {
		return releaseNotes;
	}

	public void setReleaseNotes(List<String> releaseNotes) {
		this.releaseNotes = releaseNotes;
	}

}
