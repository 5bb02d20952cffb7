// Stand-in for the maker's platform utilities: z/OS job names from a user id.
package com.elnetec.totaltest.common.platform.util;

public final class JobNameChecker
{
    private JobNameChecker()
    {
    }

    /** The user id with the suffix, cut so the name keeps the 8 characters a job name may have. */
    public static String generate(String userId, String suffix)
    {
        String name = userId.trim().toUpperCase();
        int keep = Math.min(name.length(), 8 - suffix.length());
        return name.substring(0, keep) + suffix.toUpperCase();
    }
}
