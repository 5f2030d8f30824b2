package com.jaldeno.ut;

/**
 * Merges the string-control and base engine interfaces and adds nothing else.
 */
interface AdditionalTranslationEngine extends TranslationEngineStrControl, TranslationEngineBase {

}
