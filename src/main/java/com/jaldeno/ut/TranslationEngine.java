/*
 * Combines the base translation calls with integer direction control into one engine type.
 */
package com.jaldeno.ut;

interface TranslationEngine extends TranslationEngineBase, TranslationEngineIntControl {
}
