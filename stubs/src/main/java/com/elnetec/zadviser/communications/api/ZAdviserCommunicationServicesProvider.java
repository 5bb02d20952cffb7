// Stand-in for the maker's zAdviser communication API: no communication service is installed, so nothing is sent.
package com.elnetec.zadviser.communications.api;

public final class ZAdviserCommunicationServicesProvider
{
    private ZAdviserCommunicationServicesProvider()
    {
    }

    public static boolean hasZAdviserCommunicationServices()
    {
        return false;
    }

    public static IZAdviserCommunicationServices getZAdviserCommunicationServices()
    {
        return null;
    }
}
