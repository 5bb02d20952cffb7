/*
 * Leaf AST node naming an external mock-up component, built through static factories that each
 * pick one source: a repository id, a simulation or a local file path. Each factory checks its
 * inputs with Preconditions, throwing IllegalArgumentException, before the private constructor
 * wraps the nullable id, repository id, path and simulation in Optional. The component name is
 * always non-empty, and with a simulation it is taken from the simulation itself. Only the
 * repository id can change after construction, through setRepositoryId.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IExternalResource;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class Mockup extends ASTNode implements IExternalResource {
    private final Optional<String> id;
    // not final: a new repositoryId can be set later
    private Optional<String> repositoryId;
    private final String componentName;
    private final Optional<IPath> filePath;
    private final Optional<ISimulation> simulation;

    public static Mockup createWithRepositoryId(String repositoryId, String componentName) {
        // Passes a null id, which becomes an absent Optional.
        return createWithRepositoryId(repositoryId, componentName, null);
    }

    public static Mockup createWithRepositoryId(String repositoryId, String componentName, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(repositoryId), "repositoryId cannot be empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(componentName), "componentName cannot by empty");
        return new Mockup(id, repositoryId, componentName, null, null);
    }

    public static Mockup createWithSimulation(ISimulation simulation) {
        // Neither a repository id nor an id is given, so both end up absent.
        return createWithSimulation(simulation, null, null);
    }

    public static Mockup createWithSimulation(ISimulation simulation, String repositoryId) {
        return createWithSimulation(simulation, repositoryId, null);
    }

    public static Mockup createWithSimulation(ISimulation simulation, String repositoryId, String id) {
        Preconditions.checkArgument(simulation != null, "simulation cannot be empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(simulation.getComponentName()), "componentName cannot by empty");
        // The component name is read from the simulation once it has been checked, and no file
        // path is set.
        return new Mockup(id, repositoryId, simulation.getComponentName(), null, simulation);
    }

    public static Mockup createWithPath(IPath path, String componentName) {
        return createWithPath(path, componentName, null);
    }

    public static Mockup createWithPath(IPath path, String componentName, String id) {
        Preconditions.checkArgument(path != null, "path cannot be empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(componentName), "componentName cannot by empty");
        // Path-based mockups get no repository id here, though setRepositoryId can add one later.
        return new Mockup(id, null, componentName, path, null);
    }

    private Mockup(String id, String repositoryId, String componentName, IPath filePath, ISimulation simulation) {
        this.id = Optional.fromNullable(id);
        this.repositoryId = Optional.fromNullable(repositoryId);
        this.componentName = componentName;
        this.filePath = Optional.fromNullable(filePath);
        this.simulation = Optional.fromNullable(simulation);
    }

    public Optional<ISimulation> getSimulation() {
        return simulation;
    }

    /**
     * The repositoryId of this Mockup
     * 
     * @return the repositoryId of this Mockup, can be empty
     */
    public Optional<String> getRepositoryId() {
        return repositoryId;
    }

    /**
     * @return the id of this Mockup, can be empty
     */
    public Optional<String> getId() {
        return id;
    }

    /**
     * @return the componentName of this Mockup, will never be empty or null.
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * This is used for local mock-ups, will be empty for mockups created with a repository id or a simulation
     */
    @Override
    public Optional<IPath> getFilePath() {
        return filePath;
    }

    @Override
    public List<? extends IASTNode> getChildren() {
        // A mockup has no child nodes in the tree.
        return Collections.emptyList();
    }

    public void setRepositoryId(String repositoryId) {
        // Null sets the repository id to absent instead of throwing.
        this.repositoryId = Optional.fromNullable(repositoryId);
    }

}
