/*
 * A plain in-memory holder for one program entry: a time string and a program string, kept as
 * given, plus a flag the caller sets to mark the current program. It has no ORMLite annotations,
 * so it is never stored in the database.
 */
package org.melvetor.danmaku.db;

    public class ProgramInfo {
	    private String time;
	    private String program;
	    private boolean curProgram;
	    
	    public ProgramInfo(){
	    	
	    }
	    
	    public ProgramInfo(String time, String program, boolean curProgram){
	    	this.time = time;
	    	this.program = program;
	    	this.curProgram = curProgram;
	    }
	    
	    /**
	     * Nothing here enforces that only one entry is flagged; the caller keeps that rule.
	     */
	    public void setCurProgram(boolean isCurrent){
	    	this.curProgram =isCurrent;
	    }
	    public boolean getCurProgram(){
	    	return this.curProgram;
	    }
	    
	    public String getProgram() {
	        return program;
	    }
	 
	    public String getTime() {
	        return time;
	    }
	 
	    public void setProgram(String program) {
	        this.program = program;
	    }
	 
	    public void setTime(String time) {
	        this.time = time;
	    }

	}
