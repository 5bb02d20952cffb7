package com.elnetec.xatester.hiperstation.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen image of a report: its title line and its rows in report order.
 */
public class Screen {

    private String title;
    /**
     * Rows are kept in the order added, duplicates included.
     */
    private final List<String> lines = new ArrayList<>();

    public void setTitle (String title) {
        this.title = title;
    }

    public void addLine (String line) {
        lines.add(line);
    }

    /**
     * The rows joined by newlines; two screens with the same rows give equal strings.
     */
    public String getContent () {
        // For example, rows "A" and "B" give "A\nB"; no rows give "".
        return String.join("\n", lines);
    }
}
