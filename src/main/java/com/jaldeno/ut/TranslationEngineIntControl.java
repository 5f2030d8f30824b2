/*
 * Declares how an engine's translation direction is read and set as integer codes.
 */
package com.jaldeno.ut;

interface TranslationEngineIntControl {
    int getDirectionMask ();
    void setDirection (int direction);
    int getDirection ();
    int getDirectionEx ();
    int getOtherDirection ();
    int getOtherDirectionEx ();
    String getSourceLanguage (int direction);
}
