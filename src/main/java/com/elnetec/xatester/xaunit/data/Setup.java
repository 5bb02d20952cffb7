/*
 * Holds a setup step's id, content, pre-content, override flag and the list of datasets to delete.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class Setup {

    private final String id;
    private final String content;
    private final String preContent;
    private List<String> datasetsToDelete = new ArrayList<>();
    private final boolean override;

    public Setup(String id, String content, String preContent, boolean override) {
        super();
        // An empty id is stored as null, so getId gives absent for both null and empty input.
        this.id = Strings.emptyToNull(id);
        this.content = content;
        this.override = override;
        this.preContent = preContent;
    }

    public Setup(String id, String content, String preContent, boolean override, List<String> datasetsToDelete) {
        super();
        this.id = Strings.emptyToNull(id);
        this.content = content;
        this.override = override;
        this.preContent = preContent;
        // Keeps the caller's list itself, whereas the other constructor starts with an empty list.
        this.datasetsToDelete = datasetsToDelete;
    }

    public Optional<String> getId() {
        return Optional.fromNullable(id);
    }

    public String getContent() {
        return content;
    }

    public boolean isOverride() {
        return override;
    }

    public String getPreContent() {
        return preContent;
    }

    public List<String> getDatasetsToDelete() {
        return datasetsToDelete;
    }

}
