/*
 * Holds one immutable comparison rule: a start and end position, an optional when text, the side
 * it applies to (Intype) and what it does (Type). Both enums parse strings case-insensitively and
 * fall back to a default, and equality and hashing cover all five fields, so rules behave as value
 * keys in sets and maps.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

public class CompareRule
{
    public static enum Intype
    {
        EXPECTED, ACTUAL, BOTH;

        /**
         * Unknown text, and also null because equalsIgnoreCase(null) is false, yields BOTH;
         * "actual" yields ACTUAL.
         */
        public static Intype fromString(String value)
        {
            for (Intype type : values())
                if (type.name().equalsIgnoreCase(value))
                    return type;
            return BOTH;
        }
    }

    public static enum Type
    {
        INCLUDE, EXCLUDE, EXCLUDEALL, IGNORELINE;

        /**
         * Same lookup as Intype, but anything unmatched becomes EXCLUDE.
         */
        public static Type fromString(String value)
        {
            for (Type type : values())
                if (type.name().equalsIgnoreCase(value))
                    return type;
            return EXCLUDE;
        }
    }

    private final int         start;
    private final int         end;
    private final String      when;
    private final Intype      in;
    private final Type        type;

    public CompareRule(final int start,
                       final int end,
                       final String when,
                       final Intype in,
                       final Type type)
    {
        this.start = start;
        this.end = end;
        this.when = when;
        this.in = in;
        this.type = type;
    }

    /**
     * An absent Optional is stored as null, the same as the plain String constructor given null,
     * so the two constructors produce equal rules.
     */
    public CompareRule(final int start,
                       final int end,
                       final Optional<String> when,
                       final Intype in,
                       final Type type)
    {
        this.start = start;
        this.end = end;
        this.when = when.isPresent() ? when.get() : null;
        this.in = in;
        this.type = type;
    }

    /**
     * Column-range shortcut with no when text, applying to BOTH sides as EXCLUDE, so new
     * CompareRule(1, 8) equals new CompareRule(1, 8, (String) null, Intype.BOTH, Type.EXCLUDE).
     */
    public CompareRule(final int beginCol, final int endCol)
    {
        this.start = beginCol;
        this.end = endCol;
        this.when = null;
        this.in = Intype.BOTH;
        this.type = Type.EXCLUDE;
    }

    /**
     * @return the start
     */
    public int getStart()
    {
        return this.start;
    }

    /**
     * @return the end
     */
    public int getEnd()
    {
        return this.end;
    }

    /**
     * @return the when
     */
    public Optional<String> getWhen()
    {
        // Wraps the stored field on each call, so a null when comes back as Optional.absent().
        return Optional.fromNullable(this.when);
    }

    /**
     * @return the in
     */
    public Intype getIn()
    {
        return this.in;
    }

    /**
     * @return the type
     */
    public Type getType()
    {
        return this.type;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        List<Object> list = Lists.newArrayList();
        list.add(this.end);
        list.add(this.in);
        list.add(this.start);
        list.add(this.type);
        list.add(this.when);

        return Objects.hashCode(list.toArray());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof CompareRule)) return false;

        CompareRule that = (CompareRule) obj;
        if (this.end != that.end) return false;
        // Enum constants are singletons, so comparing references is enough here.
        if (this.in != that.in) return false;
        if (this.start != that.start) return false;
        if (this.type != that.type) return false;
        if (!Objects.equal(this.when, that.when)) return false;

        return true;
    }
}
