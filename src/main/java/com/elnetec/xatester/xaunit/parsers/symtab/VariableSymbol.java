/*
 * A variable in the symbol table: a StructSymbol that requires a non-null type and source line,
 * and carries a basedOn name, a list of based-by variables, an in/out direction that defaults to
 * INPUTOUTPUT, and a normalised redefines name. toMData turns the variable into an MData tree.
 * Built-in types map through their own toMDataType, struct types become structures whose children
 * are converted recursively by addMDataChildren, and the first dimension's bounds give an element
 * count. Each clone variant delegates to the subclass clone and then copies the union flag,
 * basedOn, the in/out type and the based-by entries. traverse walks the variable and its children
 * depth first and lets the caller stop early.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class VariableSymbol extends StructSymbol {

    private String basedOn;
    /**
     * The clone methods add these same instances to the clone. Only index 0 is used, both when
     * building MData for built-in types and for pointer children.
     */
    private final List<VariableSymbol> basedBys = new ArrayList<>();
    private MData.InOutType inOutType = MData.InOutType.INPUTOUTPUT;
    private String redefines;

    public VariableSymbol(String name, Type type, SourceLine sourceLine) {
        super(name, type, sourceLine);

        if (type == null) {
            throw new RuntimeException(new StringBuilder(getClass().getName()).append(": ").append("type must not be null")
                    .toString());
        }

        if (sourceLine == null) {
            throw new RuntimeException(new StringBuilder(getClass().getName()).append(": ")
                    .append("sourceLine must not be null").toString());
        }

    }

    public String getBasedOn() {
        return basedOn;
    }

    public void setBasedOn(String basedOn) {
        this.basedOn = basedOn;
    }

    public MData.InOutType getInOutType() {
        return inOutType;
    }

    public void setInOutType(MData.InOutType inOutType) {
        this.inOutType = inOutType;
    }

    public String getRedefines() {
        return redefines;
    }

    public void setRedefines(String redefines) {
        // Null or blank input becomes null; anything else is trimmed and lowercased, so "  Rec-A "
        // is stored as "rec-a", which matches the lowercased names that addMDataChildren passes
        // in.
        this.redefines = (redefines == null || redefines.trim().isEmpty()) ? null : redefines.trim().toLowerCase();
    }

    public List<VariableSymbol> getBasedBys() {
        return basedBys;
    }

    public VariableSymbol getBasedBy(int idx) {
        // Returns null only when the list is empty; on a non-empty list an index past the end
        // throws IndexOutOfBoundsException from List.get.
        return (getBasedBys().size() < 1) ? null : getBasedBys().get(idx);
    }

    public void addBasedBy(VariableSymbol basedByVar) {
        getBasedBys().add(basedByVar);
    }

    /**
     * Determines if this is an aggregated type or a simple "Display"/"Binary" type.
     *
     * @return true if simple
     */
    public boolean isSimple() {
        // Counts as simple whenever there are no child variables, whatever the type is.
        if (getVariables().size() == 0) {
            return true;
        }
        return false;
    }

    public VariableSymbol getParentVar() {
        // Non-null only for a nested field whose enclosing scope is itself a variable; a top-level
        // variable gives null.
        if (getEnclosingScope() instanceof VariableSymbol) {
            return (VariableSymbol)getEnclosingScope();
        }
        return null;
    }

    /**
     * Gets the native type
     *
     * @return native type
     */
    public abstract String getNativeType();

    public VariableSymbol clone(Scope enclosingScope, SourceLine sourceLine, ParserStatus parserStatus) {
        // Keeps the current name and native type, and passes on a null result from the subclass
        // clone unchanged.
        VariableSymbol clonedSymbol = clone(enclosingScope, getName(), getNativeType(), sourceLine, parserStatus);
        if (clonedSymbol == null) {
            return null;
        }
        clonedSymbol.setUnion(isUnion());
        // Redefines is not among the copied values, so the clone starts with it unset.
        clonedSymbol.setBasedOn(getBasedOn());
        clonedSymbol.setInOutType(getInOutType());
        for (VariableSymbol basedByVar : getBasedBys()) {
            clonedSymbol.addBasedBy(basedByVar);
        }
        return clonedSymbol;
    }

    public abstract VariableSymbol clone(Scope enclosingScope, String newName, String nativeType, SourceLine sourceLine,
            ParserStatus parserStatus);

    public VariableSymbol clone(Scope enclosingScope, String newName, String nativeType, DimensionBounds dimensionBounds,
            SourceLine sourceLine, ParserStatus parserStatus) {
        VariableSymbol clonedSymbol = clone(enclosingScope, newName, nativeType, sourceLine, parserStatus);
        if (clonedSymbol == null) {
            return null;
        }
        // Replaces whatever dimension bounds the subclass clone gave its type with the bounds
        // passed in.
        clonedSymbol.getType().setDimensionBounds(dimensionBounds);
        clonedSymbol.setUnion(isUnion());
        clonedSymbol.setBasedOn(getBasedOn());
        clonedSymbol.setInOutType(getInOutType());
        for (VariableSymbol basedByVar : getBasedBys()) {
            clonedSymbol.addBasedBy(basedByVar);
        }
        return clonedSymbol;
    }

    /**
     * A built-in type reports its own byte count, and a struct sums its children recursively, so
     * children of 4 and 6 bytes give 10. Dimension counts are not multiplied in, and any other
     * type gives 0.
     */
    public int getBytes() {
        if (getType() instanceof BuiltinTypeSymbol) {
            return ((BuiltinTypeSymbol)getType()).getBytes();
        }
        if (getType() instanceof StructTypeSymbol) {
            int bytes = 0;
            for (VariableSymbol child : getVariableCollection()) {
                bytes += child.getBytes();
            }
            return bytes;
        }
        return 0;
    }

    public VariableSymbol clone(Scope enclosingScope, String newName, String nativeType, DimensionBounds dimensionBounds,
            int length, SourceLine sourceLine, ParserStatus parserStatus) {
        VariableSymbol clonedSymbol = clone(enclosingScope, newName, nativeType, sourceLine, parserStatus);
        if (clonedSymbol == null) {
            return null;
        }
        clonedSymbol.getType().setDimensionBounds(dimensionBounds);
        // The new length only reaches built-in types; for a struct clone it is ignored.
        if (clonedSymbol.getType() instanceof BuiltinTypeSymbol) {
            ((BuiltinTypeSymbol)clonedSymbol.getType()).setLength(length);
        }
        clonedSymbol.setUnion(isUnion());
        clonedSymbol.setBasedOn(getBasedOn());
        clonedSymbol.setInOutType(getInOutType());
        for (VariableSymbol basedByVar : getBasedBys()) {
            clonedSymbol.addBasedBy(basedByVar);
        }
        return clonedSymbol;
    }

    public MData toMData(ParserStatus parserStatus) {
        return toMData(parserStatus, true, false);
    }

    public MData toMData(ParserStatus parserStatus, boolean isIncluded) {
        return toMData(parserStatus, isIncluded, false);
    }

    public MData toMData(ParserStatus parserStatus, boolean isIncluded, boolean isReturning) {

        // Uses the lowercased name, or "NONAME" when the name is null or empty.
        MData.Builder mDataBuilder = MDataFactory.createBuilder(
                Strings.isNullOrEmpty(getName()) ? "NONAME" : getName().toLowerCase());

        // type
        if (getType() instanceof BuiltinTypeSymbol) {
            BuiltinTypeSymbol builtinTypeSymbol = (BuiltinTypeSymbol)getType();
            // Passes the first based-by variable, or null when there is none.
            mDataBuilder.setType(builtinTypeSymbol.toMDataType(getBasedBy(0), parserStatus));

            if (builtinTypeSymbol instanceof VaryingTypeSymbol) {
                VaryingTypeSymbol varyingTypeSymbol = (VaryingTypeSymbol)builtinTypeSymbol;
                // The variable-length marker is only recorded when it is positive and is written
                // as a decimal string, so 2 becomes "2".
                if (varyingTypeSymbol.getVaryingType() > 0) {
                    mDataBuilder.setVariableLengthType(new StringBuilder().append(varyingTypeSymbol.getVaryingType())
                            .toString());
                }
            }
            if (builtinTypeSymbol instanceof DoubleByteSymbol) {
                mDataBuilder.setEncoding(((DoubleByteSymbol)builtinTypeSymbol).getEncodingType());
            }
        } else if (getType() instanceof StructTypeSymbol) {
            mDataBuilder.setType(MDataFactory.createTypeStructure());

            // children
            addMDataChildren(mDataBuilder, parserStatus);
        } else {
            // A null or unexpected type only produces a warning, and the entry falls back to a
            // one-character type so that building can go on.
            parserStatus.addWarning(new StringBuilder("Unexpected type: ")
                    .append((getType() == null) ? "null" : getType().getClass().getSimpleName()).append(".").toString(),
                    ParserStatus.RESOLVE_PROBLEM, getSourceLine());

            mDataBuilder.setType(MDataFactory.createTypeCharacter(1));
        }

        // Passing false marks the entry as a pointer area; addMDataChildren does this for based-by
        // variables.
        mDataBuilder.setAreaType(isIncluded ? MData.AreaType.DEFAULT : MData.AreaType.POINTER);

        mDataBuilder.setNativeType(getNativeType());
        mDataBuilder.setInOutType(getInOutType());
        mDataBuilder.setReturning(isReturning);
        mDataBuilder.setRedefines(getRedefines());

        // The count is set only when positive, so scalars and arrays whose bounds could not be
        // evaluated leave it unset.
        int count = getCount(getType(), parserStatus);
        if (count > 0) {
            mDataBuilder.setCount(count);
        }

        return mDataBuilder.build();
    }

    /**
     * Only the first dimension counts; any further dimensions just raise a warning. A bound string
     * must be an optional sign followed by digits. An absent or unparsable lower bound means the
     * count is the upper bound alone, and an unparsable upper bound is taken as 0.
     */
    private int getCount(Type type, ParserStatus parserStatus) {
        if (type == null) {
            return 0;
        }

        DimensionBounds dimensionBounds = getType().getDimensionBounds();
        if (dimensionBounds == null || dimensionBounds.size() == 0) {
            return 0;
        }

        if (dimensionBounds.size() > 1) {
            parserStatus.addWarning("Multi dimensional array encountered", ParserStatus.NOT_IMPLEMENTED, getSourceLine());
        }
        DimensionPair dimensionBound = dimensionBounds.get(0);
        Integer lowerBound = null;
        if (dimensionBound.getLowerBound() != null) {
            String lb = dimensionBound.getLowerBound().evaluate(parserStatus);
            if ((lb == null) || (!(lb.matches("^[\\-\\+]?\\d+$")))) {
                parserStatus.addWarning(new StringBuilder("Unable to evaluate lower bound: '")
                        .append(dimensionBound.getLowerBound().toString()).append("'").toString(),
                        ParserStatus.EVALUATE_PROBLEM, getSourceLine());
            } else {
                lowerBound = Integer.parseInt(lb);
            }
        }

        int upperBound = 0;
        if (dimensionBound.getUpperBound() != null) {
            String ub = dimensionBound.getUpperBound().evaluate(parserStatus);
            if ((ub == null) || (!(ub.matches("^[\\-\\+]?\\d+$")))) {
                parserStatus.addWarning(new StringBuilder("Unable to evaluate upper bound: '")
                        .append(dimensionBound.getUpperBound().toString()).append("'").toString(),
                        ParserStatus.EVALUATE_PROBLEM, getSourceLine());
            } else {
                upperBound = Integer.parseInt(ub);
            }
        }

        // With both bounds the count is inclusive: 1:10 gives 10 and 0:9 gives 10. With no lower
        // bound and an upper bound of 5 it gives 5.
        int count = (lowerBound == null) ? upperBound : ((upperBound - lowerBound) + 1);
        if (count < 0) {
            parserStatus.addWarning(new StringBuilder("Upper bound - lower bound dimension evaluates to a negative number: (")
                    .append(lowerBound).append(":").append(upperBound).append(")").toString(),
                    ParserStatus.EVALUATE_PROBLEM, getSourceLine());
            // Reversed bounds such as 5:3 give -1, which is reported and turned into 0, so no
            // count is set.
            return 0;
        }

        return count;
    }

    /**
     * The first pass collects the names of the named children, lowercased unless variables are
     * case sensitive, so generated filler names cannot clash with them. The second pass renames
     * each anonymous child permanently to fillerN and skips any name already taken: if a child is
     * already called "filler1", the first anonymous child becomes "filler2".
     */
    protected void addMDataChildren(MData.Builder mDataBuilder, ParserStatus parserStatus) {
        Set<String> namesAssigned = new HashSet<>();
        for (VariableSymbol child : getVariableCollection()) {
            if (!child.isAnonymous()) {
                namesAssigned.add(isVariableCaseSensitive() ? child.getName() : child.getName().toLowerCase());
            }
        }

        String redefines = null;
        int fillerCnt = 0;
        String name;
        for (VariableSymbol child : getVariableCollection()) {
            if (child.isAnonymous()) {
                ++fillerCnt;
                name = new StringBuilder("filler").append(fillerCnt).toString();
                while (namesAssigned.contains(name)) {
                    ++fillerCnt;
                    name = new StringBuilder("filler").append(fillerCnt).toString();
                }
                child.setName(name);
                namesAssigned.add(name);
            }

            // In a union, the first child's lowercased name becomes the redefines target of every
            // later child, so the first child is the base storage. Outside a union redefines stays
            // null and nothing is set.
            if (redefines != null) {
                child.setRedefines(redefines);
            } else {
                if (isUnion()) {
                    redefines = child.getName().toLowerCase();
                }
            }
            mDataBuilder.addChild(child.toMData(parserStatus));

            // A pointer child is followed by its first based-by variable as a sibling entry in the
            // pointer area.
            if (child.getType() instanceof PointerTypeSymbol) {
                VariableSymbol basedByVar = child.getBasedBy(0);
                if (basedByVar != null) {
                    mDataBuilder.addChild(basedByVar.toMData(parserStatus, false));
                }
            }
        }

    }

    /**
     * run is called on each visited variable; doContinue is checked after each run and before each
     * child. Because every level checks it, a false result ends the whole walk, not just the
     * current branch.
     */
    public interface TraverseMethod {
        public void run(VariableSymbol curentVarirable);

        public boolean doContinue();
    }

    /**
     * Traverses element and children providing true/false to select those the user wishes to process
     *
     * @param traverseMethod method to run.  Used inorder to allow short circuit using doContinue
     */
    public void traverse(TraverseMethod traverseMethod) {
        // Pre-order: the parent is processed before any of its children.
        traverseMethod.run(this);
        if (!traverseMethod.doContinue()) {
            return;
        }

        for (VariableSymbol variableSymbol : getVariableCollection()) {
            if (!traverseMethod.doContinue()) {
                return;
            }

            variableSymbol.traverse(traverseMethod);
        }

    }

}
