/*
 * Keeps one process-wide holder for the File-AID UI and API services, so other classes can fetch
 * them without having them passed in. Both fields stay null until their setters run.
 */
package com.elnetec.xatester.enterprisedata;

import com.elnetec.fileaid.common.api.IFileAidExApiService;
import com.elnetec.fileaid.common.api.IFileAidExUiApiService;

public class LocalServiceRegistry {
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LocalServiceRegistry instance = new LocalServiceRegistry();
    private IFileAidExUiApiService faUiApiService;
    private IFileAidExApiService faApiService;
  
    private LocalServiceRegistry(){}
    
    public static LocalServiceRegistry getInstance(){
        return instance;
    }

	public IFileAidExUiApiService getFaUiApiService() {
		return faUiApiService;
	}

	public void setFaUiApiService(IFileAidExUiApiService faUiApiService) {
		this.faUiApiService = faUiApiService;
	}

	public IFileAidExApiService getFaApiService() {
		return faApiService;
	}

	public void setFaApiService(IFileAidExApiService faApiService) {
		this.faApiService = faApiService;
	}
  
}
