package com.talromex.mway.mobilepartner.services;

/**
 * Storage interface
 */
public interface IStorageService 
    extends IService{
    /**
     * Returns the current directory
     * 
     * @return The directory
     */
    public String getCurrentDir();

    /**
     * Returns the content share directory
     * 
     * @return directory
     */
    public String getContentShareDir();

}
