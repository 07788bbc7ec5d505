/*
 * Holds one CRI1 record's application and class text plus its method names, and splits that text,
 * in the form "name [version]" or "name {version}", into name and version.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

public class ClassReleaseInfo extends AuxRecord {

	private String application;
	private String cls;
	/**
	 * Starts as an empty list so the parser can add methods directly.
	 */
	private List<String> methods = new ArrayList<String>();
	
	protected String getApplication() {
		return application;
	}
	protected void setApplication(String application) {
		this.application = application;
	}
	protected String getCls() {
		return cls;
	}
	protected void setCls(String cls) {
		this.cls = cls;
	}
	public List<String> getMethods() {
		return methods;
	}

	public void setMethods(List<String> methods) {
		this.methods = methods;
	}
	
	public String getApplicationName() {
		String app = getApplication();
		if(app != null){
			// Splitting on a space followed by "[" or "{" must give exactly two parts; "My App
			// [1.2]" gives name "My App".
			String[] appData = app.split(" [\\{\\[]");
			if(appData.length != 2) 
				return null;
			return appData[0];
		}
		
		return null;
		
	}
	
	public String getApplicationVersion() {
		String app = getApplication();
		if(app != null){
			String[] appData = app.split(" [\\{\\[]");
			if(appData.length != 2) 
				return null;
			// Drops the last character whatever it is, so "App [1.2]" gives "1.2".
			return appData[1].substring(0,appData[1].length()-1);
		}
		return null;
	}
	
	public String getClassVersion() {
		String cls = getCls();
		if(cls != null){
			String[] clsData = cls.split(" [\\{\\[]");
			if(clsData.length != 2) 
				return null;
			return clsData[1].substring(0,clsData[1].length()-1);
		}
		return null;
	}
	
	public String getClassName() {
		String cls = getCls();
		if(cls != null){
			String[] clsData = cls.split(" [\\{\\[]");
			if(clsData.length != 2) 
				return null;
			return clsData[0];
		}
		return null;
	}
	
	public boolean isApplicationVersion() {
		String app = getApplication();
		if(app != null){
			// Splits on every space and accepts only "[", so "My App [1.2]" and "App {1.2}" are
			// false though getApplicationName returns a name for both.
			String[] appData = app.split(" ");
			return appData.length == 2 && appData[1].startsWith("[");
		}
		return false;
	}
	
	public boolean isClassVersion() {
		String cls = getCls();
		if(cls != null){
			String[] clsData = cls.split(" ");
			return clsData.length == 2 && clsData[1].startsWith("[");
		}
		return false;
	}
	
	
}
