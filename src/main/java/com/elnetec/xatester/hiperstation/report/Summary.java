package com.elnetec.xatester.hiperstation.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One summary-report page: its title, the group it names and its body lines in report order.
 */
public class Summary {

    private String title;
    private String group;
    /**
     * Body lines are kept in report order, duplicates included.
     */
    private final List<String> lines = new ArrayList<>();

    public void setTitle (String title) {
        this.title = title;
    }

    public String getGroup () {
        return group;
    }

    public void setGroup (String group) {
        this.group = group;
    }

    /**
     * This returns the live list, so callers' changes alter this summary.
     */
    public List<String> getLines () {
        return lines;
    }

    public void addLine (String line) {
        lines.add(line);
    }
}
