// Stand-in for the maker's zAdviser communication API: the service that publishes recorded events.
package com.elnetec.zadviser.communications.api;

public interface IZAdviserCommunicationServices
{
    void publishEventsSyncExec();
}
