package com.adventnet.sqlone.search.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class is to define about stopwords.
 * This class is used to define the words that need to be ignored while 
 * generating the document.
 *
 */

public class StopWords {
	
	private static String className = StopWords.class.getName();
	private static Logger logger = Logger.getLogger(className);
	/**
	 * The hash codes of the stop words. 
	 */
	private int[] stopWords = null;
	
	/**
	 * Constructor for initializing a StopWords object.
	 */
    public StopWords(){
       long startTime = System.currentTimeMillis();
       fillStopWords();
       logger.log(Level.CONFIG,"Time taken : fillStopWords : {0}", System.currentTimeMillis()-startTime); //##Not to be translated
    }
    
    /**
     * Put all the stop words into this method.
     * This method is called from the constructor to initialize the 
     * array of stop word hash codes.
     */
    private void fillStopWords(){
        String[] stopWordsArray = new String[]{ "all", "been", "have", "i.e.", "really", "then", "thus", "when", "also", "could", "having",
                               "into", "she", "there", "to", "where", "an", "did", "hereby", "is", "should", "thereby", "too", "whereby",
                               "and", "do", "herein", "it", "so", "therefore", "unto", "which", "any", "does", "hereof", "its", "some", 
                               "therein", "us", "who", "are", "e.g.", "hereon", "me", "such", "thereof", "very", "whom", "as", "ever", 
                               "hereto", "nor", "than", "therewith", "viz.", "whose", "at", "from", "herewith", "not", "that", "these",
                               "was", "why", "be", "had", "him", "on", "the", "they", "we", "would", "because", "hardly", "his", "or",
                               "their", "this", "were", "you", "been", "has", "however", "our", "them", "those", "what", "yes", "no",
                               "none", "na", "null", "info", "re", "in"};
        logger.log(Level.CONFIG,"The Stop Words that are defined in SQLOne Search are {0}", Arrays.asList(stopWordsArray)); //##Not to be translated
        stopWords = new int[stopWordsArray.length];
        for(int i=0;i<stopWordsArray.length;i++){
            String word = stopWordsArray[i];
            // Only hash codes are kept, so callers must pass the hashCode of the exact form
            // listed: "The" hashes differently from "the".
            stopWords[i] = word.hashCode();
        }
    }
    
    /**
     * Does nothing; the list of stop words is fixed.
     * @param word The word to be added to the list of stop words
     */
    public void addToStopWord(String word){
    }
    
    /**
     * Method to check if a hash code belongs to one of the stop words.
     * @param hash The hash code of the word to be checked.
     * @return true if the hash code matches a stop word's hash code. 
     * false otherwise.
     */
    public boolean isStopWord(int hash){
    	// Linear scan over about a hundred entries on every call. A duplicate entry such as "been"
    	// is harmless because the scan returns at the first match.
    	for (int i=0; i<stopWords.length; i++) {
    		int wordHash = stopWords[i];
    		if( wordHash == hash){
                return true;
            }
        }
        return false;
    }
}
