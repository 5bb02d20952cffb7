/*
 * Holds one compared or journaled screen: identifying fields parsed from the page headers, plus an
 * actual and an expected Screen. Both Screens start empty and receive body lines from the
 * analyzers. isDifferent reports whether the contents of the two screens differ.
 */
package com.elnetec.xatester.hiperstation.report;

public class ScreenCompare {

    private String title;
    private String subTitle;
    private String script;
    private String group;
    private String terminalId;
    private String screenId;
    /**
     * Only the journal analyzer sets this; after compare parsing it stays null.
     */
    private String aidKey;

    /**
     * Filled from the received or output screen lines; the analyzers only add lines to it and
     * never replace it.
     */
    private Screen actual = new Screen();

    /**
     * Filled from the expected screen lines or, in a journal, from the user input merged with the
     * previous output.
     */
    private Screen expected = new Screen();
    
    public String getScreenId() {
        return screenId;
    }

    public String getAidKey() {
        return aidKey;
    }

    public void setScreenId (String screenId) {
        this.screenId = screenId;
    }

    public Screen getActual () {
        return actual;
    }

    public void setActual (Screen actual) {
        this.actual = actual;
    }

    public Screen getExpected () {
        return expected;
    }

    public void setExpected (Screen expected) {
        this.expected = expected;
    }

    public String getTitle () {
        return title;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public String getSubTitle () {
        return subTitle;
    }

    public void setSubTitle (String subTitle) {
        this.subTitle = subTitle;
    }

    public String getScript () {
        return script;
    }

    public void setScript (String script) {
        this.script = script;
    }

    public String getGroup () {
        return group;
    }

    public void setGroup (String group) {
        this.group = group;
    }

    public String getTerminalId () {
        return terminalId;
    }

    public void setTerminalId (String terminalId) {
        this.terminalId = terminalId;
    }

    public void setAidKey(String aidKey){
    	this.aidKey = aidKey;
    }
    
    /**
     * Compares the two Screen.getContent() values with equals; if a setter has replaced either
     * screen with null, the pair counts as different.
     */
    public boolean isDifferent() {
        if (expected != null && actual != null) {
            return ! expected.getContent().equals (actual.getContent());
        } else {
            return true; 
        }
    }
}
