package com.talromex.mway.mobilepartner.interfaces;

/**
 * Callbacks for loading contacts by letter. Calls to loading and noLoading bracket a single load.
 */
public interface LetterInterface {
    /**
     * When loading contact of letter.
     */
    public void loading();

    /**
     * When load successful contact of letter.
     */
    public void noLoading();

    /**
     * set current list selection.
     *
     * @param letter .
     */
    public void setListSeletion(String letter);
}
