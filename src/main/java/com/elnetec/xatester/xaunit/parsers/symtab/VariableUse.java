/*
 * A reference to a variable by name that can act as an Expression. resolve looks the name up once
 * in the enclosing scope, records an error when it is not found, and marks itself resolved either
 * way. evaluate delegates to the variable it found only when that variable is itself an
 * Expression; otherwise it warns and returns null. If resolve has not run first, the variable is
 * null and evaluate only warns.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public class VariableUse extends Symbol implements Expression {
    private VariableSymbol variable;

    /**
     * Constructor
     * @param name symbol name
     * @param sourceLine line of code
     */
    public VariableUse(String name, SourceLine sourceLine) {
        super(name, sourceLine);
    }

    public VariableSymbol getVariable() {
        return variable;
    }

    @Override
    public void resolve(ParserStatus parserStatus) {
        if (isResolved()) {
            return;
        }

        // Needs the enclosing scope to be set before resolve is called.
        variable = getEnclosingScope().resolveVariable(getName());
        if (variable == null) {
            parserStatus.addError(new StringBuilder("Unable to resolve VariableUse ").append(getName()).append(".")
                    .toString(), ParserStatus.RESOLVE_PROBLEM, getSourceLine());
        }

        // Marked resolved even when the lookup failed, so a later call does not retry it or repeat
        // the error.
        setResolved();
    }

    @Override
    public String evaluate(ParserStatus parserStatus) {
        if (getVariable() instanceof Expression) {
            return ((Expression)getVariable()).evaluate(parserStatus);
        }
        parserStatus.addWarning(new StringBuilder("Unable to evaluate ").append(getClass().getSimpleName()).toString(),
                ParserStatus.EVALUATE_PROBLEM, getSourceLine());

        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
