/*
 * Declares setting and reading an engine's source and target languages as strings.
 */
package com.jaldeno.ut;

interface TranslationEngineStrControl {
    void setLangPair (String srcLang, String trgLang);
    String getSrcLang ();
    String getTrgLang ();
}
